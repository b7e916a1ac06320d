/*
 * Reads and writes the Conversation table and the Message rows tied to it through the shared
 * conversation-id column, and builds the Conversation CREATE TABLE statement. Most methods take a
 * connection from DatabaseManager.getInstance().openDatabase() and call closeDatabase() before
 * returning. getTotalUnRead instead queries through the connection the constructor opened. Read
 * state is text: setMessagesReadGiveIDConversation writes 'true', while getTotalUnRead and
 * getUnRead select rows equal to 'false'.
 */
package com.minenor.sql.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.minenor.sql.DatabaseManager;
import com.minenor.sql.model.Conversation;
import com.minenor.sql.model.Message;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class ConversationTable {

    /**
     * Opened once in the constructor and read only by getTotalUnRead. Every other method declares
     * a local db that shadows this field.
     */
    SQLiteDatabase db;
    private Conversation conversation = new Conversation();


    public ConversationTable() {
        db = DatabaseManager.getInstance().openDatabase();
    }

    /**
     * Builds a composite primary key of conversation id and self id, so the same conversation id
     * can exist once for each self id. lastUpdate uses INT and the other columns use TEXT.
     */
    public static String createTable() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("CREATE TABLE ");
        stringBuilder.append(Conversation.TABLE);
        stringBuilder.append("(");

        stringBuilder.append(Conversation.KEY_CONVERSATION_ID + "  TEXT   ,");
        stringBuilder.append(Conversation.KEY_LASTUPDATE + "    INT    ,");
        stringBuilder.append(Conversation.KEY_OPPONENTID + "   TEXT    ,");
        stringBuilder.append(Conversation.KEY_OPPONENTNAME + "   TEXT    ,");
        stringBuilder.append(Conversation.KEY_OPPONENTURL + "   TEXT    ,");
        stringBuilder.append(Conversation.KEY_SELF_ID + "   TEXT    ,");
        stringBuilder.append(Conversation.KEY_LAST_MSJ + "   TEXT    ,");
        stringBuilder.append(Conversation.KEY_IS_VIP + "   TEXT    ,");
        stringBuilder.append("PRIMARY KEY (" + Conversation.KEY_CONVERSATION_ID);
        stringBuilder.append(", ");
        stringBuilder.append(Conversation.KEY_SELF_ID);
        stringBuilder.append(") )");

        return stringBuilder.toString();
    }

    @DebugLog
    public int insertRow(Conversation conversationToInsert) throws SQLiteException {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();

        values.put(Conversation.KEY_CONVERSATION_ID, conversationToInsert.getIdConverstion());
        values.put(Conversation.KEY_LASTUPDATE, conversationToInsert.getLastUpdate());
        values.put(Conversation.KEY_OPPONENTID, conversationToInsert.getOpponentId());
        values.put(Conversation.KEY_OPPONENTNAME, conversationToInsert.getOpponentName());
        values.put(Conversation.KEY_OPPONENTURL, conversationToInsert.getOpponentImage());
        values.put(Conversation.KEY_SELF_ID, conversationToInsert.getSelfId());
        values.put(Conversation.KEY_IS_VIP, conversationToInsert.getVip());
        values.put(Conversation.KEY_LAST_MSJ, conversationToInsert.getLastmsj());
        int id = (int) db.insertWithOnConflict(Conversation.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    public void deleteAllRows() throws SQLiteException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // A null where clause deletes every conversation row; Message rows are left as they are.
        db.delete(Conversation.TABLE, null, null);
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns one conversation's messages oldest first, by joining Message to Conversation on the
     * conversation id. A message appears only if some Conversation row carries its id. Because
     * that key also includes the self id, an id stored under two self ids yields each message
     * twice. An id with no messages gives an empty list.
     */
    public List<Message> getFriendMessagesList(String conversationID) throws SQLiteException {
        List<Message> messagelists = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        StringBuilder selectQueryb = new StringBuilder();
        selectQueryb.append(" SELECT ");
        selectQueryb.append(Conversation.TABLE + "." + Conversation.KEY_CONVERSATION_ID);
        selectQueryb.append("," + Message.TABLE + "." + Message.KEY_CONVERSATION_ID);
        selectQueryb.append("," + Message.TABLE + "." + Message.KEY_MESSAGE);
        selectQueryb.append("," + Message.TABLE + "." + Message.KEY_UNIXTIME);
        selectQueryb.append("," + Message.TABLE + "." + Message.KEY_ISOWN);
        selectQueryb.append("," + Message.TABLE + "." + Message.KEY_ISREAD);
        selectQueryb.append(" FROM ");
        selectQueryb.append(Message.TABLE + "  As Message ");
        selectQueryb.append(" INNER JOIN ");
        selectQueryb.append(Conversation.TABLE + "  Conversation");
        selectQueryb.append(" ON ");


        selectQueryb.append(Conversation.TABLE + "." + Conversation.KEY_CONVERSATION_ID);
        selectQueryb.append("= ");
        selectQueryb.append(Message.TABLE + "." + Message.KEY_CONVERSATION_ID);


        selectQueryb.append(" WHERE ");
        selectQueryb.append(Message.TABLE + "." + Message.KEY_CONVERSATION_ID + "=");
        selectQueryb.append("?");

        selectQueryb.append(" ORDER BY ");
        selectQueryb.append(Message.KEY_UNIXTIME + " ASC");

        String selectQuery = selectQueryb.toString();

        Crashlytics.log(Log.DEBUG, "FUCK Qe", selectQuery);

        // String.valueOf turns a null id into the text "null", which is then bound as an ordinary
        // value.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(conversationID)});
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Message message = new Message();
                // The result has two columns named idConverstion, one from each table. The join
                // condition makes them equal, so whichever index getColumnIndex finds gives the
                // same id.
                message.setIdConverstion(cursor.getString(cursor.getColumnIndex(Message.KEY_CONVERSATION_ID)));
                message.setIsOwn(cursor.getString(cursor.getColumnIndex(Message.KEY_ISOWN)));
                message.setIsRead(cursor.getString(cursor.getColumnIndex(Message.KEY_ISREAD)));
                message.setMessage(cursor.getString(cursor.getColumnIndex(Message.KEY_MESSAGE)));
                message.setUnixTime(cursor.getLong(cursor.getColumnIndex(Message.KEY_UNIXTIME)));
                messagelists.add(message);
                Crashlytics.log(Log.DEBUG, "FUCK", "--->GUARDE" + message.toString());
            } while (cursor.moveToNext());
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return messagelists;
    }

    /**
     * Reads every Conversation row with no filter and no ORDER BY, so rows for every self id are
     * included.
     */
    public List<Conversation> getConversationsList() throws SQLiteException {
        List<Conversation> conversations = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery = "SELECT * FROM " + Conversation.TABLE;
        Crashlytics.log(Log.DEBUG, "FUCK Qe", selectQuery);
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Conversation conversation = new Conversation();
                conversation.setIdConverstion(cursor.getString(cursor.getColumnIndex(Conversation.KEY_CONVERSATION_ID)));
                conversation.setLastUpdate(cursor.getLong(cursor.getColumnIndex(Conversation.KEY_LASTUPDATE)));
                conversation.setOpponentId(cursor.getString(cursor.getColumnIndex(Conversation.KEY_OPPONENTID)));
                conversation.setOpponentImage(cursor.getString(cursor.getColumnIndex(Conversation.KEY_OPPONENTURL)));
                conversation.setOpponentName(cursor.getString(cursor.getColumnIndex(Conversation.KEY_OPPONENTNAME)));
                conversation.setSelfId(cursor.getString(cursor.getColumnIndex(Conversation.KEY_SELF_ID)));
                conversation.setLastmsj(cursor.getString(cursor.getColumnIndex(Conversation.KEY_LAST_MSJ)));
                conversation.setVip(cursor.getString(cursor.getColumnIndex(Conversation.KEY_IS_VIP)));
                // newest first
                conversations.add(0, conversation);
            } while (cursor.moveToNext());
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return conversations;
    }


    /**
     * Marks every message of the given conversation as read by setting isRead to 'true'; messages
     * of other conversations keep their value. The UPDATE is run through rawQuery with the id
     * bound as a parameter, and nothing is returned.
     */
    public void setMessagesReadGiveIDConversation(String conversationID) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String readValue = "true";
        String selectQuery = "UPDATE  " + Message.TABLE + " SET ";
        selectQuery += Message.KEY_ISREAD + " = ";
        selectQuery += "'" + readValue + "'" + " WHERE ";
        selectQuery += Message.TABLE + "." + Message.KEY_CONVERSATION_ID + "=";
        selectQuery += "? ";

        // the update only runs once the cursor is moved
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(conversationID)});
        cursor.moveToFirst();

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    public boolean deleteConversation(String id) throws SQLiteException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        boolean deleted = db.delete(Conversation.TABLE, Conversation.KEY_CONVERSATION_ID + "=?", new String[]{id}) > 0;
        DatabaseManager.getInstance().closeDatabase();
        return deleted;
    }

    /**
     * Counts the conversation's messages whose isRead is exactly 'false'. For isRead values
     * 'false', 'true' and null it returns 1, because 'true' and null both fail the equality test.
     * It does not open or close a connection itself.
     */
    public int getTotalUnRead(String conversationID) {
        Crashlytics.log(Log.DEBUG, "FUCK conversatio is", conversationID);
        String readValue = "false";
        String selectQuery = "select * from " + Message.TABLE + " where ";
        selectQuery += Message.KEY_CONVERSATION_ID + "=";
        selectQuery += "?" + " and ";
        selectQuery += Message.KEY_ISREAD + "=";
        selectQuery += "'" + readValue + "'";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(conversationID)});

        int total = cursor.getCount();
        Crashlytics.log(Log.DEBUG, "FUCK conversatio is", String.valueOf(total));

        cursor.close();
        return total;
    }


    /**
     * Collects every message whose isRead is 'false' across all conversations and returns them in
     * reverse cursor order. unixTime is not read from the cursor, so each returned message holds 0
     * there.
     */
    public List<Message> getUnRead() throws SQLiteException {
        List<Message> messagelists = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String readValue = "false";
        String selectQuery = "select * from " + Message.TABLE + " where ";
        selectQuery += Message.KEY_ISREAD + "=";
        selectQuery += "'" + readValue + "'";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Message message = new Message();
                message.setIsOwn(cursor.getString(cursor.getColumnIndex(Message.KEY_ISOWN)));
                message.setIsRead(cursor.getString(cursor.getColumnIndex(Message.KEY_ISREAD)));
                message.setMessage(cursor.getString(cursor.getColumnIndex(Message.KEY_MESSAGE)));
                message.setIdConverstion(cursor.getString(cursor.getColumnIndex(Message.KEY_CONVERSATION_ID)));
                messagelists.add(0, message);
            } while (cursor.moveToNext());
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return messagelists;

    }
}
