/*
 * Holds one pending friend request as a mutable bean, with the table and column names that
 * FriendRequestTable uses. The shared fields use the same column names as FriendForDB. Equality
 * depends on friendshipId alone, so two requests for the same friendship compare equal whatever
 * their other fields hold.
 */
package com.minenor.sql.model;

public class FriendRequest {

    public static final String TABLE = "FriendRequest";
    public static final String KEY_NAME = "Name";
    public static final String KEY_FRIEND_ID = "FriendId";
    public static final String KEY_FRIENDSHIP_ID = "friendshipIDparam";
    public static final String KEY_URL = "avatarURL";
    public static final String KEY_ACCEPTED = "acceptedParam";
    public static final String KEY_LOCATION = "location";


    private String name;
    private String friendId;
    private String friendshipId;
    private String acceptedParam;
    private String avatarURL;
    private String location;
    /**
     * There is no KEY constant for this field. FriendRequestTable names its column with the
     * literal "vip".
     */
    private String vip;
    @Deprecated
    private String status;



    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getFriendId() {
        return friendId;
    }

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

    @Deprecated
    public String getStatus() {
        return status;
    }

    @Deprecated
    public void setStatus(String status) {
        this.status = status;
    }

    public String getVip() {
        return vip;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }


    /**
     * Two requests are equal when their friendshipId strings are equal. Any object that is not a
     * FriendRequest gives false, and so does null, because instanceof is false for null. This
     * object's friendshipId must be non-null, since it is dereferenced here.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FriendRequest)) {
            return false;
        }

        FriendRequest other = (FriendRequest) obj;
        return this.friendshipId.equals(other.getFriendshipId());
    }

}
