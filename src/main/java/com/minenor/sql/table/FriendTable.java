/*
 * Stores friends in the Friends table keyed by friend id and builds that table's CREATE TABLE
 * statement. Every method that touches the database takes a connection from DatabaseManager and
 * calls closeDatabase before returning. insertRow replaces any stored friend with the same id.
 * getFriendsList reads all rows back as FriendForDB objects, ordered by the online column, and all
 * values come back as strings.
 */
package com.minenor.sql.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.minenor.sql.DatabaseManager;
import com.minenor.sql.model.FriendForDB;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class FriendTable {

    /**
     * The key column is declared PRIMARY KEY with no type, so it has no type affinity. The status
     * column is created here but never written or read by this class.
     */
    public static String createTable() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("CREATE TABLE ");
        stringBuilder.append(FriendForDB.TABLE);
        stringBuilder.append("(");
        stringBuilder.append(FriendForDB.KEY_FRIEND_ID + "   PRIMARY KEY    ,");
        stringBuilder.append(FriendForDB.KEY_NAME + "    TEXT    ,");
        stringBuilder.append(FriendForDB.KEY_ACCEPTED + "   TEXT    ,");
        stringBuilder.append(FriendForDB.KEY_FRIENDSHIP_ID + "   TEXT    ,");
        stringBuilder.append(FriendForDB.KEY_URL + "   TEXT    ,");
        stringBuilder.append(FriendForDB.KEY_LOCATION + "   TEXT    ,");
        stringBuilder.append(FriendForDB.KEY_HAS_PUSH_ID + "    TEXT    ,");
        stringBuilder.append(FriendForDB.KEY_IS_ONLINE + " TEXT ,");
        stringBuilder.append(FriendForDB.KEY_IS_VIP + " TEXT ,");
        stringBuilder.append(FriendForDB.KEY_STATUS_FOR_DEPRECATION + " TEXT )");

        return stringBuilder.toString();
    }

    /**
     * With CONFLICT_REPLACE, a friend whose id is already stored replaces the old row, and any
     * field that is null in the argument is null afterwards. Returns the new row id cast to int,
     * or -1 if SQLite reported an error.
     */
    public int insertRow(FriendForDB friendToInsert) throws SQLiteException {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ContentValues values = new ContentValues();

        values.put(FriendForDB.KEY_FRIEND_ID, friendToInsert.getFriendId());
        values.put(FriendForDB.KEY_NAME, friendToInsert.getName());
        values.put(FriendForDB.KEY_ACCEPTED, friendToInsert.getAcceptedParam());
        values.put(FriendForDB.KEY_FRIENDSHIP_ID, friendToInsert.getFriendshipId());
        values.put(FriendForDB.KEY_URL, friendToInsert.getAvatarURL());
        values.put(FriendForDB.KEY_LOCATION, friendToInsert.getLocation());
        values.put(FriendForDB.KEY_HAS_PUSH_ID, friendToInsert.getHasPushIDAsStringBoolean());
        values.put(FriendForDB.KEY_IS_ONLINE, friendToInsert.getIsOnline());
        // isVip returns the stored text, not a boolean, so the column receives whatever string was
        // set.
        values.put(FriendForDB.KEY_IS_VIP, friendToInsert.isVip());
        int id = (int) db.insertWithOnConflict(FriendForDB.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        DatabaseManager.getInstance().closeDatabase();
        return id;
    }

    public void deleteAllRows() throws SQLiteException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.delete(FriendForDB.TABLE, null, null);
        DatabaseManager.getInstance().closeDatabase();


    }

    /**
     * Deletes the friend with this id. If no row matches, nothing is deleted and no error is
     * raised.
     */
    public void deleteSingleRow(String id) throws SQLiteException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.delete(FriendForDB.TABLE, FriendForDB.KEY_FRIEND_ID + "=?", new String[]{id});
        DatabaseManager.getInstance().closeDatabase();

    }

    @DebugLog
    public List<FriendForDB> getFriendsList() throws SQLiteException {
        List<FriendForDB> friendsList = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The online column is TEXT, so DESC sorts by string comparison. If it holds 'true' and
        // 'false', the 'true' rows come first because 't' sorts after 'f'. Rows with a null online
        // value come last, since SQLite orders NULL before any text and DESC reverses that.
        String selectQuery = "SELECT * FROM " + FriendForDB.TABLE + " ORDER BY " + FriendForDB.KEY_IS_ONLINE + " DESC";
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                FriendForDB mFriendForDB = new FriendForDB();
                mFriendForDB.setFriendId(cursor.getString(cursor.getColumnIndex(FriendForDB.KEY_FRIEND_ID)));
                mFriendForDB.setName(cursor.getString(cursor.getColumnIndex(FriendForDB.KEY_NAME)));
                mFriendForDB.setAcceptedParam(cursor.getString(cursor.getColumnIndex(FriendForDB.KEY_ACCEPTED)));
                mFriendForDB.setFriendshipId(cursor.getString(cursor.getColumnIndex(FriendForDB.KEY_FRIENDSHIP_ID)));
                mFriendForDB.setAvatarURL(cursor.getString(cursor.getColumnIndex(FriendForDB.KEY_URL)));
                mFriendForDB.setLocation(cursor.getString(cursor.getColumnIndex(FriendForDB.KEY_LOCATION)));
                mFriendForDB.setIsOnline(cursor.getString(cursor.getColumnIndex(FriendForDB.KEY_IS_ONLINE)));
                mFriendForDB.setHasPushIDAsStringBoolean(cursor.getString(cursor.getColumnIndex(FriendForDB.KEY_HAS_PUSH_ID)));
                mFriendForDB.setVip(cursor.getString(cursor.getColumnIndex(FriendForDB.KEY_IS_VIP)));
                friendsList.add(mFriendForDB);

            } while (cursor.moveToNext());
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return friendsList;
    }

}
