/*
 * Stores pending friend requests in the FriendRequest table keyed by friend id, and builds that
 * table's CREATE TABLE statement. Each method that touches the database opens a connection from
 * DatabaseManager, runs one statement and calls closeDatabase before returning. insertRow replaces
 * any stored request with the same friend id. getFriendRequestsList returns all rows as new
 * FriendRequest objects.
 */
package com.minenor.sql.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.minenor.sql.DatabaseManager;
import com.minenor.sql.model.FriendRequest;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class FriendRequestTable {


    private FriendRequest friendRequest;

    public FriendRequestTable() {
        friendRequest = new FriendRequest();

    }

    /**
     * The friend id column is declared PRIMARY KEY with no type, so SQLite gives it no type
     * affinity while still keeping its values unique. The vip and status columns are named with
     * literal strings because FriendRequest has no KEY constants for them.
     */
    public static String createTable() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("CREATE TABLE ");
        stringBuilder.append(FriendRequest.TABLE);
        stringBuilder.append("(");
        stringBuilder.append(FriendRequest.KEY_FRIEND_ID + "   PRIMARY KEY    ,");
        stringBuilder.append(FriendRequest.KEY_NAME + "    TEXT    ,");
        stringBuilder.append(FriendRequest.KEY_ACCEPTED + "   TEXT    ,");
        stringBuilder.append(FriendRequest.KEY_FRIENDSHIP_ID + "   TEXT    ,");
        stringBuilder.append(FriendRequest.KEY_URL + "   TEXT    ,");
        stringBuilder.append(FriendRequest.KEY_LOCATION + "   TEXT    ,");
        stringBuilder.append("vip   TEXT    ,");
        stringBuilder.append("status TEXT )");

        return stringBuilder.toString();
    }

    /**
     * Writes every field except status, so a row stored here reads back with a null status. With
     * CONFLICT_REPLACE, a second request for the same friend id overwrites the first instead of
     * failing. Returns the row id cast to int, or -1 on error.
     */
    public int insertRow(FriendRequest requestToInsert) throws SQLiteException {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();

        values.put(FriendRequest.KEY_FRIEND_ID, requestToInsert.getFriendId());
        values.put(FriendRequest.KEY_NAME, requestToInsert.getName());
        values.put(FriendRequest.KEY_ACCEPTED, requestToInsert.getAcceptedParam());
        values.put(FriendRequest.KEY_FRIENDSHIP_ID, requestToInsert.getFriendshipId());
        values.put(FriendRequest.KEY_URL, requestToInsert.getAvatarURL());
        values.put(FriendRequest.KEY_LOCATION, requestToInsert.getLocation());
        values.put("vip", requestToInsert.getVip());
        int id = (int) db.insertWithOnConflict(FriendRequest.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    /**
     * Removes every stored request.
     */
    public void deleteAllRows() throws SQLiteException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.delete(FriendRequest.TABLE, null, null);
        DatabaseManager.getInstance().closeDatabase();


    }

    /**
     * Deletes the request with this friend id. An id that matches no row deletes nothing and
     * raises no error.
     */
    public void deleteSingleRow(String id) throws SQLiteException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.delete(FriendRequest.TABLE, FriendRequest.KEY_FRIEND_ID + "=?", new String[]{id});
        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * Reads every row with no ORDER BY, so the list follows whatever order SQLite returns. An
     * empty table gives an empty list.
     */
    @DebugLog
    public List<FriendRequest> getFriendRequestsList() throws SQLiteException {
        List<FriendRequest> friendRequestLists = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery = "SELECT * FROM " + FriendRequest.TABLE;
        Cursor cursor = db.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                FriendRequest request = new FriendRequest();
                request.setFriendId(cursor.getString(cursor.getColumnIndex(FriendRequest.KEY_FRIEND_ID)));
                request.setName(cursor.getString(cursor.getColumnIndex(FriendRequest.KEY_NAME)));
                request.setFriendshipId(cursor.getString(cursor.getColumnIndex(FriendRequest.KEY_FRIENDSHIP_ID)));
                request.setAvatarURL(cursor.getString(cursor.getColumnIndex(FriendRequest.KEY_URL)));
                request.setLocation(cursor.getString(cursor.getColumnIndex(FriendRequest.KEY_LOCATION)));
                request.setStatus(cursor.getString(cursor.getColumnIndex("status")));
                request.setVip(cursor.getString(cursor.getColumnIndex("vip")));
                friendRequestLists.add(request);
            } while (cursor.moveToNext());
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return friendRequestLists;
    }

}
