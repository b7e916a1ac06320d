/*
 * Shows a ringing screen for an incoming private call, playing the default ringtone or vibrating
 * according to the ringer mode, and starting the animation through IncomingCallActivityStrategy.
 * The call ends in one of four ways: the green button forwards the caller extras to
 * LoggedInActivity, the red button sends a reject push, a 19-second timer shows a missed-call
 * toast, or a local "CALL_END" broadcast arrives whose sender_id matches the caller. Each of these
 * sets callHandled, so onStop sends a reject push only when the screen is left by some other
 * route. A launch from the recent-apps history shows the tutorial instead of ringing.
 */
package com.minenor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.strategies.activities.IncomingCallActivityStrategy;
import com.minenor.util.CircleAnimation;
import com.minenor.util.Functions;
import com.minenor.util.LollipopTextView;
import com.minenor.util.PreferencesHelper;

import hugo.weaving.DebugLog;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class IncomingCallActivity extends AppCompatActivity {

    /**
     * Listens for local "CALL_END" broadcasts; it is created and registered at the end of the
     * ringing branch of onCreate, and onDestroy unregisters it.
     */
    private BroadcastReceiver privateCallsBroadcastReceiver;

    /**
     * Starts as "" because handleEndCallBroadcast calls equals on it. onCreate can still set it to
     * null when the intent has no "sender_id".
     */
    private String callerUserMongoID = "";
    private String callerUserQBID;
    private String callerUserAvatarURL;
    private String callerUserName;
    private String callerUserCountry;
    private ImageView backgroundImageView;
    private ImageView callerUserAvatarImageView;
    /**
     * Read from the starting intent and passed unchanged to LoggedInActivity when the call is
     * answered.
     */
    private boolean isAppSessionNeeded = false;
    // Flag necesario para no enviar push de rechazo al cerrar si la llamada ya fue atendida
    private boolean callHandled = false;
    /**
     * Set in startRingtone; the null checks in stopAnimationAndRingtone cover launches where
     * startRingtone never ran, such as the history launch.
     */
    Vibrator vibrator;
    MediaPlayer mRingtone;
    Uri ringtoneUri;

    public ImageView getCircle_line_progress() {
        return circle_line_progress;
    }

    public void setCircle_line_progress(ImageView circle_line_progress) {
        this.circle_line_progress = circle_line_progress;
    }

    /**
     * Assigned only through its public setter and read only through its getter, so whatever code
     * calls the setter is responsible for filling it.
     */
    private ImageView circle_line_progress;

    public ImageView getCircle_line_progress2() {
        return circle_line_progress2;
    }

    public void setCircle_line_progress2(ImageView circle_line_progress2) {
        this.circle_line_progress2 = circle_line_progress2;
    }

    private ImageView circle_line_progress2;


    public void setRippleBackground1(CircleAnimation rippleBackground1) {
        this.rippleBackground1 = rippleBackground1;
    }

    public void setRippleBackground2(CircleAnimation rippleBackground2) {
        this.rippleBackground2 = rippleBackground2;
    }

    /**
     * Like the progress views, these are filled and read only through the public accessors, never
     * directly by this class.
     */
    private CircleAnimation rippleBackground1;
    private CircleAnimation rippleBackground2;

    public CircleAnimation getRippleBackground1() {
        return rippleBackground1;
    }

    public CircleAnimation getRippleBackground2() {
        return rippleBackground2;
    }

    public ImageView getCallerUserAvatarImageView() {
        return callerUserAvatarImageView;
    }

    public void setCallerUserAvatarImageView(ImageView callerUserAvatarImageView) {
        this.callerUserAvatarImageView = callerUserAvatarImageView;
    }

    @DebugLog
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int flag = getIntent().getFlags();

        // A history launch replays the old intent with its caller extras, so the code shows the
        // tutorial and finishes instead of ringing again for that stale call.
        if ((flag & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // Si se lanza desde el historial se muestra el tutorial en lugar de la llamada
            showAppTutorial();
        } else {
            // Screen capture is allowed or blocked from a stored boolean preference, which
            // defaults to false.
            Functions.canScreenCapture(this, PreferencesHelper.readBoolean(this, "sexy", false));
            // RING PRIVATE CALL , START RINGING AND WAIT
            setContentView(R.layout.activity_incoming_call);

            callerUserMongoID = getIntent().getStringExtra("sender_id");
            callerUserQBID = getIntent().getStringExtra("sender_qb_id");
            callerUserAvatarURL = getIntent().getStringExtra("sender_avatar_url");
            callerUserName = getIntent().getStringExtra("sender_name");
            callerUserCountry = getIntent().getStringExtra("sender_country");
            isAppSessionNeeded = getIntent().getBooleanExtra("PRIVATE_CALL_SESSION_NEEDED_FLAG", false);

            Crashlytics.log(Log.DEBUG, "FUCK", "--->PRIVATE IncomingCallActivity isAppSessionNeeded->:" + isAppSessionNeeded);

            backgroundImageView = (ImageView) findViewById(R.id.background_imageview_incoming_call_activity);
            backgroundImageView.setScaleType(ImageView.ScaleType.FIT_XY);

            callerUserAvatarImageView = (ImageView) findViewById(R.id.user_avatar_incoming_call_activity);
            callerUserAvatarImageView.setScaleType(ImageView.ScaleType.FIT_XY);

            // The default circle avatar shows while the image loads and if loading fails;
            // CropCircleTransformation crops the loaded bitmap to a circle.
            Glide.with(IncomingCallActivity.this).load(callerUserAvatarURL)
                    .placeholder(R.drawable.circle_default_avatar)
                    .error(R.drawable.circle_default_avatar)
                    .bitmapTransform(new CropCircleTransformation(IncomingCallActivity.this))
                    .into(callerUserAvatarImageView);

            LollipopTextView callerUsernameTextView = (LollipopTextView) findViewById(R.id.user_name_incoming_call_activity);
            callerUsernameTextView.setText(callerUserName);

            ImageView greenButton = (ImageView) findViewById(R.id.pick_up_call);

            greenButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Set before finish() so that the onStop that follows does not also send a
                    // reject push for an answered call.
                    callHandled = true;
                    stopAnimationAndRingtone();
                    Intent openLoggedInActivityIntent = new Intent(IncomingCallActivity.this, LoggedInActivity.class);
                    openLoggedInActivityIntent.putExtra("sender_name", callerUserName);
                    openLoggedInActivityIntent.putExtra("sender_avatar_url", callerUserAvatarURL);
                    openLoggedInActivityIntent.putExtra("sender_id", callerUserMongoID);
                    openLoggedInActivityIntent.putExtra("sender_qb_id", callerUserQBID);
                    openLoggedInActivityIntent.putExtra("sender_country", callerUserCountry);
                    openLoggedInActivityIntent.putExtra("PRIVATE_CALL_KEY", true);
                    openLoggedInActivityIntent.putExtra("PRIVATE_CALL_SESSION_NEEDED_FLAG", isAppSessionNeeded);
                    // If LoggedInActivity is already in the task, CLEAR_TOP removes the activities
                    // above it and SINGLE_TOP hands it this intent through onNewIntent instead of
                    // creating a new instance.
                    openLoggedInActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    Bundle bundle = openLoggedInActivityIntent.getExtras();
                    bundle.isEmpty();
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->PRIVATE Answering (GREEN BUTTON)->:" + bundle);
                    startActivity(openLoggedInActivityIntent);
                    finish();
                }
            });

            ImageView rejectCallButton = (ImageView) findViewById(R.id.reject_call_button_in_activity);
            rejectCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Crashlytics.log(Log.DEBUG, "CALL-PRIVATE", "--->IncomingCallActivity rejectCallButton onClick");
                    callHandled = true;
                    // The reject push goes out before finish(). callHandled, set just above, keeps
                    // onStop from sending a second one.
                    Functions.sendRejectCallPushGivenCallerQBID(callerUserQBID, IncomingCallActivity.this);
                    stopAnimationAndRingtone();
                    finish();
                }
            });

            IncomingCallActivityStrategy.initLayoutItem(this);

            IncomingCallActivityStrategy.startAnimation(this);

            // INICIO DE RINGTONE
            startRingtone();

            // HANDLER PARA CERRAR SI NO SE CONTESTA EN 19 SEGUNDOS
            Handler privateCallAutoCloseHandler = new Handler();
            // Sets callHandled even when the activity is already finishing. When the screen is
            // still open, it shows the missed-call toast and closes, and the following onStop
            // sends no reject push.
            Runnable r = new Runnable() {
                public void run() {
                    callHandled = true;
                    if (!IncomingCallActivity.this.isFinishing()) {
                        Crashlytics.log(Log.DEBUG, "FUCK", "--->PRIVATE ANSWER TIMEOUT FIRING");
                        Toast.makeText(IncomingCallActivity.this, getString(R.string.missed_call), Toast.LENGTH_SHORT).show();
                        IncomingCallActivity.this.finish();
                    } else {
                        Crashlytics.log(Log.DEBUG, "FUCK", "--->PRIVATE ANSWER TIMEOUT NOT NEEDED (Activity)");
                    }
                }
            };
            // 1000 * 19 = 19000 ms after onCreate, on the handler of the thread that created it.
            privateCallAutoCloseHandler.postDelayed(r, 1000 * 19);
            Crashlytics.log(Log.DEBUG, "FUCK", "--->PRIVATE REGISTERING ANSWER TIMEOUT HANDLER (ACTIVITY)");

            privateCallsBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Crashlytics.log(Log.DEBUG, "CALL", "--->IncomingCallActivity BROADCAST onReceive");
                    String action = intent.getAction();
                    // The IntentFilter already admits only "CALL_END". This check keeps the
                    // receiver from acting on any other action.
                    if (action.equals("CALL_END")) {
                        Crashlytics.log(Log.DEBUG, "FUCK", "--->IncomingCallActivity BROADCAST PRIVATE_CALL_END_KEY");
                        handleEndCallBroadcast(intent);
                    }
                }
            };

            MyApplication.getInstance().reportNewScreenToAnalytics("Actividad de Llamada Privada entrante");

            // LocalBroadcastManager delivers only broadcasts sent inside this app process, so
            // other apps cannot end the call this way.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    privateCallsBroadcastReceiver,
                    new IntentFilter("CALL_END")
            );
        }
    }

    @DebugLog
    private void handleEndCallBroadcast(Intent intent) {
        String pushSenderMongoID = intent.getStringExtra("sender_id");
        // Only the ringing caller's end-call ends this screen. For example, if the stored caller
        // is "a1" and a broadcast arrives from "b2", the code logs a warning and the phone keeps
        // ringing.
        if (callerUserMongoID.equals(pushSenderMongoID)) {
            Crashlytics.log(Log.DEBUG, "CALL-PRIVATE", "--->IncomingCallActivity handleEndCallBroadcast->FINISH");
            Toast.makeText(this, getString(R.string.missed_call), Toast.LENGTH_SHORT).show();
            callHandled = true;
            stopAnimationAndRingtone();
            finish();
        } else {
            Crashlytics.log(Log.WARN, "CALL-PRIVATE", "--->IncomingCallActivity handleEndCallBroadcast->DIFFERENT ID");
        }
    }

    /**
     * Can run several times for one call, for example from a button, then onStop, then onDestroy.
     * The isPlaying and hasVibrator checks skip the stop and cancel calls when nothing is there to
     * stop.
     */
    private void stopAnimationAndRingtone() {
        IncomingCallActivityStrategy.stopAnimation(this);
        if (mRingtone != null && mRingtone.isPlaying()) {
            mRingtone.stop();
        }

        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.cancel();
        }
    }

    @DebugLog
    private void startRingtone() {
        AudioManager audio = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // MediaPlayer.create returns null if it cannot prepare the ringtone. In normal mode the
        // catch below absorbs the resulting exception from start, and the null checks elsewhere
        // skip the player.
        mRingtone = MediaPlayer.create(IncomingCallActivity.this, ringtoneUri);

        // Normal mode plays the ringtone, silent mode does nothing, and vibrate mode vibrates once
        // for 3000 ms rather than for the whole 19-second ringing window.
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                Crashlytics.log(Log.DEBUG, "FUCK", "--->RINGER_MODE_NORMAL");
                try {
                    mRingtone.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case AudioManager.RINGER_MODE_SILENT:
                Crashlytics.log(Log.DEBUG, "FUCK", "--->RINGER_MODE_SILENT");
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                Crashlytics.log(Log.DEBUG, "FUCK", "--->RINGER_MODE_VIBRATE");
                vibrator.vibrate(3000);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAnimationAndRingtone();
        if (mRingtone != null) {
            // The player is released and nulled after it stops, so any later
            // stopAnimationAndRingtone call skips it.
            mRingtone.release();
            mRingtone = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(privateCallsBroadcastReceiver);
    }


    /**
     * Back is ignored, so the user has to answer, reject or wait; leaving with Home still ends in
     * onStop.
     */
    @Override
    public void onBackPressed() {
        //Desactivado
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopAnimationAndRingtone();
        // Any exit without an answer, rejection, timeout or matching end broadcast, such as
        // pressing Home, counts as a rejection. finish() then makes sure the ringing screen never
        // comes back.
        if (!callHandled) {
            Functions.sendRejectCallPushGivenCallerQBID(callerUserQBID, this);
        }
        finish();
    }

    @DebugLog
    private void showAppTutorial() {
        Intent reloadAppTutorial = new Intent(IncomingCallActivity.this, TutorialAppIntro.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing TutorialAppIntro in the task is reused and
        // the activities above it are cleared.
        reloadAppTutorial.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        IncomingCallActivity.this.startActivity(reloadAppTutorial);
        IncomingCallActivity.this.finish();
    }

}
