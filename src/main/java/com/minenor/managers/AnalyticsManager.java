/*
 * A lazily created singleton that logs a refused credits consume to Crashlytics and sends the same
 * failure as a Google Analytics event through the application's shared tracker.
 */
package com.minenor.managers;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.minenor.MyApplication;

/**
 * Analytics events that are not screens.
 */
public class AnalyticsManager {

    private static AnalyticsManager instance;

    private AnalyticsManager() {
    }

    /**
     * Synchronized, so concurrent first calls still create one instance only.
     */
    public static synchronized AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    /** A credits consume the backend refused, labelled with its action. */
    public void logConsumeCreditsError(String action) {
        Crashlytics.log(Log.WARN, "CREDITS_CONSUME", "--->consume error: " + action);
        // The event carries the action as its label, so reports can be split by action. This needs
        // MyApplication to be created, since its getInstance is null before onCreate.
        MyApplication.getInstance().getTracker(MyApplication.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder()
                .setCategory("Credits")
                .setAction("Consume Error")
                .setLabel(action)
                .build());
    }
}
