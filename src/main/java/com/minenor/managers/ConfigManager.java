/*
 * Keeps four timeouts and a roulette swipe minimum time in a lazily created singleton map.
 * getInstance seeds the map with hard-coded values, then initializes Firebase Remote Config with
 * XML defaults and starts an asynchronous fetch. The singleton is also the fetch's completion
 * listener: on success it activates the fetched values and overwrites the map entries. Getters
 * read only from the map, so callers see the seeded values until a fetch succeeds, and keep them
 * if it fails.
 */
package com.minenor.managers;

import android.support.annotation.NonNull;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.minenor.MyApplication;
import com.minenor.R;

import java.util.HashMap;

/**
 * Implements the raw OnCompleteListener so the singleton itself receives the result of the fetch
 * started in fetchSettingsFromFirebase.
 */
public class ConfigManager implements OnCompleteListener {

    private static ConfigManager instance = null;

    public static String TAG = ConfigManager.class.getSimpleName();

    // current values, seeded with defaults
    private HashMap<String,Object> firebaseMap;

    // Firebase
    public FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Created on the first call only. Seeding runs before initFirebase so every key has a value
     * even when Firebase setup throws. Each getter unboxes its map entry, and a missing key would
     * throw NullPointerException.
     */
    public static ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
            instance.firebaseMap= new HashMap<>();

            instance.setTimeoutReceiveCall(12000);
            instance.setTimeoutNonPrivateDialup(10000);
            instance.setTimeoutPrivateDialup(20000);
            instance.setTimeoutOnconnectedToUser(6000);
            instance.setRouletteSwipeMinTime(2000);

            // Any exception from initialization or from starting the fetch is logged and
            // swallowed, which leaves the seeded values in use.
            try {
                instance.initFirebase();
                instance.fetchSettingsFromFirebase();
            } catch (Exception e) {
                Crashlytics.log(Log.DEBUG, TAG, "unable to restore firebase settings... working with defaults: " + e);
            }
        }

        return instance;
    }

    private static final String TIMEOUT_RECEIVE_CALL = "TIMEOUT_RECEIVE_CALL";
    private static final String TIMEOUT_NON_PRIVATE_DIALUP = "TIMEOUT_NON_PRIVATE_DIALUP";
    private static final String TIMEOUT_PRIVATE_DIALUP = "TIMEOUT_PRIVATE_DIALUP";
    private static final String TIMEOUT_ONCONNECTTOUSER = "TIMEOUT_ONCONNECTTOUSER";
    private static final String ROULETTE_SWIPE_MIN_TIME = "ROULETTE_SWIPE_MIN_TIME";


    /**
     * Firebase
     */
    private FirebaseRemoteConfig initFirebase () {
        FirebaseApp.initializeApp(MyApplication.getContext());
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        return mFirebaseRemoteConfig;
    }

    public void fetchSettingsFromFirebase() {
        // In developer mode the cache expires after 10 seconds.
        long cacheExpiration = 3600; // 1 hour in seconds.
        // initFirebase builds the settings with developer mode disabled, so for those settings
        // this branch is skipped and the 3600-second expiry applies.
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 10;
        }
        // Completion is delivered to onComplete on this same instance; nothing in the map changes
        // here.
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this);
    }

    @Override
    public void onComplete(@NonNull Task task) {
        // A failed fetch changes nothing, so the map keeps its previous values.
        if (task.isSuccessful()) {
            // Activation must come first so the getLong reads below see the fetched values rather
            // than the previously active ones. Keys not sent remotely fall back to the XML
            // defaults set in initFirebase.
            mFirebaseRemoteConfig.activateFetched();
            setTimeoutReceiveCall(mFirebaseRemoteConfig.getLong(TIMEOUT_RECEIVE_CALL));
            setTimeoutNonPrivateDialup(mFirebaseRemoteConfig.getLong(TIMEOUT_NON_PRIVATE_DIALUP));
            setTimeoutPrivateDialup(mFirebaseRemoteConfig.getLong(TIMEOUT_PRIVATE_DIALUP));
            setTimeoutOnconnectedToUser(mFirebaseRemoteConfig.getLong(TIMEOUT_ONCONNECTTOUSER));
            setRouletteSwipeMinTime(mFirebaseRemoteConfig.getLong(ROULETTE_SWIPE_MIN_TIME));
        }
    }

    /**
     * Getter and Setter
     */
    public long getTimeoutReceiveCall() {
        // Unboxes the stored Long and relies on getInstance having seeded this key.
        return (long) firebaseMap.get(TIMEOUT_RECEIVE_CALL);
    }

    /**
     * Setters are private, so values change only through seeding and a successful fetch.
     */
    private void setTimeoutReceiveCall(long timeoutReceiveCall) {
        firebaseMap.put(TIMEOUT_RECEIVE_CALL, timeoutReceiveCall);
    }

    public long getTimeoutNonPrivateDialup() {
        return (long) firebaseMap.get(TIMEOUT_NON_PRIVATE_DIALUP);
    }

    private void setTimeoutNonPrivateDialup(long timeoutNonPrivateDialup) {
        firebaseMap.put(TIMEOUT_NON_PRIVATE_DIALUP, timeoutNonPrivateDialup);
    }

    public long getTimeoutPrivateDialup() {
        return (long) firebaseMap.get(TIMEOUT_PRIVATE_DIALUP);
    }

    private void setTimeoutPrivateDialup(long timeoutPrivateDialup) {
        firebaseMap.put(TIMEOUT_PRIVATE_DIALUP, timeoutPrivateDialup);
    }

    public long getTimeoutOnconnectedToUser() {
        return (long) firebaseMap.get(TIMEOUT_ONCONNECTTOUSER);
    }

    private void setTimeoutOnconnectedToUser(long timeoutOnconnectedToUser) {
        firebaseMap.put(TIMEOUT_ONCONNECTTOUSER, timeoutOnconnectedToUser);
    }

    private void setRouletteSwipeMinTime(long rouletteSwipeMinTime) {
        firebaseMap.put(ROULETTE_SWIPE_MIN_TIME, rouletteSwipeMinTime);
    }

    public long getRouletteSwipeMinTime() {
        return (long) firebaseMap.get(ROULETTE_SWIPE_MIN_TIME);
    }
}
