package com.minenor;

/**
 * Intent extra keys shared by MosaicRecyclerViewAdapter (puts) and UserDescriptionActivity (reads).
 */
public class Consts {
    public static final String USER_CLOSENESS = "user_closeness";
    public static final String USER_AGE = "user_age";
    public static final String USER_ONLINE = "user_online";
}
