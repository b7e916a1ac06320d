/*
 * Hosts the tutorial view and acts as the container for a live call. setFragmentCall swaps a
 * BaseConversationFragment into the activity's tutorial_or_conversation_fragment_container, and
 * clearFragmentCall removes it. isBaseConversationFragment records whether one is in place. Other
 * code reaches the public layouts and timerView after onCreateView has bound them. On creation it
 * briefly opens and releases the front camera, using getCameraInstance.
 * showTemporarilyBannedMessage drives a countdown into the status text. Failures while swapping in
 * a call are handed to QBManager.nextPairing.
 */
package com.minenor.fragments;

import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.LoggedInActivity;
import com.minenor.managers.QBManager;
import com.minenor.util.CountDownTimerView;

import hugo.weaving.DebugLog;

/**
 * Fragmento con el gif que muestra como se hacen swipes para cambiar de vídeo
 */
public class VideoHolderFragment extends Fragment {
    private static final String TAG = VideoHolderFragment.class.getSimpleName();


    public static int i=0;



    private TextView rouletteTipsOrStatusTextView = null;

    public LinearLayout audiolayout;
    public LinearLayout chatlayout;
    public LinearLayout switchcamera;
    public LinearLayout addfriendslayout;
    public LinearLayout swipetext;
    public LinearLayout reportlayout;

    /**
     * Set only after a replace commits successfully, and cleared in clearFragmentCall. It stops
     * setFragmentCall from building a second conversation fragment.
     */
    private boolean isBaseConversationFragment;

