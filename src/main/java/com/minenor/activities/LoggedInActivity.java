/*
 * Runs the main screen for a logged-in user: a three-page tabbed pager, with push registration,
 * WebRTC call audio, private-call signalling and logout handling around it. onCreate reads the
 * stored user identity from preferences, builds the pager through LoggedInActivityStrategy and
 * prepares the audio manager. onStart processes the launch intent once, fetches push IDs and
 * registers the local broadcast receivers. onResume marks the activity visible, routes
 * notification extras to chat or analytics and checks the server status. Private-call requests
 * arrive as intent extras (handleLastIntent) or as local broadcasts
 * (PrivateCallsBroadcastReceiver), and both hand off to QBManager; the static INSTANCE lets
 * runnables and other classes reach the newest activity.
 */
package com.minenor.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.adapters.MainThreeTabsPagerAdapter;
import com.minenor.dialogs.BuyMoreDialog;
import com.minenor.dialogs.IncomingCallDialogFragment;
import com.minenor.dialogs.MissingUserInformationDialog;
import com.minenor.entidades.LollipopUserItem;
import com.minenor.fragments.FriendsAndChatFragment;
import com.minenor.fragments.MosaicFragment;
import com.minenor.fragments.RouletteExternalFragment;
import com.minenor.managers.BillingManager;
import com.minenor.managers.ChatManager;
import com.minenor.managers.QBManager;
import com.minenor.managers.RequestManager;
import com.minenor.managers.RouletteManager;
import com.minenor.qb.OnCallEventsController;
import com.minenor.strategies.activities.LoggedInActivityStrategy;
import com.minenor.util.Functions;
import com.minenor.util.InsecureJsonObjectRequest;
import com.minenor.util.LollipopMainViewPager;
import com.minenor.util.LollipopSingleton;
import com.minenor.util.PreferencesHelper;
import com.minenor.util.VolleyErrorHelper;
import com.onesignal.OneSignal;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.AppRTCAudioManager;
import com.quickblox.videochat.webrtc.QBRTCClient;

import hugo.weaving.DebugLog;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.json.JSONObject;

/**
 * Extends FooterBannerActivity and implements OnCallEventsController, whose onUseHeadSet is
 * answered by forwarding to the WebRTC audio manager.
 */
public class LoggedInActivity extends FooterBannerActivity  implements OnCallEventsController {

    /**
     * Public so other classes can drive paging; getRouletteExternalFragment, getMosaicFragment and
     * getItem all resolve pages through the adapter below.
     */
    public LollipopMainViewPager mainThreeViewPager;
    public MainThreeTabsPagerAdapter mainThreeTabsAdapter;
    private TabLayout mainThreeTabLayout;
    private View mShadowView;
    private IncomingCallDialogFragment incomingCallDialog;
    /**
     * Written by refreshUnreadMessage but not assigned in this class, so it must be set before
     * that method runs.
     */
    public TextView outerTxtUnreadMessages ;

    /**
     * Created lazily on the first registerPrivateCallsBroadcastReceivers call and reused for every
     * later start/stop cycle.
     */
    private BroadcastReceiver privateCallsBroadcastReceiver;
    private LogoutBroadcastReceiver logoutBroadcastReceiver;
    /**
     * Static, so it is shared by every instance of this activity; onStart fills it from
     * QBManager.getInstance() only while it is null.
     */
    private static RouletteManager qbManager;
    /**
     * Static flag set to true in onResume and read through isPrivateCallsBroadcastReceiverActive.
     */
    private static boolean privateCallsBroadcastReceiverActive = false;

    /**
     * System AudioManager, fetched once in initAudioManager.
     */
    private AudioManager managerAudio;
    /**
     * WebRTC audio routing manager; created once, but its default device is chosen again from the
     * saved preference on every initAudioManager call.
     */
    public AppRTCAudioManager audioManager;

    private RelativeLayout parentLayout;

    public Runnable runnableCode;
    private String userCountryString;
    private boolean loudspeakerIsSelectedBeforeChange =true;

    /**
     * Built in onCreate by LoggedInActivityStrategy; showOrHideUpdateProfileWarning shows or
     * dismisses it depending on the page.
     */
    private Snackbar warning_photo;
    /**
     * The intent handleLastIntent reads; it stays null until the first onStart, and onNewIntent
     * replaces it.
     */
    public Intent lastIntent = null;
    private boolean currentOpponentIsMyFriend = false;
    /**
     * Created during construction on the main thread, so posted work runs on the UI thread.
     */
    public Handler handler = new Handler();
    /**
     * The three identity strings start empty and are filled from preferences in onCreate.
     */
    private String loggedUserQBID = "";
    private String loggedUserMongoID = "";
    public String loggedUserName ="";
    /**
     * True between onResume and onPause/onStop, and also follows window focus in
     * onWindowFocusChanged.
     */
    private boolean activityInForeground = false;

    /**
     * Walked in insertion order by the notify helpers, on whichever thread calls them.
     */
    private ArrayList<CurrentCallStateCallback> currentCallStateCallbackList = new ArrayList<>();

    /**
     * Assigned in each onCreate, so it always refers to the most recently created instance, not
     * necessarily the visible one.
     */
    public static LoggedInActivity INSTANCE;

    /**
     * Passed into and returned from showUpdateProfileDialogIfNeeded on each onStart, so the
     * strategy can reuse the same dialog.
     */
    MissingUserInformationDialog mWelcomeLollipopDialog;

    /**
     * False when no instance has been created yet; otherwise reflects the latest foreground flag.
     */
    public static boolean isActivityInForeground() {
        return INSTANCE != null && INSTANCE.activityInForeground;
    }

    public IncomingCallDialogFragment getIncomingCallDialog() {
        return incomingCallDialog;
    }

    @DebugLog
    public static boolean isPrivateCallsBroadcastReceiverActive(String reason) {
        return privateCallsBroadcastReceiverActive;
    }

