/*
 * Wraps a friend's user data with a friendship ID and an acceptance flag.
 */
package com.minenor.entidades;

public class FriendshipItem extends LollipopUserItem {
    public String friendshipID;
    public Boolean accepted;

    /**
     * Copies only userMongoID, name and avatarURL from userParam, and userParam must not be null.
     */
    public FriendshipItem(String friendshipIDparam, LollipopUserItem userParam, Boolean acceptedParam) {
        this.friendshipID = friendshipIDparam;
        this.accepted = acceptedParam;

        this.userMongoID = userParam.userMongoID;
        this.name = userParam.name;
        this.avatarURL = userParam.avatarURL;
    }
}
