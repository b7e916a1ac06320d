/*
 * Wraps the default SharedPreferences in static typed read and write helpers, each taking a
 * Context and a key. Writes go through apply(), which returns before the disk write, while reads
 * made right afterwards already see the new value. Doubles are kept as raw long bits, string sets
 * are copied on the way in and out, and a one-time flag marks migration as done.
 */
package com.minenor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Static access to the app's default SharedPreferences.
 */
public class PreferencesHelper {

    private static final String KEY_MIGRATED = "prefs_migrated";

    /**
     * Fetched anew on every call; this default file is shared with any other code that uses
     * getDefaultSharedPreferences.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String readString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void writeString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean readBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void writeBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int readInteger(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void writeInteger(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /** Doubles are stored as the long of their bits. */
    public static double readDouble(Context context, String key, double defValue) {
        SharedPreferences sp = prefs(context);
        // Checked first so that defValue comes back exactly when the key is missing; the default
        // passed to getLong below is then never used.
        if (!sp.contains(key)) {
            return defValue;
        }
        // Raw bits round-trip every value exactly, so -0.0 and NaN read back as they were written.
        return Double.longBitsToDouble(sp.getLong(key, Double.doubleToRawLongBits(defValue)));
    }

    public static void writeDouble(Context context, String key, double value) {
        prefs(context).edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    public static void deleteKey(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    /** A copy of the stored set (callers change it and put it back), or null when there is none. */
    public static Set<String> getStringArray(Context context, String key) {
        Set<String> stored = prefs(context).getStringSet(key, null);
        return stored == null ? null : new HashSet<>(stored);
    }

    public static void putStringArray(Context context, String key, Set<String> values) {
        // A null set removes the key, as putStringSet defines; otherwise a copy is stored, so
        // later changes to the caller's set do not reach the pending write.
        prefs(context).edit().putStringSet(key, values == null ? null : new HashSet<>(values)).apply();
    }

    /** No older preference layout is known, so this only marks the migration as done. */
    public static void migratePreferences(Context context) {
        if (!readBoolean(context, KEY_MIGRATED, false)) {
            writeBoolean(context, KEY_MIGRATED, true);
        }
    }
}