    public String getLoggedUserMongoID() {
        return loggedUserMongoID;
    }

    public void setLoggedUserQBID(String loggedUserQBID) {
        this.loggedUserQBID = loggedUserQBID;
    }

    public String getCurrentOpponentName() {
        return "";
    }

    public String getCurrentOpponentAvatarURL() {
        return "";
    }

    /**
     * Returns the same pager as mainThreeViewPager, typed as a plain ViewPager;
     * logOutOfLollipopByPush still uses it.
     */
    @Deprecated
    public ViewPager getMainThreeViewPager() {
        return mainThreeViewPager;
    }

    @Override
    @DebugLog
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set before the layout and pager are built, so any code run during that setup that reads
        // INSTANCE sees this activity.
        INSTANCE = this;


        setContentView(R.layout.activity_logged_in);

        //Permite o no capturar la pantalla según la preferencia "sexy"
        Functions.canScreenCapture(LoggedInActivity.this, PreferencesHelper.readBoolean(LoggedInActivity.this,"sexy",false));

        Crashlytics.log(Log.DEBUG, "FLAVOR", " ---> " + MyApplication.getFlavor());

        parentLayout = (RelativeLayout) findViewById(R.id.loggedIn_parent_layout);
        // Initialised here and released in onDestroy; the two calls have to stay paired across the
        // activity's lifetime.
        BillingManager.getInstance().initBillingProcessor(LoggedInActivity.this);

        // Each identity value comes from preferences and defaults to an empty string; the name and
        // ID are also attached to crash reports.
        setLoggedUserNameAndSendToCrashlytics(PreferencesHelper.readString(this, "name", ""));
        setLoggedUserMongoIDAndSendToCrashlytics(PreferencesHelper.readString(this, "_id", ""));
        setLoggedUserQBID(PreferencesHelper.readString(this, "id_quickblox", ""));
        Crashlytics.setUserEmail(PreferencesHelper.readString(this, "email", ""));

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        mainThreeViewPager = (LollipopMainViewPager) findViewById(R.id.main_three_viewpager);
        // The tab layout is linked to the pager here and passed, together with the pager, to
        // LoggedInActivityStrategy.setupViewPager below.
        mainThreeTabLayout = (TabLayout) findViewById(R.id.main_three_tablayout);
        mainThreeTabLayout.setupWithViewPager(mainThreeViewPager);

        // The adapter must exist before setupViewPager runs and before any getItem call, because
        // getItem dereferences it without a check.
        mainThreeTabsAdapter = new MainThreeTabsPagerAdapter(getSupportFragmentManager());

        setupViewPager(mainThreeViewPager);

        mShadowView = findViewById(R.id.shadowView);

        // May be null when no location was stored; it is only handed on to the two logout paths.
        userCountryString = PreferencesHelper.readString(this, "location", null);

        //Inicialización de AudioManagers necesarios para Roulette
        initAudioManager();

        //Initialize Snackbar warning for user to complete his profile information
        warning_photo = LoggedInActivityStrategy.initSnackBar(this, parentLayout);

