/*
 * Shares one writable SQLite connection across callers and counts how many currently hold it.
 * initializeInstance must run first; until then getInstance throws IllegalStateException.
 * openDatabase opens the connection only when the count goes from 0 to 1, and closeDatabase closes
 * it only when the count falls back to 0, so each open needs exactly one matching close.
 * isMyFriend follows that pattern around a single query.
 */
package com.minenor.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;

import hugo.weaving.DebugLog;

/**
 * SQLiteDatabase wrapper with a reference-counted shared connection.
 */
public class DatabaseManager {

    private static final String TAG = "FUCK";

    private static DatabaseManager instance;
    private static SQLiteOpenHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;
    private Integer mOpenCounter = 0;


    /**
     * Later calls are ignored, so the first helper passed stays in use.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            mDatabaseHelper = helper;
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        // Example: two opens raise the count to 2 and both get the same connection; after one
        // close it is 1 and stays open, and after the second it is 0 and closes.
        mOpenCounter++;
        if (mOpenCounter == 1) {
            // Opening new database
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        mOpenCounter--;
        if (mOpenCounter == 0) {
            // Closing database
            mDatabase.close();
        }
    }

    @DebugLog
    public synchronized void deleteAllTables() {
        Crashlytics.log(Log.WARN, TAG,"--->deleteAllTables() BEGIN");

        try {
            MyApplication.dbHelper.reinit(DatabaseManager.getInstance().openDatabase());
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, TAG,"--->deleteAllTables EXCEPTION:"+ex);
            ex.printStackTrace();
        }
    }

    public synchronized boolean isMyFriend(String mongoId){
        SQLiteDatabase db = getInstance().openDatabase();
        Cursor res = null;
        String sql = "SELECT * FROM Friends WHERE FriendId = ?";

        res = db.rawQuery(sql, new String[]{String.valueOf(mongoId)});

        boolean isFriend = res.getCount()>0;

        res.close();
        DatabaseManager.getInstance().closeDatabase();
        return isFriend;
    }

}
