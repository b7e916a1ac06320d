/*
 * Holds one friend row for the Friends table as a mutable bean, with the table and column names
 * that FriendTable uses for its schema, inserts and reads. Every value is kept as a String,
 * including the flag-like ones, so FriendTable writes and reads them all as strings.
 */
package com.minenor.sql.model;

public class FriendForDB {


    public static final String TABLE = "Friends";
    public static final String TAG = FriendForDB.class.getSimpleName();
    public static final String KEY_NAME = "Name";
    public static final String KEY_FRIEND_ID = "FriendId";

    public static final String KEY_FRIENDSHIP_ID = "friendshipIDparam";
    public static final String KEY_URL = "avatarURL";
    public static final String KEY_ACCEPTED = "acceptedParam";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_IS_ONLINE = "online";
    /**
     * Column for hasPushIDAsStringBoolean.
     */
    public static final String KEY_HAS_PUSH_ID = "haspPushID";
    public static final String KEY_IS_VIP = "vip";
    /**
     * FriendTable.createTable still creates a status column, but no field here maps to it, and
     * FriendTable neither writes nor reads it.
     */
    @Deprecated
    public static final String KEY_STATUS_FOR_DEPRECATION = "status";

    private String name;
    private String friendId;
    private String friendshipId;
    private String acceptedParam;
    private String avatarURL;
    private String location;
    /**
     * Stored as text. FriendTable.getFriendsList sorts rows on this column in descending order,
     * which compares the values as strings.
     */
    private String isOnline;
    private String hasPushIDAsStringBoolean;
    private String isVip;



    public String getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(String isOnline) {
        this.isOnline = isOnline;
    }


    public String getHasPushIDAsStringBoolean() {
        return hasPushIDAsStringBoolean;
    }

    public void setHasPushIDAsStringBoolean(String hasPushIDAsStringBoolean) {
        this.hasPushIDAsStringBoolean = hasPushIDAsStringBoolean;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getFriendId() {
        return friendId;
    }

    /**
     * Pairs with getFriendId. The value becomes the Friends primary key when inserted.
     */
    public void setFriendId(String friendId) {
        this.friendId = friendId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAcceptedParam() {
        return acceptedParam;
    }

    public void setAcceptedParam(String acceptedParam) {
        this.acceptedParam = acceptedParam;
    }

    public String getFriendshipId() {
        return friendshipId;
    }

    public void setFriendshipId(String friendshipId) {
        this.friendshipId = friendshipId;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public void setAvatarURL(String avatarURL) {
        this.avatarURL = avatarURL;
    }

    /**
     * Returns the stored vip text as it is, not a boolean. The matching setter is setVip, and
     * FriendTable.insertRow reads this getter for the KEY_IS_VIP column.
     */
    public String isVip() {
        return isVip;
    }

    public void setVip(String vip) {
        isVip = vip;
    }


}
