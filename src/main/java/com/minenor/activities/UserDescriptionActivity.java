/*
 * Shows one user's profile (photo, online state, VIP crown, name with age, distance and a
 * collapsible description) from values passed in the launching intent's extras. onCreate copies
 * those extras into fields and then calls refreshUi, which paints the views. refreshUi also
 * decides which action buttons appear by comparing the profile id with the logged-in id stored in
 * preferences. Taps on the edit, video call, add-friend and description views reach this class
 * through the view binding, and the ban toggles send a request on a background task and then
 * reload the photo. Between onStart and onStop a local broadcast receiver shows an incoming
 * private-call dialog, or dismisses it when the same caller ends the call.
 */
package com.minenor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.crashlytics.android.Crashlytics;
import com.minenor.Consts;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.dialogs.IncomingCallDialogFragment;
import com.minenor.managers.MosaicManager;
import com.minenor.managers.RequestManager;
import com.minenor.managers.UserManager;
import com.minenor.strategies.InteractionStrategy;
import com.minenor.util.Functions;
import com.minenor.util.PreferencesHelper;

import hugo.weaving.DebugLog;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;

/**
 * Keeps the profile values in fields so that refreshUi can paint the screen again after the edit
 * screen returns.
 */
public class UserDescriptionActivity extends FooterBannerActivity{

    /**
     * CONSTANTS
     */
    private final static int CHARACTER_MINIMUN_TO_SHOW_ON_COLLAPSE = 20;

    public static final String TAG = "MosaicDescriptionUserFragment";

    /**
     *  Activity Result
     */
    public static final int ON_CHANGE_IMAGE_RESULT = 50;

    /**
     * View variables
     */
    @BindView(R.id.infoUserTextView)
    TextView mInfoUserTextView;

    @BindView(R.id.collapseRelativeLayout)
    RelativeLayout mCollapseRelativeLayout;

    @BindView(R.id.profileOpponentImageView)
    ImageView mProfileOpponentImageView;

    @BindView(R.id.oppoUserName)
    TextView mOppoUserName;


    @BindView(R.id.opponDistanceTextView)
    TextView mOpponDistanceTextView;

    @BindView(R.id.chatWithUserImageView)
    ImageView mChatWithUserImageView;

    @BindView(R.id.mosaicVideoChatButton)
    ImageView mMosaicVideoChatButton;

    @BindView(R.id.mosaic_addFriendButton)
    ImageView mMosaicAddFriendButton;

    @BindView(R.id.stateUserImageView)
    ImageView mMosaicStateUser;

    @BindView(R.id.editUserImageView)
    ImageView mEditUserImageView;

    /**
     * Ban toggles: this one sends reason "0" and the next one sends "1" to banUserGivenMongoID.
     */
    @BindView(R.id.ban_user_in_conversation_0)
    ToggleButton banUserButtonNaked;
    @BindView(R.id.ban_user_in_conversation_1)
    ToggleButton banUserButtonKid;

    @BindView(R.id.crown)
    ImageView vipCrown;

    /**
     * True while the description view holds the truncated text; collapseLayout flips it on each
     * tap.
     */
    public boolean isCollapsed = true;
    private boolean userIsVip = false;
    private boolean userIsOnline = false;
    /**
     * -1 means no age is known. refreshUi appends the age to the name only when it is greater than
     * zero.
     */
    private int userEdad = -1;
    private String userDescripcion = null;
    private String userCercania = null;
    private String userHeight = null;
    private String userWeight = null;
    private String userName = null;
    private String userPhoto = null;
    private String userId = null;
    private String userFriendId = null;
    /**
     * Read from the extras. It hides the add-friend button in refreshUi and is passed on when
     * enabling the video call button or placing a call.
     */
    private boolean is_friend;

