// Stand-in for Crashlytics (crash reporting, not available here): everything goes to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, String.valueOf(tag), String.valueOf(msg));
    }

    public static void log(String msg) {
        log(Log.DEBUG, TAG, msg);
    }

    /**
     * Only prints the stack trace to logcat; real Crashlytics records it as a non-fatal report.
     */
    public static void logException(Throwable throwable) {
        log(Log.ERROR, TAG, Log.getStackTraceString(throwable));
    }

    public static void setUserIdentifier(String identifier) {
        log(Log.INFO, TAG, "user identifier: " + identifier);
    }

    public static void setUserName(String name) {
        log(Log.INFO, TAG, "user name: " + name);
    }

    public static void setUserEmail(String email) {
        log(Log.INFO, TAG, "user email: " + email);
    }
}
