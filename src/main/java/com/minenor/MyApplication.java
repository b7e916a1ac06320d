/*
 * Holds process-wide state built in onCreate: the database helper handed to DatabaseManager, the
 * push handler, one analytics tracker per TrackerName and a stack of screen names for analytics.
 * Activities report through setCallableActivityVisible which callable screens are in front, and
 * that shared set decides whether StatusSocketStrategy opens the online socket or goes offline.
 * logout undoes a login by taking the socket offline and removing the session token, the stored
 * user, the SESSION_KEYS preferences and the local tables. getInstance and getContext return null
 * until onCreate has run, so the static helpers here only work after the application has started.
 */
package com.minenor;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.minenor.managers.RequestManager;
import com.minenor.qb.QBResRequestExecutor;
import com.minenor.receivers.PushReceivedHandler;
import com.minenor.repository.UserRepository;
import com.minenor.sql.DBHelper;
import com.minenor.sql.DatabaseManager;
import com.minenor.strategies.StatusSocketStrategy;
import com.minenor.strategies.consts.Flavor;
import com.minenor.util.PreferencesHelper;
import com.minenor.v2.backend.SessionManager;
import com.onesignal.OneSignal;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MyApplication extends Application {

    private static final String TAG = "FUCK";

    /**
     * Set in onCreate, and every static helper below reaches the context through it.
     */
    private static MyApplication instance;

    /** Read lazily from R.string.flavor; package-private so tests may set it. */
    static Flavor flavor;

    /**
     * Created once in onCreate, before DatabaseManager is initialized with it.
     */
    public static DBHelper dbHelper;

    /** Simple names of the callable activities now on screen (the status socket stays online while any is). */
    private static final Set<String> visibleCallableActivities = Collections.synchronizedSet(new HashSet<String>());

    /** Preferences written by a login, removed by logout. Device data (device_id, location, lat/lon, showtuto, swipes) stays. */
    private static final String[] SESSION_KEYS = {"user_data", "auth_type", "_id", "user_id", "name", "photo",
            "continent", "desiredRegions", "sexy", "provider_id", "birthdate", "description", "desiredCountry",
            "desiredGender", "canEditEmail", "isAvatar", "gender", "id_quickblox", "email", "password", "weight",
            "height", "p_status", "credits", "phone", "fb_access_token", "mosaic_filter", "not_sended_messages",
            "cache_request_friendship", "user_change"};

    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * One tracker per enum value, built on first request by getTracker and reused afterwards.
     */
    private final Map<TrackerName, Tracker> trackers = new EnumMap<>(TrackerName.class);
    /**
     * Screen names with the most recent on top: reportNewScreenToAnalytics pushes and
     * reportReturnToLastScreenToAnalytics pops back to the one below.
     */
    private final Deque<String> screens = new ArrayDeque<>();
    private QBResRequestExecutor qbResRequestExecutor;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so that code run later in this method that calls getContext finds the
        // instance.
        instance = this;

        dbHelper = new DBHelper();
        // DatabaseManager must receive the helper before anyone calls DatabaseManager.getInstance,
        // as logout does.
        DatabaseManager.initializeInstance(dbHelper);

        // The online status socket is opened by setCallableActivityVisible while a logged user has a callable screen in front.

        OneSignal.setNotificationReceivedHandler(new PushReceivedHandler(this));
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Flavor getFlavor() {
        if (flavor == null) {
            // Resolved from the string resource on the first call only. Enum valueOf throws
            // IllegalArgumentException if the text matches no constant name.
            flavor = Flavor.valueOf(getContext().getString(R.string.flavor));
        }
        return flavor;
    }

    /** Drops the logged user's session: stored user, token, login preferences, local tables and online status. */
    public static void logout() {
        Crashlytics.log(Log.DEBUG, TAG, "--->MyApplication logout");
        // The socket is taken offline and the token deleted while the stored user still exists;
        // the local tables are emptied last.
        StatusSocketStrategy.setSocketToOfflineStatusStrategy();
        RequestManager.getInstance().deleteSessionToken(getContext());
        UserRepository.INSTANCE.removeUser();
        // Only keys listed in SESSION_KEYS are removed, so device-level preferences survive a
        // logout.
        for (String key : SESSION_KEYS) {
            PreferencesHelper.deleteKey(getContext(), key);
        }
        SessionManager.getInstance().setUser(null);
        DatabaseManager.getInstance().deleteAllTables();
    }

    /**
     * Adds or removes the name, then acts on the whole set. Example: A and B are shown and B
     * hides, so the set is {A}, visible is false and nothing changes. When A then hides, the set
     * is empty and the socket goes offline.
     */
    public static void setCallableActivityVisible(boolean visible, String activityName) {
        boolean anyVisible;
        // The change and the emptiness test share one lock on the synchronized set, so two
        // activities switching at the same moment see a consistent count.
        synchronized (visibleCallableActivities) {
            if (visible) {
                visibleCallableActivities.add(activityName);
            } else {
                visibleCallableActivities.remove(activityName);
            }
            anyVisible = !visibleCallableActivities.isEmpty();
        }
        Crashlytics.log(Log.DEBUG, TAG, "--->setCallableActivityVisible " + activityName + " " + visible + " any:" + anyVisible);
        if (anyVisible) {
            // An empty stored _id means nobody is logged in, so no socket is opened. A screen
            // hiding while another stays shown does not reopen the socket.
            if (visible && !PreferencesHelper.readString(getContext(), "_id", "").isEmpty()) {
                StatusSocketStrategy.initOnlineStatusSocketStrategy(getContext());
            }
        } else {
            StatusSocketStrategy.setSocketToOfflineStatusStrategy();
        }
    }

    public boolean isCallableActivityVisible(String tag) {
        // No explicit lock is needed here, because the synchronized set makes isEmpty atomic on
        // its own.
        boolean visible = !visibleCallableActivities.isEmpty();
        Crashlytics.log(Log.DEBUG, tag, "--->isCallableActivityVisible " + visible);
        return visible;
    }

    /**
     * Keeps each view's current font and changes only its style; null entries are skipped. The
     * context parameter is not read.
     */
    public static void setTypeface(Context context, int style, TextView... textViews) {
        for (TextView textView : textViews) {
            if (textView != null) {
                textView.setTypeface(textView.getTypeface(), style);
            }
        }
    }

    /**
     * Synchronized so that two threads asking at the same time cannot create two trackers for one
     * name.
     */
    public synchronized Tracker getTracker(TrackerName trackerName) {
        Tracker tracker = trackers.get(trackerName);
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
            trackers.put(trackerName, tracker);
        }
        return tracker;
    }

    /**
     * Pushing before sending lets a later return pop back to the screen below this one.
     */
    public void reportNewScreenToAnalytics(String screenName) {
        synchronized (screens) {
            screens.push(screenName);
        }
        sendScreen(screenName);
    }

    /** Reports again the screen shown before the last one (an activity coming back to front). */
    public void reportReturnToLastScreenToAnalytics() {
        String screenName;
        synchronized (screens) {
            // The bottom entry is never popped. Example: with the stack [Chat, Main] and Chat on
            // top, Chat is popped and Main is sent. With [Main] alone, Main is sent again. With an
            // empty stack, peek gives null and nothing is sent.
            if (screens.size() > 1) {
                screens.pop();
            }
            screenName = screens.peek();
        }
        if (screenName != null) {
            sendScreen(screenName);
        }
    }

    private void sendScreen(String screenName) {
        // Any failure while building or sending the hit is logged and swallowed, so screen
        // reporting never throws into the calling activity.
        try {
            Tracker tracker = getTracker(TrackerName.APP_TRACKER);
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, TAG, "--->reportScreenToAnalytics " + e);
        }
    }

    /**
     * Created on first use and shared afterwards, and synchronized for the same reason as
     * getTracker.
     */
    public synchronized QBResRequestExecutor getQbResRequestExecutor() {
        if (qbResRequestExecutor == null) {
            qbResRequestExecutor = new QBResRequestExecutor();
        }
        return qbResRequestExecutor;
    }
}
