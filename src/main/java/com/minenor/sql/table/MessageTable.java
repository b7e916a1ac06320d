/*
 * Stores chat messages in a SQLite table named Message and reads them back, either as a full list
 * or as a count of unread rows. Every method except createTable gets the database from the
 * DatabaseManager singleton, runs one statement, and calls closeDatabase before returning, so each
 * call is a self-contained open/close pair. Rows are keyed by conversation id plus unix time, so
 * writing the same pair twice replaces the earlier row.
 */
package com.minenor.sql.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.minenor.sql.DatabaseManager;
import com.minenor.sql.model.Message;

import java.util.ArrayList;
import java.util.List;

public class MessageTable {

    private Message message = new Message();


    /**
     * Returns the DDL only. isOwn and isRead are TEXT columns, so queries compare them as strings
     * such as 'false'. The composite key allows one row per conversation and timestamp.
     */
    public static String createTable() {
        return "CREATE TABLE Message("
                + "idConverstion  TEXT   ,"
                + "isOwn    TEXT    ,"
                + "isRead   TEXT    ,"
                + "message   TEXT    ,"
                + "unixTime   INT    ,"
                + "PRIMARY KEY (idConverstion, unixTime)" + " )";

    }

    public int insertRow(Message newMessage) throws SQLiteException {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();

        values.put("idConverstion", newMessage.getIdConverstion());
        values.put("isOwn", newMessage.getIsOwn());
        values.put("isRead", newMessage.getIsRead());
        values.put("message", newMessage.getMessage());
        values.put("unixTime",newMessage.getUnixTime());
        // CONFLICT_REPLACE overwrites an existing row with the same idConverstion and unixTime
        // instead of failing. The long row id is cast to int, and it is -1 when the insert fails.
        int rowId = (int) db.insertWithOnConflict("Message", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        DatabaseManager.getInstance().closeDatabase();
        Crashlytics.log(Log.DEBUG,"FUCK","--->Insert MSJ" + newMessage.getMessage());
        return rowId;
    }


    public void deleteAllRows() throws SQLiteException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.delete("Message", null, null);
        DatabaseManager.getInstance().closeDatabase();
    }


    public int getCountMessages() throws SQLiteException {
        int count = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Counts unread messages across all conversations; only rows whose isRead is exactly the
        // string 'false' are counted.
        String selectQuery = "SELECT COUNT(*) FROM Message WHERE isRead= 'false'";

        Cursor cursor = db.rawQuery(selectQuery, null);

        // A result with no first row leaves count at 0.
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return count;
    }


    public List<Message> getMessagesList() throws SQLiteException {

        List<Message> messagelists = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery = "SELECT * FROM Message";
        Crashlytics.log(Log.DEBUG,"FUCK Qe", selectQuery);
        Cursor cursor = db.rawQuery(selectQuery, null);
        // An empty table yields an empty list, never null.
        if (cursor.moveToFirst()) {
            do {
                Message message = new Message();

                message.setIdConverstion(cursor.getString(cursor.getColumnIndex("idConverstion")));
                message.setIsOwn(cursor.getString(cursor.getColumnIndex("isOwn")));
                message.setIsRead(cursor.getString(cursor.getColumnIndex("isRead")));
                message.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                // unixTime is read as a long: SQLite INT affinity stores 64-bit integers, so
                // values beyond int range survive.
                message.setUnixTime(cursor.getLong(cursor.getColumnIndex("unixTime")));
                messagelists.add(message);

            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return messagelists;
    }


    public boolean deleteConversationMessages(String id) throws SQLiteException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // True when at least one row of the given conversation was removed, and false for an
        // unknown id.
        boolean deleted = db.delete("Message", "idConverstion=?", new String[]{id}) > 0;
        DatabaseManager.getInstance().closeDatabase();
        return deleted;

    }

}