    /**
     *  Private Calling stuff
     */
        private BroadcastReceiver privateCallsBroadcastReceiver; //Contains only Private calls broadcasts: Outgoing call or Incoming Call.
        /**
         * Kept in a field so that handleEndCallBroadcast can dismiss it when the same caller ends
         * the call.
         */
        private IncomingCallDialogFragment incomingCallDialog; //Incoming Call Dialog


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_mosaic_descripcion_user);
        ButterKnife.bind(this);


        // If current user preference is saved as Naked, we set the window to no screencapturable
        boolean amISexy = PreferencesHelper.readBoolean(this, "sexy", false);
        Functions.canScreenCapture(this, amISexy);


        // The extras must be present. The vip, age, online and is_friend values are unboxed from
        // Boolean or Integer, so a missing one throws a NullPointerException here.
        userId = (String) getIntent().getExtras().getSerializable("user_id");
        userName = (String) getIntent().getExtras().getSerializable("name");
        userPhoto = (String) getIntent().getExtras().getSerializable("photo");
        userCercania = (String) getIntent().getExtras().getSerializable(Consts.USER_CLOSENESS);
        userIsVip = (Boolean) getIntent().getExtras().getSerializable("vip");
        userDescripcion = (String) getIntent().getExtras().getSerializable("description");
        userHeight = (String) getIntent().getExtras().getSerializable("height");
        userWeight = (String) getIntent().getExtras().getSerializable("weight");
        userEdad = (Integer) getIntent().getExtras().getSerializable(Consts.USER_AGE);
        userIsOnline = (Boolean) getIntent().getExtras().getSerializable(Consts.USER_ONLINE);
        is_friend = (Boolean) getIntent().getExtras().getSerializable("is_friend");
        Crashlytics.log(Log.DEBUG,"IS_FRIEND"," USERDESCRIPTIONACTIVITY ---> "+is_friend);

        // The chat listener is built from the values read just above, so it must come after the
        // extras block.
        mChatWithUserImageView.setOnClickListener(
                InteractionStrategy.buildPrivateChatListener(this, userName, userId, userPhoto, userIsOnline));
        initToolbar();

        // refreshUi calls userId.equals and touches the bound views, so it must run after
        // ButterKnife.bind and after the extras are read.
        refreshUi();
    }

    /**
     * Opens ProfileActivity as a public profile for the logged-in user's stored "_id", not for the
     * shown user. The result returns through onActivityResult.
     */
    @OnClick(R.id.editUserImageView)
    void launchEditUser(){
        Intent intent = new Intent(this, ProfileActivity.class);

        String loggedUserMongoID = PreferencesHelper.readString(this, "_id", null);

        intent.putExtra("ID_USUARIO_LOGUEADO", loggedUserMongoID);//USER ID
        intent.putExtra("PROFILE_TYPE", "public");

        startActivityForResult(intent, ON_CHANGE_IMAGE_RESULT);

    }

    /**
     * Hands the current profile fields, the friend flag and the button view to the user action
     * manager, which decides how the call proceeds.
     */
    @OnClick(R.id.mosaicVideoChatButton)
    void launchVideoCall(){
        UserManager.getInstance().userActionManager.callFriend(userId, userName, userPhoto,
                userIsOnline, is_friend, getSupportFragmentManager(), this, mMosaicVideoChatButton);
    }

    /**
     * The Runnable re-enables the add-friend button when the manager runs it. The null check skips
     * this if the field is null at that moment.
     */
    @OnClick(R.id.mosaic_addFriendButton)
    void addToFriends(){
            Crashlytics.log(Log.DEBUG,"USERDATA","--->SE HIZO LA PETICION DE AMISTAD");
            UserManager.getInstance().userActionManager.addToFriends(userId, this, new Runnable() {
                @Override
                public void run() {
                    if(mMosaicAddFriendButton !=null) {
                        mMosaicAddFriendButton.setEnabled(true);
                    }
                }
            }, getSupportFragmentManager(), mMosaicAddFriendButton);
    }

    @OnClick(R.id.collapseRelativeLayout)
    void collapseLayout(){
        // isCollapsed starts true, matching the truncated text refreshUi sets. Each tap switches
        // between the full text and the collapsed text.
        if(isCollapsed) {
            setInfoOnNotCollapse();
            isCollapsed = false;
        }else{
            setInfoOnCollapse();
            isCollapsed = true;
        }
    }

    /**
     * Sends the ban with the logged-in user's "_id" (default "") as the reporter, the shown user's
     * id and a reason code. The network call and Glide's disk cache clearing both run in
     * doInBackground, off the main thread, while the toasts and the image reload run on the UI
     * thread.
     */
    private void banUserGivenMongoID(final String bannedAvatarID, final String reason){
        new AsyncTask<Object, Object, JSONObject>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Toast.makeText(UserDescriptionActivity.this, "Baneando la foto de "+userName, Toast.LENGTH_SHORT).show();
            }

            @Override
            protected JSONObject doInBackground(Object... params) {
                JSONObject banResponse = RequestManager.getInstance().banAvatarGivenMongoId(PreferencesHelper.readString(UserDescriptionActivity.this, "_id", ""), bannedAvatarID, reason) ;
                Glide.get(MyApplication.getContext()).clearDiskCache();
                return banResponse;
            }

            @Override
            protected void onPostExecute(JSONObject banResponse) {
                super.onPostExecute(banResponse);
                //TODO Refactor this giant if ...
                boolean success =    banResponse!=null
                        && banResponse.length()>0
                        && !banResponse.has("message")
                        && banResponse.has("userBanned")
                        ;

                if(success){
                    Toast.makeText(UserDescriptionActivity.this, "Baneada la foto de "+userName, Toast.LENGTH_SHORT).show();
                    // A photo URL that contains "facebook" is replaced with an empty string, so
                    // the reload below does not fetch that URL again.
                    if(userPhoto.contains("facebook")){
                        userPhoto = "";
                    }
                    // The signature is the current time as text, which changes each second. A
                    // reload therefore normally misses earlier cache entries and fetches again.
                    // The same applies in the failure branch and in refreshUi.
                    Glide.with(MyApplication.getContext())
                            .load(userPhoto)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .signature(new StringSignature(new Date().toString()))
                            .into(mProfileOpponentImageView);
                }else {
                    // Prefers the server's "message" text and falls back to a generic text with
                    // the user's name. Either way the photo is reloaded.
                    String errMessage = null;
                    if(banResponse!=null && (banResponse.optString("message", null)) !=null){
                        errMessage = banResponse.optString("message", null);
                    }
                    else {
                        errMessage = "No se pudo banear la foto de "+userName;
                    }
                    Toast.makeText(UserDescriptionActivity.this, errMessage+". Borramos cache.", Toast.LENGTH_SHORT).show();
                    Glide.with(MyApplication.getContext())
                            .load(userPhoto)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .signature(new StringSignature(new Date().toString()))
                            .into(mProfileOpponentImageView);
                }
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Tests resultCode, not requestCode, so any screen that returns 50 to this activity
        // triggers a repaint.
        if (resultCode == ON_CHANGE_IMAGE_RESULT) {
            refreshUi();
        }
    }

    public  void refreshUi(){
        //ONLY FOR ME
        String rutaAvatarOptimizado = UserManager.getLocalAvatar();
        File file = new File(rutaAvatarOptimizado);

        // Loads the local avatar file only when it exists and this profile is the logged-in user's
        // (userId equals the stored "_id"); otherwise it loads the userPhoto URL.
        Glide.with(MyApplication.getContext())
                .load(file.exists() && userId.equals(PreferencesHelper.readString(MyApplication.getContext(), "_id", ""))? file: userPhoto)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .signature(new StringSignature(new Date().toString()))
                .into(mProfileOpponentImageView);


        if (userIsOnline) {
            mMosaicStateUser.setImageResource(R.drawable.online);
        } else {
            mMosaicStateUser.setImageResource(R.drawable.offline);
        }

        if(userIsVip){
            vipCrown.setVisibility(View.VISIBLE);
        }else{
            vipCrown.setVisibility(View.GONE);
        }

        // For example, name "Ana" with age 25 shows "Ana, 25", while an age of 0 or -1 shows
        // "Ana".
        if(userEdad > 0){
            mOppoUserName.setText(userName  + ", "+ userEdad);
        }else{
            mOppoUserName.setText(userName);
        }

        mOpponDistanceTextView.setText(userCercania);

        // This sets the add-friend button visible for other users, but the check further down runs
        // later and has the last word on that button.
        verifyIsUserIsNotUserPhone();
        setInfoOnCollapse();

        // Sets the result returned to the launching screen; it is set again on every repaint.
        setResult(MosaicManager.ON_SEE_PROFILE_RESULT);


        String myUserId=PreferencesHelper.readString(MyApplication.getContext(), "user_id", "");

        // This compares with the stored "user_id" key, while verifyIsUserIsNotUserPhone compares
        // with "_id". The button shows only when the ids differ and the users are not friends.
        if (!userId.equals(myUserId)&&!is_friend) {
            mMosaicAddFriendButton.setVisibility(View.VISIBLE);
        }else{
            mMosaicAddFriendButton.setVisibility(View.GONE);
        }

    }

    @DebugLog
    private void setInfoOnNotCollapse() {

        StringBuilder buffer = new StringBuilder("");
        if (userDescripcion != null && !userDescripcion.isEmpty()) {
            buffer.append(userDescripcion + "\n");
        }
        if (userHeight != null && !userHeight.isEmpty()) {
            buffer.append(userHeight + "mts ");
        }
        if (userWeight != null && !userWeight.isEmpty()) {
            buffer.append(userWeight + "Kg");
        }
       buffer.append("\n");
        mInfoUserTextView.setText(buffer.toString());
    }

    /**
     * On the user's own profile (userId equals "_id") it shows only the edit button. On other
     * profiles it shows chat and add-friend, lets InteractionStrategy set the video call button
     * from is_friend, and shows the ban toggles only when UserManager.amISexy() is true. The ban
     * listeners are attached again on each repaint, replacing the earlier ones.
     */
    private void verifyIsUserIsNotUserPhone() {
        if (userId.equals(PreferencesHelper.readString(this, "_id", ""))) {
            mEditUserImageView.setVisibility(View.VISIBLE);
            mChatWithUserImageView.setVisibility(View.GONE);
            mMosaicAddFriendButton.setVisibility(View.GONE);
            mMosaicVideoChatButton.setVisibility(View.GONE);
            banUserButtonNaked.setVisibility(View.GONE);
            banUserButtonKid.setVisibility(View.GONE);
        }else{
            mEditUserImageView.setVisibility(View.GONE);
            mChatWithUserImageView.setVisibility(View.VISIBLE);
            mMosaicAddFriendButton.setVisibility(View.VISIBLE);
            InteractionStrategy.enableOrDisableVideoCallButton(mMosaicVideoChatButton, is_friend);
            if (UserManager.amISexy()) {
                banUserButtonNaked.setVisibility(View.VISIBLE);
                banUserButtonKid.setVisibility(View.VISIBLE);
                banUserButtonNaked.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        banUserGivenMongoID(userId, "0");
                    }
                });
                banUserButtonKid.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        banUserGivenMongoID(userId, "1");
                    }
                });
            } else {
                banUserButtonNaked.setVisibility(View.GONE);
                banUserButtonKid.setVisibility(View.GONE);
            }

        }
    }

    @DebugLog
    private void setInfoOnCollapse() {

        if (userDescripcion != null && userDescripcion.length() > CHARACTER_MINIMUN_TO_SHOW_ON_COLLAPSE) {
            mInfoUserTextView.setText(userDescripcion.substring(0, CHARACTER_MINIMUN_TO_SHOW_ON_COLLAPSE));

        } else if (userDescripcion != null && userDescripcion.length() <= CHARACTER_MINIMUN_TO_SHOW_ON_COLLAPSE) {
            mInfoUserTextView.setText(userDescripcion);

        } else {

            mInfoUserTextView.setText("");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MyApplication.setCallableActivityVisible(true, getClass().getSimpleName());

        registerPrivateCallsBroadcastReceivers();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyApplication.setCallableActivityVisible(false, getClass().getSimpleName());
        unregisterPrivateCallsBroadcastReceivers();
    }

    /**
     * setSupportActionBar is wrapped so that a failure is logged instead of ending onCreate. The
     * up arrow is enabled only if an action bar exists afterwards.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.mToolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));

        try{
            setSupportActionBar(toolbar);
        }catch(Throwable t){

            Crashlytics.log(Log.ERROR,"FUCK","--->ProfileActivity initToolbar MENUBUILDER ERROR");
        }

        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }else{
            Crashlytics.log(Log.ERROR,"FUCK","--->ProfileActivity initToolbar ACTIONBAR NULO WTF");
        }
    }

    @DebugLog
    private void registerPrivateCallsBroadcastReceivers() {
        if (privateCallsBroadcastReceiver == null) {
            privateCallsBroadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    Crashlytics.log(Log.DEBUG,"FUCK","--->ProfileActivity BROADCAST onReceive");

                    // PRIVATE_CALL_KEY builds a non-cancelable dialog from the caller's extras and
                    // shows it with the platform fragment manager. An IllegalStateException, for
                    // example when showing after the state is saved, is logged instead of
                    // crashing.
                    if (intent.getAction().equals("PRIVATE_CALL_KEY")) {
                        Crashlytics.log(Log.DEBUG,"FUCK","--->PRIVATE ProfileActivity PRIVATE_CALL_KEY BROADCAST RECEIVED");
                        //SHOW CALL
                        try{
                            incomingCallDialog = new IncomingCallDialogFragment();

                            Bundle args = new Bundle();
                            args.putString("sender_name", intent.getStringExtra("sender_name"));
                            args.putString("sender_avatar_url", intent.getStringExtra("sender_avatar_url"));
                            args.putString("sender_id", intent.getStringExtra("sender_id"));
                            args.putString("sender_qb_id", intent.getStringExtra("sender_qb_id"));
                            args.putString("sender_country", intent.getStringExtra("sender_country"));

                            incomingCallDialog.setCancelable(false);
                            incomingCallDialog.setArguments(args);
                            incomingCallDialog.show(getFragmentManager(), "InternalcallDialog");
                        }catch(IllegalStateException ise){
                            Crashlytics.log(Log.ERROR,"FUCK","--->ProfileActivity onReceive InternalcallDialog IllegalStateException:"+ise);
                            ise.printStackTrace();
                        }
                    }else if (intent.getAction().equals("CALL_END")){//PRIVATE MODE
                        Crashlytics.log(Log.DEBUG,"CALL","--->ProfileActivity BROADCAST PRIVATE_CALL_END_KEY");
                        handleEndCallBroadcast(intent);
                    }
                }
            };
        }

        LocalBroadcastManager.getInstance(this).registerReceiver((privateCallsBroadcastReceiver), new IntentFilter("PRIVATE_CALL_KEY"));
        LocalBroadcastManager.getInstance(this).registerReceiver((privateCallsBroadcastReceiver), new IntentFilter("CALL_END"));
    }


    @DebugLog
    private void unregisterPrivateCallsBroadcastReceivers() {
        if (privateCallsBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver((privateCallsBroadcastReceiver));
        }
    }

    /**
     * Dismisses only when the dialog is showing and its caller id equals the broadcast's
     * "sender_id", then shows the missed-call toast. dismissAllowingStateLoss lets this work even
     * after the activity state is saved.
     */
    private void handleEndCallBroadcast(Intent intentParam) {
        String pushSenderMongoID = intentParam.getStringExtra("sender_id");

        if(isIncomingCallDialogShowing()){
            if(incomingCallDialog.getCallerMongoID().equals(pushSenderMongoID)){
                Crashlytics.log(Log.DEBUG,"CALL-PRIVATE","--->handleEndCallBroadcast with CallDialog->DISMISS");
                incomingCallDialog.dismissAllowingStateLoss();
                Toast.makeText(this, getString(R.string.missed_call), Toast.LENGTH_SHORT).show();
            }else{
                Crashlytics.log(Log.WARN,"CALL-PRIVATE","--->handleEndCallBroadcast with CallDialog->DIFFERENT ID");
            }
        }
    }

    /**
     * True only when the fragment exists, its dialog has been created and that dialog is on
     * screen.
     */
    private boolean isIncomingCallDialogShowing() {
        return incomingCallDialog != null && incomingCallDialog.getDialog() != null && incomingCallDialog.getDialog().isShowing();
    }
}