    /**
     * Public so callers outside this class can use the countdown. It is null until onCreateView
     * runs.
     */
    public CountDownTimerView timerView = null;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The hint is passed to super only when the activity's current item is 2. On any other
        // item the call stops after a log line.
        if (LoggedInActivity.INSTANCE.getCurrentItem() != 2) {
            Crashlytics.log(Log.DEBUG, "FUCK", "--->setUserVisibleHint ignored");
        }
 else {
                // None of these branches acts on the call. Each one only calls getInstance or
                // logs, so the outcome differs only in the log message.
                if (isVisibleToUser == true && LoggedInActivity.isActivityInForeground()) {
                   QBManager.getInstance();
                } else if (QBManager.getInstance().isCurrentOpponentPrivate()) {
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->FRAGMENT_SPINNING_LOLLIPOP setUserVisibleHint->do nothing");
                } else if (QBManager.getInstance().getOpponent() != null) {
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->FRAGMENT_SPINNING_LOLLIPOP setUserVisibleHint->endCall");

                } else {
                    Crashlytics.log(Log.DEBUG,"FUCK", "--->FRAGMENT_SPINNING_LOLLIPOP setUserVisibleHint->nothing");
                }

            super.setUserVisibleHint(isVisibleToUser);
        }
    }

    @DebugLog
    public void setFragmentCall(Bundle bundleParam, Runnable callback) {
        Crashlytics.log(Log.DEBUG, "CALL-ROULETTE","--->VideoHolderFragment setFragmentCall replacing main_relativelayout_tutorial_fragment");
        // Once a conversation fragment is in place, repeated calls are no-ops until
        // clearFragmentCall resets the flag.
        if (!isBaseConversationFragment) {
            try {
                final BaseConversationFragment newConversationFragment = new BaseConversationFragment();
                newConversationFragment.setArguments(bundleParam);
                // Callbacks are added in order: first the RTC client's prepareToProcessCalls, then
                // the caller's own callback.
                newConversationFragment.addCallback(new Runnable() {
                    @Override
                    public void run() {
                        QBManager.getInstance().getRTCClient().prepareToProcessCalls();
                    }
                });
                newConversationFragment.addCallback(callback);

                // Fragment transactions and commitNow must run on the main thread, so the swap is
                // posted through the activity.
                LoggedInActivity.INSTANCE.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                             // Releases and removes any previous conversation fragment before the
                             // new one replaces it.
                             clearFragmentCall();
                            LoggedInActivity.INSTANCE.getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.tutorial_or_conversation_fragment_container, newConversationFragment, "conversation_call_fragment")
                                    .commitNow();
                            // Set only after commitNow returns, so a failed commit leaves the flag
                            // false and a later call can try again.
                            isBaseConversationFragment = true;
                        } catch (IllegalStateException e) {
                            // Either failure, such as the activity's state already being saved or
                            // a missing activity, abandons this call by moving on to the next
                            // pairing.
                            QBManager.getInstance().nextPairing("Fallo haciendo el replace del BaseConversationFragment");
                        } catch (NullPointerException e) {
                            QBManager.getInstance().nextPairing("Fallo haciendo el replace del BaseConversationFragment");
                        }
                    }
                });
            } catch (Exception e) {
                // Covers failures in building the fragment or posting the runnable. As with a
                // failed commit, it falls back to the next pairing.
                Crashlytics.log(Log.DEBUG, TAG, "--->setFragmentCall: " + e);
                QBManager.getInstance().nextPairing("Fallo instanciando BaseConversationFragment");
            }
        }
    }

    public void clearFragmentCall() {
        try {
            // Looked up where setFragmentCall adds it: the activity's fragment manager.
            BaseConversationFragment oldConversationFragment = (BaseConversationFragment) LoggedInActivity.INSTANCE.getSupportFragmentManager().findFragmentById(R.id.tutorial_or_conversation_fragment_container);
            if (oldConversationFragment != null){
                oldConversationFragment.release();
            }
            // A null lookup, a failed cast or a failed transaction all end up in the empty catches
            // below, so this method never throws.
            LoggedInActivity.INSTANCE.getSupportFragmentManager().beginTransaction()
                    .remove(oldConversationFragment)
                    .commitNowAllowingStateLoss();
        } catch (NullPointerException e) {
        } catch (Exception e){}
        // Reset whether or not the removal succeeded.
        isBaseConversationFragment = false;
    }

    /**
     * The section number is stored only in the arguments bundle under "section_number".
     */
    public static VideoHolderFragment newInstance(int sectionNumber) {
        VideoHolderFragment fragment = new VideoHolderFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }



    public VideoHolderFragment(){}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the front camera and releases it straight away, stopping the preview and clearing
        // the preview callback first. With no front camera, null comes back and nothing is
        // released.
        Camera currentCamera = getCameraInstance();
        if (currentCamera != null ) {
            currentCamera.stopPreview();
            currentCamera.setPreviewCallback(null);
            currentCamera.release();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, as onCreateView requires. The fields below are null until
        // this runs.
        View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);


        reportlayout = rootView.findViewById(R.id.reportlayout);
        audiolayout = rootView.findViewById(R.id.audiolayout);
        chatlayout=rootView.findViewById(R.id.chatlayout);
        switchcamera=rootView.findViewById(R.id.switchcamera);
        addfriendslayout=rootView.findViewById(R.id.adfriendslayout);
        swipetext=rootView.findViewById(R.id.swipetext);
        timerView = rootView.findViewById(R.id.short_timer_view);
        rouletteTipsOrStatusTextView = rootView.findViewById(R.id.textview_debajo_chupeta);



        final ImageView gif = rootView.findViewById(R.id.imageTutorial);
        // The tutorial drawable is loaded with the application context, not this fragment's, and
        // cached on disk in every form Glide keeps.
        Glide.with(MyApplication.getContext()).load(R.drawable.img_tutorial)
          .diskCacheStrategy(DiskCacheStrategy.ALL)
          .into(gif);

        return rootView;
    }



    /**
     * The timer view stays hidden. Its formatted text feeds the status line on each tick instead.
     */
    public void showTemporarilyBannedMessage(long finalremainderTime) {
        Crashlytics.log(Log.DEBUG, "FUCK", "--->showTemporarilyBannedMessage: " + String.valueOf(finalremainderTime));
        timerView.setVisibility(View.GONE);
        timerView.setTime(finalremainderTime);
        timerView.startCountDown();
        timerView.setOnTimerListener(new CountDownTimerView.TimerListener(){

            @Override
            public void onTick(long millisUntilFinished) {
                // getString needs the fragment to be attached. Ticks arriving after detach are
                // skipped rather than crashing.
                if (isAdded()){
                    rouletteTipsOrStatusTextView.setText(String.format(getString(R.string.you_are_temporarily_banned), timerView.getText()));
                }
            }

            @Override
            public void onFinish() {
                // Hides the timer when the countdown ends. The last banned message stays in the
                // status text.
                if (timerView != null){
                    timerView.setVisibility(View.GONE);
                }

            }
        });
    }



    /**
     * Walks camera indices in order and opens the first front-facing one. For example, with two
     * cameras where index 0 faces back and 1 faces front, it opens camera 1.
     */
    public Camera getCameraInstance(){
        Camera cam = null;
        try {
            try {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                int cameraCount = Camera.getNumberOfCameras();
                for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
                    Camera.getCameraInfo( camIdx, cameraInfo );
                    if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                        cam = Camera.open( camIdx );
                        break;
                    }
                }
            } catch (Exception e) {
                // An exception while querying or opening a camera shows a non-cancelable alert,
                // but only while the fragment has an activity.
                if (getActivity() != null){
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.attention)
                            .setCancelable(false)
                            .setNeutralButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            // The alert's only button ends the whole process.
                                            System.exit(0);
                                        }
                                    })
                            .setMessage(R.string.camera_problem)
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            }
        } catch (Throwable e) {
            // failures while showing the dialog are ignored
        }
        // Null when there is no front camera or opening it failed. The caller must check before
        // use.
        return cam;
    }
}
