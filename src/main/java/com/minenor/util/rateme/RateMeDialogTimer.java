/*
 * Stores the install time, the launch count and an opt-out flag in a private preferences file;
 * onStart records launches, and shouldShowRateDialog compares them with thresholds the caller
 * passes. Until onStart has run once, the answer is always false, whatever the thresholds.
 */
package com.minenor.util.rateme;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Decides when the rate dialog shows: after enough days since install and enough launches,
 * unless the user opted out. Kept in its own preferences file.
 */
public class RateMeDialogTimer {

    private static final String PREF_NAME = "RateMe";
    private static final String KEY_INSTALL_DATE = "rateme_install_date";
    private static final String KEY_LAUNCH_TIMES = "rateme_launch_times";
    private static final String KEY_OPT_OUT = "rateme_opt_out";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Counts one launch; the first one also records the install date. */
    public static void onStart(Context context) {
        SharedPreferences pref = prefs(context);
        SharedPreferences.Editor editor = pref.edit();
        // 0 means not yet recorded, so only the first launch writes the install time.
        if (pref.getLong(KEY_INSTALL_DATE, 0) == 0) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, pref.getInt(KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    public static boolean shouldShowRateDialog(Context context, int installDays, int launchTimes) {
        SharedPreferences pref = prefs(context);
        // Opting out overrides both thresholds.
        if (pref.getBoolean(KEY_OPT_OUT, false)) {
            return false;
        }
        if (pref.getInt(KEY_LAUNCH_TIMES, 0) < launchTimes) {
            return false;
        }
        long installDate = pref.getLong(KEY_INSTALL_DATE, 0);
        // The 24L makes the product a long before it grows: 3 days gives 259,200,000 ms.
        long threshold = installDays * 24L * 60 * 60 * 1000;
        return installDate != 0 && System.currentTimeMillis() - installDate >= threshold;
    }

    public static void setOptOut(Context context, boolean optOut) {
        prefs(context).edit().putBoolean(KEY_OPT_OUT, optOut).apply();
    }

    public static void clearSharedPreferences(Context context) {
        // Clears the opt-out, the count and the install time alike; the next onStart starts both
        // the count and the clock over.
        prefs(context).edit().clear().apply();
    }
}