        // Runs last in onCreate and reads the launch intent only.
        sendInactiveGAEventIfNeeded();
    }

    /**
     * Reports an analytics screen when the activity was opened from an inactivity reminder,
     * meaning the intent has an "inactive_days" extra; any exception is swallowed so analytics can
     * never abort onCreate.
     */
    private void sendInactiveGAEventIfNeeded() {


        try {
            if (getIntent().hasExtra("inactive_days")) {
                MyApplication.getInstance().reportNewScreenToAnalytics("notification -> inactive reminder notification");
            }
        } catch (Exception e) {

            //do nothing
        }


    }

    /**
     * Called from every onStart, so the push IDs are requested and possibly re-sent to the server
     * each time the activity becomes visible.
     */
    @DebugLog
    private void initOneSignal() {
        Crashlytics.log(Log.DEBUG, "FUCK", "--->" + "PUSH " + "OneSignal.startInit");

        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(final String userId, String registrationId) {

                Crashlytics.log(Log.DEBUG, "FUCK", "--->" + "PUSH " + "OneSignal idsAvailable CALLED");

                // The push user ID is stored even when registrationId is null; only the server
                // update depends on it.
                PreferencesHelper.writeString(LoggedInActivity.this, "PREF_CURRENT_DEVICE_PUSH_ID", userId);

                if (registrationId != null) {
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->" + "PUSH " + "OneSignal idsAvailable - userId:" + userId + " regId:" + registrationId);

                    // The server call runs on an AsyncTask background thread, keeping the network
                    // request off the UI thread; the empty second argument is passed as given.
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            //LoggedIn Activity when obtain the deviceID and the Push notification id or update it is sent to the server
                            RequestManager.getInstance().sendQBPushAndDeviceID(loggedUserMongoID, "", userId,
                                    PreferencesHelper.readString(LoggedInActivity.this, "device_id", ""),
                                    "OneSignal.idsAvailable",
                                    LoggedInActivity.this);
                            return null;
                        }

                    }.execute();
                } else {
                    Crashlytics.log(Log.WARN, "FUCK", "--->" + "PUSH " + "OneSignal idsAvailable - userId:" + userId + " regId IS NULL");

                }
            }
        });
    }

    /**
     * Shrinks the top shadow view to its minimum height.
     */
    public void reduceShadowView() {
        // The cast assumes the shadow view sits in a RelativeLayout; the dimension is truncated to
        // whole pixels.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mShadowView.getLayoutParams();
        params.height = (int) getResources().getDimension(R.dimen.min_shadow_height);
        mShadowView.setLayoutParams(params);
    }

    /**
     * Mirror of reduceShadowView, using the maximum height resource instead.
     */
    public void expandShadowView() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mShadowView.getLayoutParams();
        params.height = (int) getResources().getDimension(R.dimen.max_shadow_height);
        mShadowView.setLayoutParams(params);
    }

    public boolean isIncomingCallDialogShowing() {
        // False when the fragment was never created or its Dialog has not been built yet, so it
        // can be called at any time.
        return (incomingCallDialog != null && incomingCallDialog.getDialog() != null && incomingCallDialog.getDialog().isShowing());
    }

    @DebugLog
    public void dismissIncomingCallDialogAndShowMissedCallToast() {
        // Requires incomingCallDialog to be non-null; dismissAllowingStateLoss lets the dismissal
        // go through even after the activity state has been saved.
        Crashlytics.log(Log.DEBUG, "CALL-PRIVATE", "--->" + this.getClass().getSimpleName() + "dismissIncomingCallDialogAndShowMissedCallToast");
        incomingCallDialog.dismissAllowingStateLoss();
        Toast.makeText(LoggedInActivity.this, getString(R.string.missed_call), Toast.LENGTH_SHORT).show();
    }

    @DebugLog
    public void setLoggedUserMongoIDAndSendToCrashlytics(String loggedUserMongoIDParam) {
        // The ID is pushed to Crashlytics before being stored, so crash reports carry the same
        // identifier the activity uses.
        Crashlytics.setUserIdentifier(loggedUserMongoIDParam);
        this.loggedUserMongoID = loggedUserMongoIDParam;
    }

    @DebugLog
    public void setLoggedUserNameAndSendToCrashlytics(String loggedUserNameParam) {
        // The name is pushed to Crashlytics as well as kept in the public field.
        Crashlytics.setUserName(loggedUserNameParam);
        this.loggedUserName = loggedUserNameParam;
    }

    @Deprecated
    public void initAudioManager() {

        if (managerAudio == null) {
            // AUDIO MANAGER
            managerAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        if (audioManager == null) {
            Crashlytics.log(Log.DEBUG, "FUCK", "--->" + "AUDIO " + "initAudioManager (WAS NULL)");
            // The listener writes every device change back to the loudspeaker preference; for
            // example, a switch to EARPIECE saves false, so the next initAudioManager call keeps
            // EARPIECE as the default.
            audioManager = AppRTCAudioManager.create(LoggedInActivity.this, new AppRTCAudioManager.OnAudioManagerStateListener() {
                // This method will be called each time the audio state (number and
                // type of devices) has been changed.
                @Override
                public void onAudioChangedState(AppRTCAudioManager.AudioDevice audioDevice) {

                    Crashlytics.log(Log.DEBUG, "FUCK", "--->" + "AUDIO " + "onAudioChangedState->" + "Audio device swicthed to " + audioDevice);
                    saveCurrentAudioOutputPreference(audioDevice);
                }
            });

            // The wired-headset callback is registered with an empty body, so plugging or
            // unplugging a headset triggers nothing here.
            audioManager.setOnWiredHeadsetStateListener(new AppRTCAudioManager.OnWiredHeadsetStateListener() {
                // This method is called when the wired headset state changes.
                @Override
                public void onWiredHeadsetStateChanged(boolean plugged, boolean hasMicrophone) {

                }
            });

        } else {

            Crashlytics.log(Log.DEBUG, "FUCK", "--->" + "AUDIO " + "initAudioManager " + "NOT CREATING (WAS NOT NULL)");
        }

        // If the user prefers the loudspeaker (the default), SPEAKER_PHONE must be the default audio device;
        // otherwise EARPIECE replaces SPEAKER_PHONE
        if (PreferencesHelper.readBoolean(LoggedInActivity.this, "PREF_IS_CALL_AUDIO_VIA_LOUDSPEAKER", true)) {

            //If the default device is not SPEAKER_PHONE, set it as default
            if (audioManager.getDefaultAudioDevice() != AppRTCAudioManager.AudioDevice.SPEAKER_PHONE) {
                audioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
            }

        } else {
            //If the default device is SPEAKER_PHONE, set EARPIECE as default
            if (audioManager.getDefaultAudioDevice() == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE) {
                audioManager.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
            }
        }

        //Se inicializa siempre, aunque ya se hubiera inicializado antes.
        audioManager.init();

        Crashlytics.log(Log.DEBUG, "FUCK", "--->" + "AUDIO " + "initAudioManager setDefaultAudioDevice->" + audioManager.getDefaultAudioDevice());
    }


    @Override
    protected void onStart() {
        super.onStart();

        Crashlytics.log(Log.DEBUG, "FUCK", "--->" + this.getClass().getSimpleName() + " onStart");
        Crashlytics.log(Log.DEBUG, "APPODEAL", "--->" + "onStart LoggedInActivity");

        // Only the first onStart processes the launch intent; intents that arrive later come in
        // through onNewIntent.
        if (lastIntent == null) {
            lastIntent = getIntent();
            handleLastIntent();
        }

        if(qbManager==null) {
            qbManager = QBManager.getInstance();
        }

        // Push IDs are fetched after the launch intent has been handled.
        initOneSignal();

        // The private-call receiver is registered on each start and unregistered in onStop, while
        // the logout receiver stays registered until onDestroy.
        registerPrivateCallsBroadcastReceivers();
        registerLogoutBroadcastReceivers();

        mWelcomeLollipopDialog = LoggedInActivityStrategy.showUpdateProfileDialogIfNeeded(this, mWelcomeLollipopDialog);
    }

    @DebugLog
    private void registerPrivateCallsBroadcastReceivers() {
        if (privateCallsBroadcastReceiver == null) {
            privateCallsBroadcastReceiver = new PrivateCallsBroadcastReceiver();
        }

        // A single receiver handles both the incoming-call request and the call-end signal;
        // onReceive tells them apart by action.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PRIVATE_CALL_KEY");
        intentFilter.addAction("CALL_END");

        LocalBroadcastManager.getInstance(this).registerReceiver(privateCallsBroadcastReceiver, intentFilter);
    }

    @DebugLog
    private void unregisterPrivateCallsBroadcastReceivers() {
        if (privateCallsBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(privateCallsBroadcastReceiver);
        }
    }

    @DebugLog
    private void registerLogoutBroadcastReceivers() {

        // Registered once per activity instance: the same receiver object is added for both logout
        // actions, and one unregisterReceiver call removes both registrations.
        if (logoutBroadcastReceiver == null) {
            logoutBroadcastReceiver = new LogoutBroadcastReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(logoutBroadcastReceiver, new IntentFilter("LOGOUT_NORMAL_ACTION_FOR_INTENT"));
            LocalBroadcastManager.getInstance(this).registerReceiver(logoutBroadcastReceiver, new IntentFilter("LOGOUT_BY_PUSH_ACTION_FOR_INTENT"));
        }
    }

    @DebugLog
    private void unregisterLogoutBroadcastReceivers() {
        if (logoutBroadcastReceiver != null) {
            // The field is not cleared afterwards, so registerLogoutBroadcastReceivers will not
            // register this receiver again.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutBroadcastReceiver);
        }
    }

    public void showOrHideUpdateProfileWarning(int position) {
        // The warning appears only on page 1 while the "isAvatar" preference is false; for
        // example, position 1 without an avatar shows it, and position 2 always dismisses it.
        if( position == 1 && !PreferencesHelper.readBoolean(MyApplication.getContext(), "isAvatar", false)) {
            warning_photo.show();
        }else {

            warning_photo.dismiss();
        }
    }

    @DebugLog
    private boolean handleLastIntent() {
        boolean newIntentIsForPrivateCall = false;
        // An intent without extras is only logged and yields false.
        if (lastIntent != null && lastIntent.getExtras() != null) {
            newIntentIsForPrivateCall = lastIntent.hasExtra("PRIVATE_CALL_KEY");
            QBManager.getInstance().setPrivateCall(newIntentIsForPrivateCall);

            if (newIntentIsForPrivateCall) {
                // The page is captured before the jump so QBManager receives the tab the user was
                // on.
                final int prevTab = getCurrentItem();
                Crashlytics.log(Log.DEBUG, "CALLFRIEND", "--->" + "Me toca private");
                INSTANCE.setCurrentItem(2, false);

                // Called from onStart or onNewIntent, which run on the UI thread, so runOnUiThread
                // executes this block at once, before the flag is cleared at the end of the outer
                // method.
                INSTANCE.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            boolean newIntentIsForPrivateCall = INSTANCE.lastIntent.hasExtra("PRIVATE_CALL_KEY");

                            if (newIntentIsForPrivateCall) {
                                // The presence of sender_qb_id decides the direction: the opponent
                                // asked, so this side starts the call using the sender_* extras;
                                // otherwise this user asked and waits, using the receiver_*
                                // extras.
                                boolean privateCallRequestedByOpponent = INSTANCE.lastIntent.hasExtra("sender_qb_id");


                                LollipopUserItem privateCallOpponent = new LollipopUserItem();
                                if (privateCallRequestedByOpponent) {
                                    //Si es una llamada quiero llamar a OPONENTE que pidió llamada privada
                                    privateCallOpponent.userMongoID = INSTANCE.lastIntent.getStringExtra("sender_id");
                                    privateCallOpponent.qbID = INSTANCE.lastIntent.getStringExtra("sender_qb_id");
                                    privateCallOpponent.name = INSTANCE.lastIntent.getStringExtra("sender_name");
                                    privateCallOpponent.avatarURL = INSTANCE.lastIntent.getStringExtra("sender_avatar_url");
                                    privateCallOpponent.country = INSTANCE.lastIntent.getStringExtra("sender_country");


                                    // The runnable from moveToPrivateCall is handed to QBManager,
                                    // which decides when the roulette UI switches to the
                                    // connecting state.
                                    QBManager.getInstance().startPrivateCall(privateCallOpponent, prevTab, moveToPrivateCall(privateCallOpponent));
                                } else {
                                    //Si es una llamada PIDO a OPONENTE que me de llamada privada
                                    privateCallOpponent.userMongoID = INSTANCE.lastIntent.getStringExtra("receiver_id");
                                    privateCallOpponent.qbID = INSTANCE.lastIntent.getStringExtra("receiver_qb_id");
                                    privateCallOpponent.name = INSTANCE.lastIntent.getStringExtra("receiver_name");
                                    privateCallOpponent.avatarURL = INSTANCE.lastIntent.getStringExtra("receiver_avatar_url");
                                    privateCallOpponent.country = INSTANCE.lastIntent.getStringExtra("receiver_country");


                                    QBManager.getInstance().waitForPrivateCallResponse(privateCallOpponent, prevTab, moveToPrivateCall(privateCallOpponent));
                                }
                            }

                            // The private-call flag is cleared after either path, and cleared
                            // again after the runnable by the outer method.
                            QBManager.getInstance().setPrivateCall(false);
                        } catch (Exception e) {
                        }
                    }
                });
            }

            QBManager.getInstance().setPrivateCall(false);
        } else {
            Crashlytics.log(Log.WARN, "DEEPLINK", "--->" + "handleLastIntent NO lastIntent");
        }
        return newIntentIsForPrivateCall;
    }

    /**
     * Builds a runnable that moves the roulette page back to its spinning fragment and shows the
     * connecting-call UI for the given opponent.
     */
    private Runnable moveToPrivateCall(final LollipopUserItem privateCallOpponent) {
        return new Runnable() {
            @Override
            public void run() {
                //PARA VOLVER A LA RULETA
                INSTANCE.getRouletteExternalFragment();
                RouletteExternalFragment.moveToSpinningLollipopFragment(false);
                INSTANCE.getRouletteExternalFragment().getSpinningLollipopFragment().showConnectingCallUI(privateCallOpponent);
            }
        };
    }

    @Override
    @DebugLog
    protected void onStop() {

        // Once stopped, the activity counts as neither callable nor in the foreground, and
        // private-call broadcasts are no longer received.
        super.onStop();

        Crashlytics.log(Log.DEBUG, "APPODEAL", "--->" + "onStop LoggedInActivity");

        MyApplication.setCallableActivityVisible(false, getClass().getSimpleName());
        activityInForeground = false;

        unregisterPrivateCallsBroadcastReceivers();
    }

    @DebugLog
    public void callBannedMessage(final long time, final boolean isPermanent) {
        INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getRouletteExternalFragment().getSpinningLollipopFragment() != null) {
                    getRouletteExternalFragment().getSpinningLollipopFragment().showBannedMessage(time, isPermanent);
                }
            }
        });
    }

    @Override
    protected void onRestart() {
        // Reports the return to the last screen to analytics on every restart.
        super.onRestart();

        ((MyApplication) getApplication()).reportReturnToLastScreenToAnalytics();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The strategy sees the result before super, which forwards it to the support fragments.
        LoggedInActivityStrategy.onActivityResult(this, requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves true only for SPEAKER_PHONE and false for any other device; the argument must not be
     * null, because equals is called on it.
     */
    public void saveCurrentAudioOutputPreference(AppRTCAudioManager.AudioDevice audioDeviceParam) {
        Crashlytics.log(Log.DEBUG, "FUCK", "--->" + "AUDIO " + "saveCurrentAudioOutputPreference->" + audioDeviceParam);

        boolean speakerIsDesired = audioDeviceParam.equals(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);

        Crashlytics.log(Log.DEBUG, "AUDIO_CAMBIO", "--->" + "AUDIO " + "saveCurrentAudioOutputPreference->" + audioDeviceParam);
        Crashlytics.log(Log.DEBUG, "FUCK", "--->" + "AUDIO " + "SAVING Keys.PREF_IS_CALL_AUDIO_VIA_LOUDSPEAKER->" + speakerIsDesired);
        Crashlytics.log(Log.DEBUG, "AUDIO_CAMBIO", "--->" + "AUDIO " + "SAVING Keys.PREF_IS_CALL_AUDIO_VIA_LOUDSPEAKER->" + speakerIsDesired);

        PreferencesHelper.writeBoolean(LoggedInActivity.this,"PREF_IS_CALL_AUDIO_VIA_LOUDSPEAKER", speakerIsDesired);
    }

    @Override
    @DebugLog
    protected void onNewIntent(Intent newIntentParam) {
        // Both lastIntent and the activity intent are replaced, so onResume's getIntent() also
        // sees the new extras.
        super.onNewIntent(newIntentParam);
        lastIntent = newIntentParam;
        setIntent(newIntentParam);
        handleLastIntent();
    }

    /**
     * Lite flavours have no mosaic page, so their roulette page sits at index 1 instead of 2; the
     * method returns null until the adapter exists.
     */
    public RouletteExternalFragment getRouletteExternalFragment() {
        // the lite flavors have no mosaic page: their roulette is page 1
        return mainThreeTabsAdapter != null ? (RouletteExternalFragment) getItem(MyApplication.getFlavor().isLite() ? 1 : 2) : null;
    }

    public MosaicFragment getMosaicFragment() {
        return mainThreeTabsAdapter != null ? (MosaicFragment) getItem(1) : null;
    }

    @Override
    public void onBackPressed() {

        try {
            if (INSTANCE.getCurrentItem() == 2) {//ROULETTE TAB
                if (!getRouletteExternalFragment().isOnACall()) {
                    setCurrentItem(1);
                }
            } else {

                // The dialog is only built while the activity is not finishing, because a dialog
                // cannot be attached to a window that is closing.
                if (!isFinishing()) {
                    new AlertDialog.Builder(LoggedInActivity.this).setTitle(getResources().getString(R.string.confirm_exit)).setMessage(getResources().getString(R.string.salirMensaje)).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Crashlytics.log(Log.ERROR, "FUCK", "--->" + "onBackPressed onClick destroy");
                            // Tearing down the RTC client and logging out of chat happen on a new
                            // thread, and System.exit is called right after that thread starts,
                            // without waiting for it.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        QBRTCClient.getInstance(LoggedInActivity.this).destroy();
                                        QBChatService.getInstance().logout();
                                    } catch (SmackException.NotConnectedException e) {
                                        Crashlytics.log(Log.ERROR, "FUCK", "--->" + "SmackException.NotConnectedException");
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                            System.exit(1);
                        }
                    }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.log(Log.ERROR, "FUCK", "--->" + "LoggedInActivity onBackPressed Exception:" + ex.toString());
        }
    }


    @DebugLog
    @Override
    protected void onDestroy() {
        // Releases the billing processor initialised in onCreate and removes the logout receiver
        // that onStop leaves registered.
        super.onDestroy();
        Crashlytics.log(Log.DEBUG, "FUCK", "--->" + this.getClass().getSimpleName() + "onDestroy");
        BillingManager.getInstance().releaseBillingProcessor();
        unregisterLogoutBroadcastReceivers();
    }

    @DebugLog
    @Override
    protected void onPause() {

        // The foreground flag and the QBManager pause are handled before super.onPause.
        activityInForeground = false;
        QBManager.getInstance().onPauseDelegated();
        Crashlytics.log(Log.INFO, "FUCK", "--->" + "LoggedInActivity.onPause");
        Crashlytics.log(Log.DEBUG, "APPODEAL", "--->" + "onPause LoggedInActivity");


        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Any exception from the reflective status-bar call returns early, so on that focus change
        // the foreground flag, the QBManager pause/resume and super.onWindowFocusChanged are all
        // skipped.
        try {
            Object service = getSystemService("notification");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method collapse = statusbarManager.getMethod("collapse");
            collapse.setAccessible(true);
            collapse.invoke(service);
        } catch (Exception e) {
            Crashlytics.log(Log.INFO, "FUCK", "--->" + "LoggedInActivity.onWindowFocusChanged ignorado por NotificationBar");
            return;
        }

        // Focus loss pauses QBManager and focus gain resumes it, in addition to the onPause and
        // onResume calls.
        activityInForeground = hasFocus;

        if (!hasFocus) {
            QBManager.getInstance().onPauseDelegated();
        } else {

            QBManager.getInstance().onResumeDelegated();
        }

        super.onWindowFocusChanged(hasFocus);

        Crashlytics.log(Log.INFO, "FUCK", "--->" + "LoggedInActivity.onWindowFocusChanged");
    }

    @DebugLog
    @Override
    protected void onResume() {

        // On every resume, the activity marks itself foreground and callable, resumes QBManager,
        // acts on notification extras and rechecks server status.
        super.onResume();
        Crashlytics.log(Log.DEBUG, "FUCK", "--->" + "onResume LoggedInActivity");
        Crashlytics.log(Log.DEBUG, "APPODEAL", "--->" + "onResume LoggedInActivity");

        activityInForeground = true;
        privateCallsBroadcastReceiverActive = true;

        MyApplication.setCallableActivityVisible(true, getClass().getSimpleName());
        QBManager.getInstance().onResumeDelegated();

        // This check if the activity is called from a notification
        // and goes directly to the chat screen
        Crashlytics.log(Log.DEBUG, "FUCK", "--->" + this.getClass().getSimpleName() + " onResume getIntent()");
        // These extras include any set through onNewIntent, because that method calls setIntent.
        Bundle mExtras = getIntent().getExtras();

        if (mExtras != null) {
            Crashlytics.log(Log.DEBUG, "USERDATA", " EXTRAS" + " --->" + mExtras.keySet());


            // If was send from a push notification, we get the sender data
            if (mExtras.containsKey("chat")) {//Despues de contestar un push de nuevo mensaje.
                Crashlytics.log(Log.DEBUG, "USERDATA", " EXTRAS" + " ---> " + "CONTIENE CHAT");

                Crashlytics.log(Log.DEBUG, "FUCK", "--->" + this.getClass().getSimpleName() + " onResume containsKey(chat) TRUE");

                // A "chat" value of 1 opens ChatActivity for the sender and a value of 2 shows the
                // chat tabs on page 0; any other value does nothing and leaves the intent in
                // place.
                final int chat = mExtras.getInt("chat");
                final String senderID = mExtras.getString("sender_id");
                final String senderAvatarURL = mExtras.getString("sender_avatar_url");
                final String senderName = mExtras.getString("sender_name");

                if (chat == 1) {//Despues de contestar un push de nuevo mensaje.

                    Crashlytics.log(Log.DEBUG, "USERDATA", " EXTRAS" + " ---> " + "CHAT 1");
                    Intent mIntent = new Intent(this, ChatActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("name_contac", senderName);
                    mBundle.putString("id_contac", senderID);
                    mBundle.putString("contac_photo", senderAvatarURL);
                    mIntent.putExtras(mBundle);
                    this.startActivity(mIntent);
                    // The intent is replaced with an empty one so the next onResume does not open
                    // the chat again.
                    this.setIntent(new Intent());

                } else if (chat == 2) {//Despues de contestar un push de nuevo mensaje.

                    Crashlytics.log(Log.DEBUG, "USERDATA", " EXTRAS" + " ---> " + "CHAT 2");
                    // Selecting tab 0 through the tab layout also moves the pager, before the
                    // fragment switches to its chat tabs.
                    if (mainThreeTabsAdapter.getItem(0) != null) {
                        mainThreeTabLayout.getTabAt(0).select();
                        ((FriendsAndChatFragment) mainThreeTabsAdapter.getItem(0)).moveToChatTabs();
                    }
                    this.setIntent(new Intent());
                }

            } else if (mExtras.containsKey("inactive_days") || mExtras.containsKey("campaign")) {//Despues de contestar un push de usuario/campaña inactivo.

                Crashlytics.log(Log.DEBUG, "USERDATA", " EXTRAS" + " ---> " + "DIAS INACTIVO Y CAMPAÑA");

                // A true "campaign" extra logs CAMPAIGN_PUSH; otherwise the event name is built
                // from "inactive_days", for example 7 gives "INACTIVE_USER_REMINDER days_7", and a
                // missing value gives days_0. The intent is not cleared here, so every later
                // resume with the same intent logs the event again.
                try {
                    String eventName;

                    if (mExtras.getBoolean("campaign", false)) {
                        Crashlytics.log(Log.DEBUG, "FUCK", "--->" + this.getClass().getSimpleName() + " onResume containsKey(campaign) TRUE");
                        eventName = "CAMPAIGN_PUSH";
                    } else {
                        Crashlytics.log(Log.DEBUG, "FUCK", "--->" + this.getClass().getSimpleName() + " onResume containsKey(inactive_days) TRUE");
                        eventName = "INACTIVE_USER_REMINDER " + "days_" + mExtras.getInt("inactive_days");
                    }


                    AppEventsLogger logger = AppEventsLogger.newLogger(this);

                    // Log it.
                    logger.logEvent(eventName);
                } catch (Exception e) {

                    Crashlytics.log(Log.DEBUG, "FUCK", "--->" + this.getClass().getSimpleName() + " onResume AppEventsLogger ERROR" + e.toString());

                    e.printStackTrace();
                }

            }
        }

        // The server status is checked on every resume, not just once per launch.
        checkLollipopServerStatus();

    }

    @DebugLog
    private void checkLollipopServerStatus() {
        InsecureJsonObjectRequest checkLollipopServerStatusRequest;
        checkLollipopServerStatusRequest = new InsecureJsonObjectRequest(Request.Method.GET, "https://m.app-service.example/settings/status/android/system/", null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        if (response == null) {
                            Crashlytics.log(Log.ERROR, "FUCK", "--->" + "La respuesta de comprobación de mantenimeinto está nula");
                        } else if (response.optBoolean("success")) {
                            Crashlytics.log(Log.DEBUG, "FUCK", "--->" + "respuesta de la comprobación de mantenimiento: " + response.optString("message"));

                            if(response.optString("statusSystem").equalsIgnoreCase("on")){
                                //Do nothing
                            }else{
                                Functions.mostrarDialogoMantenimiento(LoggedInActivity.this);
                            }
                        } else {
                            Crashlytics.log(Log.ERROR, "FUCK", "--->" + "Ocurrió un error en la comprobación de mantenimiento: " + response.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Crashlytics.log(Log.ERROR, "FUCK", "--->" + "Ocurrió un error en la comprobación de mantenimiento (LoggedInActivity onErrorResponse): " + VolleyErrorHelper.getMessage(error));
                    }
                });
        // Solicitud de estado del servidor
        LollipopSingleton.getInstance(getApplicationContext()).addToRequestQueue(checkLollipopServerStatusRequest);
    }

    // When a user gets logged out on normal case
    @DebugLog
    public void logOutOfLollipopNormalCase() {
        // Resets the swipe state, returns the roulette page to its spinning fragment, clears the
        // application session, then starts the intent built by the strategy with the stored
        // country and finishes.
        Crashlytics.log(Log.DEBUG, "FUCK", "--->" + "logOutOfLollipopNormalCase()");

        QBManager.getInstance().resetSwipe();
        getRouletteExternalFragment().moveToSpinningLollipopFragment();
        MyApplication.logout();
        startActivity(LoggedInActivityStrategy.logOut(this, userCountryString));
        finish();
    }

    // If session was closed because it was open on other device it deletes data and returns to login screen
    @DebugLog
    public void logOutOfLollipopByPush() {
        // Used when the session was closed from another device: it resets state, shows page 0,
        // clears the session and opens DuplicateSessionClosedActivity in a fresh task.
        Crashlytics.log(Log.DEBUG, "FUCK", "--->" + "logOutOfLollipopByPush()");

        QBManager.getInstance().resetSwipe();
        if (getMainThreeViewPager() != null) {
            getMainThreeViewPager().setCurrentItem(0, false);
        }
        MyApplication.logout();
        Crashlytics.log(Log.DEBUG, "FUCK", "--->" + "LOGOUT " + "new Intent(LoggedInActivity.this, DuplicateSessionClosedActivity.class)");
        Intent intent = new Intent(this, DuplicateSessionClosedActivity.class);

        // The country is passed through a static field on LoginActivity rather than an intent
        // extra.
        LoginActivity.paisUsuario = userCountryString;

        // Clear the whole stack
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // NEW_TASK together with CLEAR_TASK removes every activity from the task before the new
        // screen starts.
        startActivity(intent);
        finish();
    }

    public boolean isCurrentOpponentIsMyFriend() {
        return currentOpponentIsMyFriend;
    }

    @DebugLog
    public void setNewIntentWithoutOnPause(Intent newIntentParam) {
        Crashlytics.log(Log.DEBUG, "CALL-PRIVATE", "--->" + "setNewIntentWithoutOnPause");
        onNewIntent(newIntentParam);
    }


    @Override
    public void onUseHeadSet(boolean use) {

        // Requires audioManager, which initAudioManager creates during onCreate.
        audioManager.setManageHeadsetByDefault(use);
    }

    @DebugLog
    public void showNoCreditDialog(String TAG){
        // The TAG string is passed to BuyMoreDialog.newInstance and the dialog is shown on the
        // support fragment manager.
        BuyMoreDialog dialog = BuyMoreDialog.newInstance(TAG);
        dialog.show(getSupportFragmentManager());
    }

    /**
     * Callback for call lifecycle events; the notify helpers below call every registered listener
     * in list order.
     */
    public interface CurrentCallStateCallback {

        void onCallStarted();

        void onCallStopped();

        void onOpponentsListUpdated(ArrayList<QBUser> newUsers);
    }

    private void notifyCallStateListenersCallStarted() {
        for (CurrentCallStateCallback callback : currentCallStateCallbackList) {
            callback.onCallStarted();
        }
    }

    private void notifyCallStateListenersCallStopped() {
        for (CurrentCallStateCallback callback : currentCallStateCallbackList) {
            callback.onCallStopped();
        }
    }

    private void notifyCallStateListenersNeedUpdateOpponentsList(ArrayList<QBUser> newUsers) {
        for (CurrentCallStateCallback callback : currentCallStateCallbackList) {
            callback.onOpponentsListUpdated(newUsers);
        }
    }

    private void setupViewPager(final LollipopMainViewPager viewPager) {
        // Pager and tab setup is delegated entirely to LoggedInActivityStrategy.
        LoggedInActivityStrategy.setupViewPager(this, viewPager, mainThreeTabLayout);
    }

    @DebugLog
    public void refreshUnreadMessage() {

        // The count is read on the calling thread, and only the UI update is posted to the main
        // thread.
        final int cant_messages = ChatManager.getInstance().getUnreadChat();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Off the chat tab (0), a positive count, for example 3, puts "3" on the outer
                // badge and the inner one, while zero hides the outer badge and clears the inner.
                // On tab 0 the fragment shows the count itself and the outer badge is hidden.
                if (mainThreeTabLayout.getSelectedTabPosition() != 0) {
                    if (cant_messages > 0) {

                        if (mainThreeTabsAdapter.getItem(0) != null) {
                            ((FriendsAndChatFragment) mainThreeTabsAdapter.getItem(0)).setInnerTxtUnreadMessages(cant_messages);
                        }

                        outerTxtUnreadMessages.setText(Integer.toString(cant_messages));
                        outerTxtUnreadMessages.setVisibility(View.VISIBLE);
                    } else {
                        if (mainThreeTabsAdapter.getItem(0) != null) {
                            ((FriendsAndChatFragment) mainThreeTabsAdapter.getItem(0)).setInnerTxtUnreadMessages(0);
                        }

                        outerTxtUnreadMessages.setVisibility(View.INVISIBLE);
                    }
                } else {
                    ((FriendsAndChatFragment) mainThreeTabsAdapter.getItem(0)).showUnreadMessagesOnChatFragment();
                    outerTxtUnreadMessages.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public Fragment getItem(int position){
        // Requires the adapter to be non-null; callers such as getRouletteExternalFragment check
        // that first.
        return mainThreeTabsAdapter.getItem(position);
    }

    public int getCurrentItem(){
        // Returns page 0 while the pager has not been looked up yet.
        return mainThreeViewPager == null ? 0 : mainThreeViewPager.getCurrentItem();
    }

    @DebugLog
    public void setCurrentItem(int pageNumParam){
        // Uses the pager's default smooth scroll.
        mainThreeViewPager.setCurrentItem(pageNumParam);
    }

    @DebugLog
    public void setCurrentItem(int pageNumParam, boolean withScroll){
        // The boolean chooses smooth scrolling; handleLastIntent passes false to jump straight to
        // a page.
        mainThreeViewPager.setCurrentItem(pageNumParam,withScroll);
    }

    /**
     * PRIVATE_CALL_KEY shows a new incoming-call dialog built from the sender extras, replacing
     * any earlier one; CALL_END forwards the sender_id to QBManager.
     */
    class PrivateCallsBroadcastReceiver extends BroadcastReceiver {

        @DebugLog
        @Override
        public void onReceive(Context context, Intent intent) {
            Crashlytics.log(Log.DEBUG, "FUCK", "--->" + this.getClass().getSimpleName() + " BROADCAST onReceive");
            if (intent.getAction().equals("PRIVATE_CALL_KEY")) {
                Crashlytics.log(Log.DEBUG, "FUCK", "--->" + this.getClass().getSimpleName() + " BROADCAST RECEIVED");
                try {
                    // Any earlier dialog is dismissed and dropped, so at most one incoming-call
                    // dialog exists at a time.
                    if (isIncomingCallDialogShowing()) {
                        Crashlytics.log(Log.DEBUG, "FUCK", "--->" + "LoggedInActivity isIncomingCallDialogShowing->dismissAllowingStateLoss");
                        incomingCallDialog.dismissAllowingStateLoss();
                    }

                    if (incomingCallDialog == null) {
                        Crashlytics.log(Log.DEBUG, "FUCK", "--->" + "nulo");
                    } else {
                        Crashlytics.log(Log.DEBUG, "FUCK", "--->" + "nulo no");

                        incomingCallDialog.dismissAllowingStateLoss();
                        incomingCallDialog = null;
                    }

                    incomingCallDialog = new IncomingCallDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("sender_name", intent.getStringExtra("sender_name"));
                    args.putString("sender_avatar_url", intent.getStringExtra("sender_avatar_url"));
                    args.putString("sender_id", intent.getStringExtra("sender_id"));
                    args.putString("sender_qb_id", intent.getStringExtra("sender_qb_id"));
                    args.putString("sender_country", intent.getStringExtra("sender_country"));


                    // The dialog cannot be closed by back or an outside touch, so the user must
                    // answer it.
                    incomingCallDialog.setCancelable(false);
                    incomingCallDialog.setArguments(args);
                    // Uses the framework fragment manager; an IllegalStateException, such as
                    // showing after the state was saved, is caught and logged.
                    incomingCallDialog.show(getFragmentManager(), "InternalcallDialog");
                } catch (IllegalStateException ise) {
                    Crashlytics.log(Log.ERROR, "FUCK", "--->" + this.getClass().getSimpleName() + " onReceive InternalcallDialog IllegalStateException:" + ise);
                    ise.printStackTrace();
                }
            } else if (intent.getAction().equals("CALL_END")) {
                Crashlytics.log(Log.DEBUG, "FUCK", "--->" + this.getClass().getSimpleName() + " BROADCAST PRIVATE_CALL_END_KEY");
                // The receiver's class name is passed along as the reason string.
                QBManager.getInstance().handlePrivateCallEndSignal(intent.getStringExtra("sender_id"), this.getClass().getSimpleName() + " BROADCAST PRIVATE_CALL_END_KEY");
            }
        }
    }

    /**
     * A normal logout goes straight to logOutOfLollipopNormalCase; a logout by push first
     * unregisters this receiver.
     */
    class LogoutBroadcastReceiver extends BroadcastReceiver {

        @DebugLog
        @Override
        public void onReceive(Context context, Intent intent) {
            Crashlytics.log(Log.DEBUG, "FUCK", "--->" + this.getClass().getSimpleName() + " BROADCAST onReceive");

            if (intent.getAction().equals("LOGOUT_NORMAL_ACTION_FOR_INTENT")) {
                Crashlytics.log(Log.DEBUG, "FUCK", "--->" + this.getClass().getSimpleName() + " BROADCAST LOGOUT_NORMAL_ACTION_FOR_INTENT");
                logOutOfLollipopNormalCase();
            } else if (intent.getAction().equals("LOGOUT_BY_PUSH_ACTION_FOR_INTENT")) {
                Crashlytics.log(Log.DEBUG, "FUCK", "--->" + this.getClass().getSimpleName() + " BROADCAST LOGOUT_BY_PUSH_ACTION_FOR_INTENT");
                // Unregistering first means no further logout broadcast reaches this activity
                // while it finishes.
                unregisterLogoutBroadcastReceivers();
                logOutOfLollipopByPush();
            }
        }
    }

    /**
     * Declares a single callback for switching a dynamic toggle, taking the option and whether to
     * inject the toggle.
     */
    public interface OnChangeDynamicToggle {

        public void enableDynamicToggle(boolean option, boolean injectToggle);
    }
}
