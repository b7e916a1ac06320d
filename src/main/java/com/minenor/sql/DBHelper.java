/*
 * Creates and rebuilds the app's SQLite schema of four tables, whose create statements come from
 * FriendTable, FriendRequestTable, ConversationTable and MessageTable. The helper opens the named
 * database at a fixed version through the application context. SQLiteOpenHelper calls onCreate on
 * first open and onUpgrade when the stored version is older. Here an upgrade drops all four tables
 * and recreates them empty, so stored rows are lost. reinit performs the same drop and recreate on
 * demand against a database the caller supplies.
 */
package com.minenor.sql;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.sql.table.ConversationTable;
import com.minenor.sql.table.FriendRequestTable;
import com.minenor.sql.table.FriendTable;
import com.minenor.sql.table.MessageTable;

import hugo.weaving.DebugLog;

public class DBHelper extends SQLiteOpenHelper{
    private static final String TAG = "FUCK";

        /**
         * Raising this number makes existing installs run onUpgrade, which empties every table.
         */
        private static final int DATABASE_VERSION = 5;
        private static final String DATABASE_NAME = "lollipop_db.db";

    @DebugLog
        public DBHelper( ) {
            super(MyApplication.getContext(), DATABASE_NAME, null, DATABASE_VERSION);

        }

    @DebugLog
        @Override
        public void onCreate(SQLiteDatabase db) {
            Crashlytics.log(Log.DEBUG, TAG,"--->SQLITE:onCreate");

            db.execSQL(FriendTable.createTable());
            db.execSQL(FriendRequestTable.createTable());
            db.execSQL(ConversationTable.createTable());
            db.execSQL(MessageTable.createTable());
        }

    @DebugLog
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Crashlytics.log(Log.DEBUG, TAG,"--->SQLITE:"+String.format("SQLiteDatabase.onUpgrade(%d -> %d)", oldVersion, newVersion));

            db.execSQL("DROP TABLE IF EXISTS Friends");
            db.execSQL("DROP TABLE IF EXISTS FriendRequest");

            //Also recreate newly added conversation and messages onUpgrade
            db.execSQL("DROP TABLE IF EXISTS Conversation");
            db.execSQL("DROP TABLE IF EXISTS Message");

            onCreate(db);
        }


        /**Instance all tables again (empty)*/
    @DebugLog
        public void reinit(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS Friends");
            db.execSQL("DROP TABLE IF EXISTS FriendRequest");
            db.execSQL("DROP TABLE IF EXISTS Conversation");
            db.execSQL("DROP TABLE IF EXISTS Message");

            onCreate(db);
        }


}
