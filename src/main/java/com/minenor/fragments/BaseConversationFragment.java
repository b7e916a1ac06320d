/*
 * Runs the screen for one live video call. onCreateView builds a full-screen remote surface and a
 * small local one, finds the call controls, and registers this fragment with QBManager for
 * video-track events. onViewCreated then fills the opponent's name, location, VIP crown and round
 * avatar from the fragment arguments, and attaches the click handlers. Incoming tracks reach
 * fillVideoView through the QBRTCClientVideoTracksCallbacks methods until release() unregisters
 * the fragment and frees both surfaces. Runnables queued with addCallback run again on every
 * onStart. The banInProgress flag, shared by the ban buttons and setBanInProgressFlags, allows
 * only one ban at a time.
 */
package com.minenor.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.LoggedInActivity;
import com.minenor.dialogs.BlockOrReportUserDialog;
import com.minenor.dialogs.BuyMoreDialog;
import com.minenor.dialogs.RoulleteChatDialogFragment;
import com.minenor.dialogs.UserBigAvatarDialog;
import com.minenor.managers.CreditsManager;
import com.minenor.managers.QBManager;
import com.minenor.managers.RouletteManager;
import com.minenor.managers.UserManager;
import com.minenor.qb.ConversationFragmentCallbackListener;
import com.minenor.tasks.AddFriendTask;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBMediaStreamManager;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.quickblox.videochat.webrtc.view.QBRTCSurfaceView;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

import hugo.weaving.DebugLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

/**
 * QBManager delivers video tracks here between initVideoTrackListener and release. The
 * CurrentCallStateCallback methods from LoggedInActivity have empty bodies in this class.
 */
