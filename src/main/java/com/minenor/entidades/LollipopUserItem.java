/*
 * Holds one user's profile data and call state as public mutable fields, which callers read and
 * write directly. The constructors fill only the ID, name, avatar and location, and toString
 * formats the fields for log output.
 */
package com.minenor.entidades;

public class LollipopUserItem {

    /**
     * These two start as empty strings, while the other String fields stay null until assigned.
     */
    public String userMongoID = "", localCallID = "";
    public String qbID;
    public String name;
    public String avatarURL;
    public String location;
    public String country;


    public boolean isPrivateCallRequester = false;

    public boolean isCallPickedUp = false;

    public LollipopUserItem(){}

    public LollipopUserItem(String userMongoIDParam, String nameParam, String avatarURLparam, String locationParam){
        this.userMongoID = userMongoIDParam;
        this.name = nameParam;
        this.avatarURL = avatarURLparam;
        this.location = locationParam;
    }

    /**
     * Sets the same four fields as the constructor above, so qbID and country stay null.
     */
    public LollipopUserItem(String userMongoIDParam, String nameParam, String avatarURLparam, String locationParam, boolean hasPushIDParam){
        this.userMongoID = userMongoIDParam;
        this.name = nameParam;
        this.avatarURL = avatarURLparam;
        this.location = locationParam;

    }

    @Override
    public String toString() {
        return "LollipopUserItem{" +
                "avatarURL='" + avatarURL + '\'' +
                ", userMongoID='" + userMongoID + '\'' +
                ", qbID='" + qbID + '\'' +
                ", country='" + country + '\'' +
                ", name='" + name + '\'' +
                ", location='" + location + '\'' +
                ", isCallPickedUp=" + isCallPickedUp +
                '}';
    }
}