public class BaseConversationFragment extends Fragment implements
        LoggedInActivity.CurrentCallStateCallback, QBRTCClientVideoTracksCallbacks, Serializable {

    private static final String TAG_VIDEO_TRACK = "VideoTrackReceive";
    private static final int RECYCLE_VIEW_PADDING = 2;
    private static final String TAG = "ConversationFragment";
    protected boolean isStarted;

    protected Chronometer timerChronometer;

    /**
     * Holds the fragment most recently passed through onCreate. No code in this class clears it
     * again.
     */
    @Deprecated
    public static BaseConversationFragment INSTANCE = null;
    private ImageView opponentAvatarCircleImageView;
    private View view;
    private ToggleButton loudspeakerToggleButton;
    private ToggleButton switchCameraButton;
    private ToggleButton blockOrReportUserButton;
    private ToggleButton banUserButtonNaked;
    private ToggleButton banUserButtonKid;
    private TextView emailOpponentForMod;
    private ToggleButton  chatToggleButton;
    private ToggleButton addFriendButton;
    private Button hangUpPrivateCallButton;

    private String currentOpponentMongoID;
    private TextView currentOpponentLocationTextView;
    private TextView currentOpponentNameTextView;
    private ImageView isVipCrownOpponent;
    private boolean banInProgress = false;
    private String currentOpponentName;

    private RoulleteChatDialogFragment mRouletteChatDialogFragment;

    /**
     * Set to true on every camera-switch click. Nothing in this class sets it back to false.
     */
    public static boolean switchCam=false;

    private QBRTCSurfaceView remoteFullScreenVideoView;
    private QBRTCSurfaceView localVideoView;
    /**
     * Created lazily by getVideoTrackMap, so it stays null until that getter is first called.
     */
    private Map<Integer, QBRTCVideoTrack> videoTrackMap;
    private QBRTCVideoTrack localVideoTrack;
    private boolean imSexy = false;
    /**
     * Starts true and is updated after each camera switch. fillVideoView reads it so that only the
     * local view is mirrored, and only for the front camera.
     */
    private boolean isCurrentCameraFront = true;
    private ConversationFragmentCallbackListener conversationFragmentCallbackListener;
    /**
     * Its type is FragmentLifeCycleHandler, which drops messages once the fragment is no longer
     * added.
     */
    protected FragmentLifeCycleHandler mainHandler;
    private String lastSessionID = "NO_VALUE";
    private int startReason;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseConversationFragment.INSTANCE = this;
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews must run before initVideoTrackListener. That way the surface views already
        // exist when QBManager starts delivering tracks; fillVideoView ignores a null view.
        view = inflater.inflate(R.layout.fragment_conversation, container, false);
        initViews(view);
        initVideoTrackListener();
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passing null makes the method fall back to getArguments(). It runs after onCreateView,
        // so the text views it fills are already found.
        updateViewsGivenBundle(null);
        initButtonsListener();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each runnable runs on a new thread that is joined at once. The callbacks therefore run
        // one after another, and onStart blocks the main thread until each one ends. An exception
        // thrown inside a runnable stays on its own thread; this catch only sees failures from
        // start or join.
        for (Runnable callback:callbacks){
            try {
                Thread t=new Thread(callback);
                t.start();
                t.join();

            } catch (Exception e){
                Crashlytics.log(Log.DEBUG, TAG, "--->BaseConversationFragment.onCreateView " + e);
            }
        }
    }

    /**
     * The list is never cleared, so every queued runnable runs again on each onStart.
     */
    private List<Runnable> callbacks=new ArrayList<>();
    public void addCallback(Runnable callback) {
        callbacks.add(callback);
    }

    /***
     * Actualiza los textview con los datos que vienen en Bundle bundleParam.
     * Si es nulo, toma los params del fragmento
     * @param bundleParam
     */
    @DebugLog
    private void updateViewsGivenBundle(Bundle bundleParam) {
        try {
            // Merges the two sources. With no arguments, the parameter becomes the arguments. With
            // no parameter, the arguments are used. When both exist, the parameter is used and the
            // stored arguments stay unchanged.
            if (this.getArguments() == null && bundleParam != null) {
                this.setArguments(bundleParam);
            } else if (this.getArguments() != null && bundleParam == null) {
                bundleParam = this.getArguments();
            }
            // With neither source, QBManager is asked for the next pairing and execution goes on.
            // The first getString on the null bundle then throws a NullPointerException, which the
            // outer catch absorbs.
            if (bundleParam == null) {
                Crashlytics.log(Log.DEBUG, TAG, "null Bundle params");
                QBManager.getInstance().nextPairing("null Bundle params");
            }

            // The text views are non-null only after initViews has run.
            if (currentOpponentNameTextView != null) {
                currentOpponentName = bundleParam.getString("caller_name");
                currentOpponentMongoID = bundleParam.getString("_id");
                currentOpponentNameTextView.setText(currentOpponentName);
                String currentOpponentLocationString = bundleParam.getString("caller_location_string");
                currentOpponentLocationTextView.setText(currentOpponentLocationString);
                // A missing "vip" key counts as false, so the crown is hidden.
                if (bundleParam.getBoolean("vip",false)){
                    isVipCrownOpponent.setVisibility(View.VISIBLE);
                } else {
                    isVipCrownOpponent.setVisibility(View.GONE);
                }
                String avatarURL="";
                try {
                    // In a private call the avatar comes from QBManager's opponent. Otherwise it
                    // comes from "sender_avatar_url", which defaults to an empty string.
                    if (QBManager.getInstance().isCurrentOpponentPrivate()){
                        avatarURL=QBManager.getInstance().getOpponent().getAvatarURL();
                    } else {
                        avatarURL=bundleParam.getString("sender_avatar_url","");
                    }
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->GLIDE  WITH OPPONENT AVATAR:[" + avatarURL + "] ");
                    // Glide is bound to LoggedInActivity.INSTANCE rather than to this fragment. A
                    // load error or an empty URL shows default_avatar, and the image is cropped to
                    // a circle.
                    Glide.with(LoggedInActivity.INSTANCE)
                            .load(avatarURL)
                            .error(R.drawable.default_avatar)
                            .placeholder(R.drawable.default_avatar)
                            .bitmapTransform(new CropCircleTransformation(MyApplication.getContext()))
                            .into(opponentAvatarCircleImageView);

                } catch (Exception e){
                    Crashlytics.log(Log.ERROR, "FUCK", "--->GLIDE ERROR WITH OPPONENT AVATAR:[" + avatarURL + "] "+ bundleParam.toString() + e.getMessage());
                }


                // Both steps run again on every update, so each new opponent gets fresh button
                // visibility and a newly built chat dialog.
                showAddFriendOrHangUpButton();
                initChatDialog();
            }



        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    @DebugLog
    private void showAddFriendOrHangUpButton() {
        // A private call shows only the hang-up button. In any other call, chat is shown and the
        // add-friend button appears only when LoggedInActivity reports that the opponent is not a
        // friend. This cast requires the host to be a LoggedInActivity.
        if (QBManager.getInstance().isCurrentOpponentPrivate()){
            addFriendButton.setVisibility(View.GONE);
            chatToggleButton.setVisibility(View.GONE);
            hangUpPrivateCallButton.setVisibility(View.VISIBLE);
        } else {
            chatToggleButton.setVisibility(View.VISIBLE);
            hangUpPrivateCallButton.setVisibility(View.GONE);
            if (((LoggedInActivity) getActivity()).isCurrentOpponentIsMyFriend()) {
                addFriendButton.setVisibility(View.GONE);
            } else {
                addFriendButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @DebugLog
    protected void initViews(View view) {
        Crashlytics.log(Log.DEBUG, "CALL-ROULETTE", "--->" + this.getClass().getSimpleName() + " initViews");
        //Init Views and callbacks
        initQBRTCSurfaces(view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        loudspeakerToggleButton=view.findViewById(R.id.tuto_audio_button);
        chatToggleButton = view.findViewById(R.id.tuto_chat_button) ;
        addFriendButton=view.findViewById(R.id.tuto_friend_button);
        hangUpPrivateCallButton=view.findViewById(R.id.hang_up_private_call_button);
        switchCameraButton=view.findViewById(R.id.tuto_camera_button);
        blockOrReportUserButton=view.findViewById(R.id.block_or_report_user_in_conversation);
        banUserButtonNaked=view.findViewById(R.id.ban_user_in_conversation_0);
        banUserButtonKid=view.findViewById(R.id.ban_user_in_conversation_1);
        emailOpponentForMod=view.findViewById(R.id.email_opponent_for_mod);

        opponentAvatarCircleImageView=view.findViewById(R.id.opponent_avatar_circleimageview_in_conversation_fragment);
        // Each click reads the avatar URL and name from the fragment arguments again. The dialog
        // goes to the activity's platform FragmentManager, not the support one.
        opponentAvatarCircleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserBigAvatarDialog avatarDialog= new UserBigAvatarDialog();
                Bundle args = new Bundle();
                // avatar url
                args.putString("friend_foto", getArguments().getString("sender_avatar_url",""));
                // name contac
                args.putString("name_contac", getArguments().getString("caller_name"));
                avatarDialog.setArguments(args);
                avatarDialog.show(getActivity().getFragmentManager(), "InternalcallDialog");
            }
        });

        currentOpponentNameTextView = view.findViewById(R.id.opponent_name_textview_in_conversation_fragment);

        currentOpponentLocationTextView = view.findViewById(R.id.opponent_location_textview_in_conversation_fragment);
        isVipCrownOpponent=view.findViewById(R.id.crown);
        if (currentOpponentNameTextView == null) {
            Crashlytics.log(Log.ERROR, "CALL-ROULETTE", "--->currentOpponentLocationTextView NOT CREATED");
        } else {
            Crashlytics.log(Log.DEBUG, "CALL-ROULETTE", "--->currentOpponentLocationTextView CREATED OK");
        }
        // UserManager.amISexy() decides whether the two ban buttons and the emailOpponentForMod
        // view are shown. Their click handlers are attached either way.
        if (UserManager.amISexy()) {
            Crashlytics.log(Log.DEBUG, "FUCK", "--->SEXY BUTTON: SHOWING");
            banUserButtonNaked.setVisibility(View.VISIBLE);
            banUserButtonKid.setVisibility(View.VISIBLE);
            emailOpponentForMod.setVisibility(View.VISIBLE);
        } else {
            Crashlytics.log(Log.DEBUG, "FUCK", "--->SEXY BUTTON: HIDDEN");
            banUserButtonNaked.setVisibility(View.GONE);
            banUserButtonKid.setVisibility(View.GONE);
            emailOpponentForMod.setVisibility(View.GONE);
        }

    }

    @DebugLog
    private void initQBRTCSurfaces(View view){
        try {
            RelativeLayout remoteVideoViewContainer = view.findViewById(R.id
                    .remote_video_view_container);
            // The remote surface fills its whole container.
            remoteFullScreenVideoView = new QBRTCSurfaceView(getContext());
            RelativeLayout.LayoutParams remoteVideoViewParams = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams
                            .MATCH_PARENT);
            remoteVideoViewContainer.addView(remoteFullScreenVideoView, remoteVideoViewParams);


            RelativeLayout localVideoViewContainer = view.findViewById(R.id
                    .local_video_view_container);
            localVideoView = new QBRTCSurfaceView(getContext());

            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            // The local preview is 30% of the screen width, with height (w / 2) * 3 in integer
            // math. A 1080 px screen gives w = 324 and h = 486. A 720 px screen gives w = 216 and
            // h = 324. An odd w such as 325 loses one pixel, giving 162 * 3 = 486.
            int w = (int) (displaymetrics.widthPixels * 0.3);
            int h = (w / 2) * 3;


            RelativeLayout.LayoutParams localVideoViewParams =
                    new RelativeLayout.LayoutParams(w, h);
            // The margins are raw pixels, not density-scaled units.
            localVideoViewParams.setMargins(20, 20, 20, 20);
            localVideoViewContainer.addView(localVideoView, localVideoViewParams);
        } catch (Exception e) {
            // If surface setup fails, the call is abandoned by asking QBManager for the next
            // pairing.
            QBManager.getInstance().nextPairing("EGL/eglBaseContext exception");
            Crashlytics.log(Log.WARN, "EGL", "eglContext: " + e);
        } finally {
            //avoid overlaying local surface view above remote one.
            if (localVideoView != null) {
                // This sits in finally so the local surface stays above the remote one even when
                // setup fails partway.
                localVideoView.setZOrderMediaOverlay(true);
            }
        }
    }


    protected void initButtonsListener() {
        hangUpPrivateCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crashlytics.log(Log.DEBUG, "CALL-PRIVATE", "--->HANGUP PRIVATE CALL button click\u00ba");
                if (getActivity()!=null && BaseConversationFragment.this.isAdded()){
                    ((LoggedInActivity)getActivity()).setCurrentItem(QBManager.getInstance().getOpponent()!=null?QBManager.getInstance().getOpponent().getPrevTab():0, false);
                    QBManager.getInstance().endCall(RouletteManager.HANGUP_REASON.EXIT.toString());
                }
            }
        });

        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crashlytics.log(Log.DEBUG, "FUCK", "--->switchCameraButton onClick()");
                switchCam=true;
                try {
                    // Disabling the button stops switches from overlapping. The success and the
                    // failure runnable both re-enable it.
                    switchCameraButton.setEnabled(false);
                    QBManager.getInstance().switchCamera(new Runnable(){
                                                    @Override
                                                    public void run() {
                                                        // Stored too, for the mirror of later local tracks.
                                                        isCurrentCameraFront = QBManager.getInstance().isCurrentCameraFront();
                                                        updateVideoView(localVideoView, isCurrentCameraFront);
                                                        switchCameraButton.setEnabled(true);
                                                    }
                                                },new Runnable(){
                                                    @Override
                                                    public void run() {
                                                        switchCameraButton.setEnabled(true);
                                                    }
                                                }
                                                );
                } catch (Exception e){
                    Crashlytics.log(Log.ERROR, "SWITCH_CAMERA", "--->" + e.getMessage());
                }
            }
        });

        // Add Friend
        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @DebugLog
            public void onClick(View v) {
                Crashlytics.log(Log.DEBUG, "FUCK", "--->Add friend button click");
                addToFriends();
            }
        });

        // Block or report user
        blockOrReportUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity()!=null){
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->blockOrReportUserButton onClick");
                    try {
                        if (getActivity()!=null){
                            BlockOrReportUserDialog dialog = new BlockOrReportUserDialog();
                            dialog.show(getActivity().getSupportFragmentManager(), "ReportUserDialog" );
                        }
                    } catch (IllegalStateException e){
                        Crashlytics.log(Log.ERROR, "FUCK", "--->blockOrReportUserButton onClick IllegalStateException:" + e.getMessage());
                    }
                }
            }
        });

        // Audio
        loudspeakerToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crashlytics.log(Log.DEBUG, "FUCK", "--->loudspeakerToggleButton onClick");
                // The click only disables the button for a moment; its checked state flips through
                // ToggleButton's own handling. When called on the UI thread, runOnUiThread runs
                // the re-enable at once.
                loudspeakerToggleButton.setEnabled(false);
                if (getActivity()!=null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loudspeakerToggleButton!=null){
                                loudspeakerToggleButton.setEnabled(true);
                            }
                        }
                    });
                }
            }
        });

        // Open chat
        chatToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChatWindow();
            }
        });

        //Ban naked
        banUserButtonNaked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends reason "0" for the Naked button; the Kid button below sends "1".
                banUserGivenMongoID(currentOpponentMongoID, "0", currentOpponentName);
                Crashlytics.log(Log.DEBUG, "BAN", "Mongo_id:" + currentOpponentMongoID);
            }
        });

        //Ban kid
        banUserButtonKid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                banUserGivenMongoID(currentOpponentMongoID, "1", currentOpponentName);
                Crashlytics.log(Log.DEBUG, "BAN", "Mongo_id:" + currentOpponentMongoID);
            }
        });
    }
    /**
     * The button is disabled at the start. Only the AddFriendTask completion enables it again, so
     * an existing friend, a failed credit check or a failed consume leaves it disabled.
     */
    private void addToFriends(){
        addFriendButton.setEnabled(false);
        if (!UserManager.getInstance().isFriend(currentOpponentMongoID)) {
            // Spends an "add_friends" credit. The friend request is sent only from onConsume,
            // after the credit has been taken.
            CreditsManager.getInstance().checkAndConsume("add_friends",
                    new CreditsManager.CreditListener() {
                        @Override
                        public void onCheckSuccess(String consumedAction) {
                        }

                        @Override
                        public void onCheckFailed() {
                            // With too few credits, the user gets a purchase dialog priced at
                            // COST_ADD_FRIEND.
                            BuyMoreDialog dialog = BuyMoreDialog.newInstance("BuyMoreForAdddFriendsDialog", BuyMoreDialog.COST_ADD_FRIEND.toString());
                            dialog.show(getFragmentManager(), "BuyMoreForAdddFriendsDialog");
                        }

                        @Override
                        public void onConsume(int remaining_credits) {
                            new AddFriendTask(currentOpponentMongoID, getActivity(), new Runnable() {
                                @Override
                                public void run() {
                                    if (addFriendButton!=null){
                                        addFriendButton.setEnabled(true);
                                    }
                                }
                            }).execute();
                        }

                        @Override
                        public void consumeFail() {

                        }
                    }
            );
        }
    }
    /**
     * Shows the chat only when the activity is attached and in the foreground, the dialog has been
     * built, and it is not already showing. Every other case falls through to the warning log.
     */
    public void showChatWindow() {
        if (getActivity()!=null){
            LoggedInActivity activity=(LoggedInActivity)getActivity();
            if (LoggedInActivity.isActivityInForeground() && mRouletteChatDialogFragment!=null && (mRouletteChatDialogFragment.getDialog()==null || !mRouletteChatDialogFragment.getDialog().isShowing())) {
                try {
                    // Show dialog (fragment view) w/ chat
                    mRouletteChatDialogFragment.show(getActivity().getFragmentManager(), "Chat");
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->JOIN showChatWindow OK");
                    return;
                } catch (Exception e){
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->JOIN showChatWindow Exception: " + e);
                    e.printStackTrace();
                    return;
                }
            }
        }
        Crashlytics.log(Log.WARN, "FUCK", "--->JOIN WARN: showChatWindow WTF dialogChat nulo o ya mostrado");
    }
    //
    // Interfaz CurrentCallStateCallback methods implementation
    //


    @DebugLog
    @Override
    public void onCallStarted() {

    }

    @DebugLog
    @Override
    public void onCallStopped() {

    }


    @Override
    public void onOpponentsListUpdated(ArrayList<QBUser> newUsers) {

    }

    /***
     * Add message to chat
     */
    public void addMessageToChatLayout(String idRemitente, String msg){
        // Needs initChatDialog to have run first; until the opponent views are filled, the dialog
        // field is null.
        mRouletteChatDialogFragment.writeRouletteChatMessage(idRemitente, msg);
    }

    public RoulleteChatDialogFragment getmRouletteChatDialogFragment() {
        return mRouletteChatDialogFragment;
    }

    //
    //  VIDEO TRACK IMPLEMENTATION
    //

    @DebugLog
    @Override
    public void onLocalVideoTrackReceive(QBRTCSession qbrtcSession, QBRTCVideoTrack videoTrack) {
        // Passes false for remoteRenderer, so the local view is mirrored exactly when the front
        // camera is active.
        fillVideoView(localVideoView, videoTrack, false);
    }

    @Override
    public void onRemoteVideoTrackReceive(QBRTCSession session, QBRTCVideoTrack videoTrack,
                                          Integer userID) {
        fillVideoView(remoteFullScreenVideoView, videoTrack, true);
    }


    private void fillVideoView(QBRTCSurfaceView videoView, QBRTCVideoTrack videoTrack,
                               boolean remoteRenderer) {
        // A renderer is attached only if the track has none yet, so receiving the same track again
        // does not add a second renderer.
        if (videoView!=null && videoTrack!=null && videoTrack.getRenderer()==null){
            videoTrack.addRenderer(new VideoRenderer(videoView));
        }
        if (videoView!=null){
            // The mirror flag is !remoteRenderer && isCurrentCameraFront. The remote view gives
            // false. The local view gives true on the front camera and false on the back camera.
            updateVideoView(videoView, !remoteRenderer && isCurrentCameraFront);
        }
        // Re-applied after every track so the small local surface stays drawn over the full-screen
        // remote one.
        if  (localVideoView!=null){
            localVideoView.setZOrderMediaOverlay(true);
        }
    }

    private void updateVideoView(SurfaceViewRenderer surfaceViewRenderer, boolean mirror) {
        // Defaults to SCALE_ASPECT_FILL, which fills the view and crops instead of letterboxing.
        updateVideoView(surfaceViewRenderer, mirror, RendererCommon.ScalingType.SCALE_ASPECT_FILL);
    }

    private void updateVideoView(SurfaceViewRenderer surfaceViewRenderer, boolean mirror,
                                 RendererCommon.ScalingType scalingType) {
        if (surfaceViewRenderer!=null){
            surfaceViewRenderer.setScalingType(scalingType);
            surfaceViewRenderer.setMirror(mirror);
            // A layout pass is requested so the new scaling and mirroring take effect.
            surfaceViewRenderer.requestLayout();
        }
    }

    /**
     * Unregisters from QBManager first, then releases each surface. A field is nulled only if its
     * release() succeeded. After that, fillVideoView and updateVideoView do nothing for the nulled
     * views.
     */
    public void release() {
        if (QBManager.getInstance()!=null){
            QBManager.getInstance().removeVideoTrackCallbacksListener(this);
        }
        if  (localVideoView!=null){
            try {
                localVideoView.release();
                localVideoView = null;
            } catch (Exception e){
                Crashlytics.log(Log.ERROR, TAG_VIDEO_TRACK, "Release localVideoView" + e.toString());
            }
        }
        if  (remoteFullScreenVideoView!=null){
            try {
                remoteFullScreenVideoView.release();
                remoteFullScreenVideoView = null;
            } catch (Exception e){
                Crashlytics.log(Log.ERROR, TAG_VIDEO_TRACK, "Release remoteVideoView" + e.toString());
            }

        }
    }

    @DebugLog
    private void banUserGivenMongoID(String opponentMongoIDParam, String reason, String opponentNameParam){
        // The in-progress check applies only while an activity is attached. With no activity the
        // task is started regardless, and the flags are left unchanged.
        if (getActivity()!=null && isBanInProgress()){
            Toast.makeText(getActivity(), "Hay otro baneo en proceso!",Toast.LENGTH_SHORT).show();
        } else {
            // The task gets this fragment and the logged-in user's id from
            // LoggedInActivity.INSTANCE. The in-progress flags are set only after execute() has
            // been called.
            BanUserTask task = new BanUserTask(this, opponentMongoIDParam, LoggedInActivity.INSTANCE.getLoggedUserMongoID(), reason);
            task.execute();
            if (getActivity()!=null) {
                setBanInProgressFlags(true);
                Toast.makeText(getActivity(), "Baneando a " + opponentNameParam, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void setBanInProgressFlags(boolean isBanInProgressParam) {
        Crashlytics.log(Log.DEBUG, "FUCK", "--->BAN setBanInProgressFlags:" + isBanInProgressParam);
        // Both ban buttons stay disabled while a ban is in progress, and become enabled again when
        // the flag is cleared through this method.
        banUserButtonKid.setEnabled(!isBanInProgressParam);
        banUserButtonNaked.setEnabled(!isBanInProgressParam);
        setBanInProgress(isBanInProgressParam);
    }

    @DebugLog
    private void initChatDialog() {
        if (mRouletteChatDialogFragment != null) {
            if (mRouletteChatDialogFragment!=null && mRouletteChatDialogFragment.getDialog()!=null && mRouletteChatDialogFragment.getDialog().isShowing()) {
                mRouletteChatDialogFragment.dismissAllowingStateLoss();
            }
            Crashlytics.log(Log.DEBUG, "FUCK", "--->CHAT DIALOG DESTROYING");
            mRouletteChatDialogFragment = null;
        }
        Crashlytics.log(Log.DEBUG, "FUCK", "--->CHAT DIALOG CREATING");
        // Create rouletteChatDialog
        mRouletteChatDialogFragment =new RoulleteChatDialogFragment(LoggedInActivity.INSTANCE.getCurrentOpponentName(), LoggedInActivity.INSTANCE.getCurrentOpponentAvatarURL());
    }

    @DebugLog
    private void switchCamera() {
        // Works directly on the session's media stream manager. It does nothing when there is no
        // current session or no stream manager.
        if (QBManager.getInstance().getCurrentSession()!=null) {
            QBMediaStreamManager mediaStreamManager = ((QBRTCSession) QBManager.getInstance().getCurrentSession()).getMediaStreamManager();
            if (mediaStreamManager!=null) {
                switchCameraButton.setEnabled(false);
                mediaStreamManager.switchCameraInput(new CameraVideoCapturer.CameraSwitchHandler() {
                                                         @Override
                                                         public void onCameraSwitchDone(boolean isFrontCamera) {
                                                             Log.d("CALL-ROULETTE", "--->camera switched, bool = " + isFrontCamera);
                                                             // Stores the camera side reported by the switch
                                                             // handler, then re-mirrors the local view to match.
                                                             isCurrentCameraFront = isFrontCamera;
                                                             updateVideoView(localVideoView,  isCurrentCameraFront);
                                                             switchCameraButton.setEnabled(true);
                                                         }

                                                         @Override
                                                         public void onCameraSwitchError(String errorDescription) {
                                                             Log.e("CALL-ROULETTE", "--->camera switch error " + errorDescription);
                                                             switchCameraButton.setEnabled(true);
                                                         }
                                                     }
                );
            }
        }
    }



    @DebugLog
    public void initVideoTrackListener() {
        // This registration is undone in release(). Until then the fragment keeps receiving track
        // callbacks.
        if (QBManager.getInstance()!=null){
            QBManager.getInstance().addVideoTrackCallbacksListener(this);
        }
    }

    @DebugLog
    private Map<Integer, QBRTCVideoTrack> getVideoTrackMap() {
        // The map is built on first access and then reused.
        if (videoTrackMap == null) {
            videoTrackMap = new HashMap<>();
        }
        return videoTrackMap;
    }


    public ToggleButton getLoudspeakerToggleButton() {
        return loudspeakerToggleButton;
    }

    /**
     * Built with the no-argument Handler constructor, so it is tied to the Looper of the thread
     * that creates it.
     */
    class FragmentLifeCycleHandler extends Handler {

        public FragmentLifeCycleHandler() {
        }

        @DebugLog
        @Override
        public void dispatchMessage(Message msg) {
            // A message is handled only while the fragment is added and has an activity. Otherwise
            // it is dropped and only logged.
            if (BaseConversationFragment.this.isAdded() && BaseConversationFragment.this.getActivity() != null) {
                super.dispatchMessage(msg);
            } else {
                Log.d("CALL-ROULETTE", "--->Fragment under destroying");
            }
        }
    }

    public boolean isBanInProgress() {
        return banInProgress;
    }

    /**
     * Changes only the flag. setBanInProgressFlags also updates the ban buttons.
     */
    public void setBanInProgress(boolean banStatus) {
        banInProgress = banStatus;
    }

}
