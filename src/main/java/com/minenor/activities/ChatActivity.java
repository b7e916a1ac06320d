/*
 * Shows a private text chat with one opponent and lets the user start a video call with them. The
 * opponent's id, name, avatar, country, online, VIP and friend flags are read from Intent extras
 * in onCreate. A sent message is first written to the local conversation and message tables. The
 * list is then reloaded from the database and SendMessageTask is started. A push for the current
 * opponent triggers the same reload, and the public static currentChatOpponentID, held only while
 * this screen is resumed, is what the push receiver compares against. The call button goes through
 * a coin check and then a POST to the direct-call endpoint; on success this screen finishes and
 * LoggedInActivity opens. Both broadcast receivers are registered in onStart and removed in
 * onStop.
 */
package com.minenor.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.adapters.ChatListAdapter;
import com.minenor.dialogs.BuyMoreDialog;
import com.minenor.dialogs.IncomingCallDialogFragment;
import com.minenor.dialogs.UserBigAvatarDialog;
import com.minenor.kotlin.base.data.User;
import com.minenor.managers.CreditsManager;
import com.minenor.managers.UserManager;
import com.minenor.repository.UserRepository;
import com.minenor.sql.model.Conversation;
import com.minenor.sql.model.Message;
import com.minenor.sql.table.ConversationTable;
import com.minenor.sql.table.MessageTable;
import com.minenor.strategies.fragments.MosaicFragmentStrategy;
import com.minenor.tasks.BlockUserTask;
import com.minenor.tasks.RequestUsersTasks;
import com.minenor.tasks.SendNotSendedMsgTask;
import com.minenor.util.Functions;
import com.minenor.util.LollipopSingleton;
import com.minenor.util.Notification;
import com.minenor.util.PreferencesHelper;
import com.minenor.util.TokenizedJsonObjectRequest;
import com.minenor.util.VolleyErrorHelper;
import com.minenor.util.awesomethings.DrawableAwesome;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.json.JSONObject;

/**
 * The CreditListener callbacks drive the call flow: the call button's click handler calls
 * onCheckSuccess or onCheckFailed itself. onFinishTask lets the friends request started in onStart
 * refresh is_friend.
 */
public class ChatActivity extends FooterBannerActivity implements CreditsManager.CreditListener, RequestUsersTasks.onFinishTask {

    private Toolbar mToolbar;
    private EditText newMessageField;

    /**
     * This is the same list instance handed to ChatListAdapter. It is cleared and refilled in
     * place, never replaced, so the adapter keeps seeing the current data.
     */
    public ArrayList<Message> chatMessagesList;
    public ChatListAdapter listAdapter;
    private BroadcastReceiver privateCallsBroadcastReceiver;
    private BroadcastReceiver privateMessagesBroadcastReceiver;
    /**
     * Equals chatOpponentMongoID only between onCreate or onResume and the next onPause or
     * onDestroy, and is null otherwise. A push arriving while the screen is paused, even if it is
     * still visible, therefore does not reload the list.
     */
    public static String currentChatOpponentID = null;
    private ImageView sendMessageButton, privateVideoCallButton;
    /**
     * Used only to mark this conversation's messages as read. addMessageToUI and
     * updateSelectedContactMessagesUI create their own local ConversationTable instances.
     */
    ConversationTable conversationTable = new ConversationTable();

    public RecyclerView chatListView;
    public String loggedUserID;
    public String chatOpponentMongoID;
    private String chatOpponentName;
    private String chatOpponentAvatarURL;
    public String chatOpponentCountry;
    private ImageView vipCrown;
    /**
     * Starts from the "is_friend" extra, or false when it is missing, and may be overwritten in
     * onFinish. It decides whether the video call needs coins.
     */
    private boolean is_friend;
    /**
     * Defaults to true when the extra is missing. When it is false, the call button only shows a
     * toast.
     */
    private boolean opponentIsOnline;
    /**
     * Holds the last incoming-call dialog shown, so that a CALL_END broadcast from the same caller
     * can dismiss it.
     */
    private IncomingCallDialogFragment incomingCallDialog;
    private boolean opponentIsVip;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The soft keyboard stays closed when the chat opens; it appears only once the user taps
        // the message field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Functions.canScreenCapture(this, PreferencesHelper.readBoolean(this,"sexy", false));

        setContentView(R.layout.activity_chat);

        //check if a notification is on and clear it
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        notificationManagerCompat.cancel(Notification.PRIVATE_MESSAGE_NOTIFICATION_ID);

        Intent intent = getIntent();

        // Check if there's an opponent user ID set in the Intent. If there is, we will name the view with
        // the username and will set the avatar.
        ImageView opponentAvatarImageView = (ImageView) findViewById(R.id.opponent_avatar_imageview_in_private_chat);
        vipCrown = (ImageView) findViewById(R.id.crown);

        if (intent != null){
            chatOpponentName = intent.getStringExtra("name_contac");
            chatOpponentMongoID = intent.getStringExtra("id_contac");
            chatOpponentAvatarURL = intent.getStringExtra("contac_photo");
            chatOpponentCountry = intent.getStringExtra("location");
            opponentIsOnline = intent.getBooleanExtra("isUserOnline", true);
            // True only for the string extra "true". A missing extra, "TRUE" or an extra stored as
            // a boolean all give false, because getStringExtra returns null for a non-string
            // value.
            opponentIsVip = "true".equals(intent.getStringExtra("vip"));
            is_friend = intent.getBooleanExtra("is_friend",false);
            Crashlytics.log(Log.DEBUG,"CHAT_FRIEND_VIP","VIP:"+intent.hasExtra("vip")+" Value:"+intent.getStringExtra("vip"));
            // Set here as well as in onResume, so the message receiver registered in onStart
            // already matches this opponent.
            currentChatOpponentID = chatOpponentMongoID;
            // The presence of "isUserOnline" is passed as comeFromMosaic: with the extra, a tap on
            // the avatar just finishes this activity; without it, the tap opens the big avatar
            // dialog.
            setAvatarAction(intent.hasExtra("isUserOnline"), opponentAvatarImageView);

        }else{
            // With no Intent, every opponent field stays null, the conversation id becomes the
            // user id followed by "null", and the avatar tap opens the dialog.
            Crashlytics.log(Log.DEBUG, "FUCK","--->ChatActivity Intent null");
            setAvatarAction(false, opponentAvatarImageView);
        }

        TextView chatOpponentNameTextView = (TextView) findViewById(R.id.nombre_contacto);

        //If is possible show user name
        if (chatOpponentName != null && Html.fromHtml(chatOpponentName) != null){
            chatOpponentNameTextView.setText(Html.fromHtml(chatOpponentName));
        }

        else{
            chatOpponentNameTextView.setText("");
        }

        // Creating Toolbar and setting it as the Toolbar for the activity
        mToolbar = (Toolbar) findViewById(R.id.include);
        // Any failure while installing the toolbar is caught and only logged, so the chat still
        // opens without an action bar.
        try {
            setSupportActionBar(mToolbar);
        } catch (Throwable e) {
            Crashlytics.log(Log.ERROR, "FUCK", "--->" + getClass().getSimpleName() + " initToolbar MENUBUILDER ERROR");
        }

        // Send Message Button
        sendMessageButton = (ImageView) findViewById(R.id.send_message_button_in_private_chat);

        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before sending so a double tap cannot send twice. Each
                // normal path through sendMessage and addMessageToUI enables it again.
                if (sendMessageButton.isEnabled()){
                    sendMessageButton.setEnabled(false);
                    sendMessage();
                }
            }
        });


        privateVideoCallButton = (ImageView) findViewById(R.id.video_call_button_in_chat);

        privateVideoCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until the call response or onCheckFailed enables it
                // again. An offline opponent gets only a toast, and the button is left enabled.
                if (privateVideoCallButton.isEnabled() && opponentIsOnline) {
                    privateVideoCallButton.setEnabled(false);
                    // When coins are needed, onCheckFailed re-enables the button and shows the buy
                    // dialog; otherwise the call request goes out at once.
                    if (MosaicFragmentStrategy.isVideoCallCoinsNeeded(is_friend)) {
                        onCheckFailed();
                    } else
                        onCheckSuccess("CALLING");
                }
                else if (!opponentIsOnline){
                    Toast.makeText(getBaseContext(), R.string.user_cant_answer, Toast.LENGTH_SHORT).show();
                }
            }
        });

        //crown
        if(opponentIsVip)
            vipCrown.setVisibility(View.VISIBLE);
        else
            vipCrown.setVisibility(View.GONE);

        // Back button
        RelativeLayout backButtonInToolbar = (RelativeLayout) findViewById(R.id.back_button_in_private_chat);
        backButtonInToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        newMessageField = (EditText) findViewById(R.id.edit_mensaje);

        // Null when "_id" is not stored. Conversation ids are this value joined with the opponent
        // id, e.g. "u1" and "u2" give "u1u2"; a null id gives "nullu2", both in String.format and
        // in plain concatenation.
        loggedUserID = PreferencesHelper.readString(this,"_id",null);

        //CONVERSATION
        chatMessagesList = new ArrayList<>();

        chatListView = (RecyclerView) findViewById(R.id.lista_chatcontacto);
        listAdapter = new ChatListAdapter(chatMessagesList, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        chatListView.setLayoutManager(linearLayoutManager);
        chatListView.setItemAnimator(new DefaultItemAnimator());
        chatListView.setAdapter(listAdapter);
        // Stacking from the end fills the list from the bottom, so the newest messages sit just
        // above the input field.
        linearLayoutManager.setStackFromEnd(true);
        chatListView.setLayoutManager(linearLayoutManager);


        // The opponent avatar is cropped to a circle, and the default avatar is shown while it
        // loads and if loading fails.
        Glide.with(this).load(chatOpponentAvatarURL).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).bitmapTransform(new CropCircleTransformation(this)).into(opponentAvatarImageView);


        // Opening the chat marks every message of conversation loggedUserID+opponentID as read.
        conversationTable.setMessagesReadGiveIDConversation(String.format("%s%s", loggedUserID,chatOpponentMongoID));
        MyApplication.getInstance().reportNewScreenToAnalytics("Conversacion -> Chat privado");
        // messages that could not be sent before go out again
        new SendNotSendedMsgTask().start();
    }

    /**
     * comeFromMosaic picks what a tap on the avatar does: finish the chat, or show the enlarged
     * avatar dialog.
     */
    private void setAvatarAction(boolean comeFromMosaic, ImageView avatar){
        if (comeFromMosaic)
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        else
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserBigAvatarDialog();
                }
            });
    }

    /**
     * Hands the opponent's photo, name, id and country to the dialog as arguments. It uses the
     * same fragment tag as the incoming-call dialog.
     */
    private void showUserBigAvatarDialog() {
        UserBigAvatarDialog avatarDialog = new UserBigAvatarDialog();
        Bundle args = new Bundle();
        args.putString("friend_foto", chatOpponentAvatarURL);
        args.putString("name_contac", chatOpponentName);
        args.putString("idfriend", chatOpponentMongoID);
        args.putString("location", chatOpponentCountry);
        avatarDialog.setArguments(args);
        avatarDialog.show(getFragmentManager(), "InternalcallDialog");
    }


    @Override
    public void onFinish(List items_added) {
        is_friend = UserManager.getInstance().isFriend(chatOpponentMongoID);
        Crashlytics.log(Log.DEBUG,"IS_FRIEND"," after asynctask ---> is now your friend?? "+is_friend);

    }

    @Override
    public void onStart() {
        super.onStart();
        MyApplication.setCallableActivityVisible(true,this.getClass().getSimpleName());
        registerPrivateCallsBroadcastReceivers();
        registerPrivateMessagesBroadcastReceivers();

        Crashlytics.log(Log.DEBUG,"IS_FRIEND"," onStart ---> is now your friend?? "+is_friend);
        Crashlytics.log(Log.DEBUG,"IS_FRIEND"," onStart ---> do i have friends?? "+UserManager.getInstance().haveFriends());

        // Friends are requested only when the opponent is not known as a friend and UserManager
        // has no friends at all; the result reaches this screen only through onFinish.
        if (!is_friend && !UserManager.getInstance().haveFriends()) {
            ArrayList<User> users = new ArrayList<>();
            RequestUsersTasks friendsTask = new RequestUsersTasks(users, UserRepository.KIND.FRIEND,this);
            friendsTask.execute();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ((MyApplication) getApplication()).reportReturnToLastScreenToAnalytics();
    }


    /*
    Handles the receive of REMOTE broadcast (incoming call) from PUSH notifications
    */

    @DebugLog
    private void registerPrivateCallsBroadcastReceivers(){
        // The receiver is created once and reused across start/stop cycles, but it is registered
        // again on every onStart.
        if (privateCallsBroadcastReceiver == null){
            privateCallsBroadcastReceiver = new BroadcastReceiver() {

                @DebugLog
                @Override
                public void onReceive(Context context, Intent intent) {
                    Crashlytics.log(Log.DEBUG,"FUCK","--->ChatActivity BROADCAST onReceive");
                    if (intent.getAction().equals("PRIVATE_CALL_KEY")){
                        Crashlytics.log(Log.DEBUG,"FUCK","--->PRIVATE ChatActivity PRIVATE_CALL_KEY BROADCAST RECEIVED");

                        // Showing a dialog after the activity state has been saved throws
                        // IllegalStateException. It is caught and logged, and no dialog appears.
                        try {
                            incomingCallDialog = new IncomingCallDialogFragment();
                            Bundle args = new Bundle();
                            args.putString("sender_name", intent.getStringExtra("sender_name"));
                            args.putString("sender_avatar_url",intent.getStringExtra("sender_avatar_url"));
                            args.putString("sender_id",intent.getStringExtra("sender_id"));
                            args.putString("sender_qb_id",intent.getStringExtra("sender_qb_id"));
                            args.putString("sender_country", intent.getStringExtra("sender_country"));
                            // The dialog cannot be dismissed by back or an outside tap, so it only
                            // closes through its own buttons or a CALL_END from the same caller.
                            incomingCallDialog.setCancelable(false);
                            incomingCallDialog.setArguments(args);
                            incomingCallDialog.show(getFragmentManager(), "InternalcallDialog");
                        }
                        catch (IllegalStateException ise){
                            Crashlytics.log(Log.ERROR,"FUCK","--->ChatActivity onReceive InternalcallDialog IllegalStateException:"+ise);
                            ise.printStackTrace();
                        }

                    }
                    else if (intent.getAction().equals("CALL_END")){
                        Crashlytics.log(Log.DEBUG,"FUCK","--->ChatActivity BROADCAST PRIVATE_CALL_END_KEY");
                        handleEndCallBroadcast(intent);
                    }
                }
            };

        }

        // One receiver is registered under two filters. LocalBroadcastManager.unregisterReceiver
        // removes every registration of a receiver, so the single call in
        // unregisterPrivateCallsBroadcastReceivers drops both.
        LocalBroadcastManager.getInstance(this).registerReceiver(privateCallsBroadcastReceiver, new IntentFilter("PRIVATE_CALL_KEY"));
        LocalBroadcastManager.getInstance(this).registerReceiver(privateCallsBroadcastReceiver, new IntentFilter("CALL_END"));
    }


    /*
    Handles the receive a Broadcast from a push notification when a user sends a message and the user=currentChatOpponent
     */

    @DebugLog
    private void registerPrivateMessagesBroadcastReceivers(){

        if (privateMessagesBroadcastReceiver == null){
            privateMessagesBroadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    Crashlytics.log(Log.DEBUG,"FUCK","--->ChatActivity BROADCAST onReceive");
                    // Only a push from the opponent of this open chat matters. Its messages are
                    // marked read first and then the list is reloaded from the database, so they
                    // never count as unread.
                    if (intent.getAction().equals("pushNotification") && intent.getExtras().getString("senderID").equals(currentChatOpponentID)){
                        Crashlytics.log(Log.DEBUG,"FUCK","--->ChatActivity SameIDSender"+intent.getExtras().getString("senderID")+"   "+currentChatOpponentID);

                        conversationTable.setMessagesReadGiveIDConversation(String.format("%s%s", loggedUserID,chatOpponentMongoID));
                        updateSelectedContactMessagesUI();
                    }
                }
            };
        }
        // Registered on every onStart and unregistered in onStop, so pushes are handled only while
        // the activity is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(privateMessagesBroadcastReceiver, new IntentFilter("pushNotification"));
    }

    @DebugLog
    private void unregisterPrivateCallsBroadcastReceivers(){
        if (privateCallsBroadcastReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(privateCallsBroadcastReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_chat, menu);
        // Friend status is taken from UserManager when the menu is built, not from is_friend.
        // Exactly one of "add friend" and "delete friend" is visible.
        if(UserManager.getInstance().isFriend(chatOpponentMongoID))
        {
            MenuItem menuItemDeleteFriend = menu.findItem(R.id.delete_friend);
            menuItemDeleteFriend.setVisible(true);
            MenuItem menuItemAddFriend = menu.findItem(R.id.add_friend);
            menuItemAddFriend.setVisible(false);
        }
        else
        {
            MenuItem menuItemDeleteFriend = menu.findItem(R.id.delete_friend);
            menuItemDeleteFriend.setVisible(false);
            MenuItem menuItemAddFriend = menu.findItem(R.id.add_friend);
            menuItemAddFriend.setVisible(true);
        }
        return true;
    }

    @DebugLog
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
            case R.id.block_friend:
                // Blocking runs BlockUserTask for the opponent at once, with no confirmation step.
                final BlockUserTask blockUserTask = new BlockUserTask(chatOpponentMongoID,this);
                blockUserTask.execute();
                break;

            case R.id.delete_friend:
                showDeleteFriendDialog();
                break;
            case R.id.add_friend:
                addToFriends();
                break;
            default:
                // Items not handled here, such as home, go to the superclass, whose return value
                // is passed through.
                result =  super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void addToFriends() {
        UserManager.getInstance().userActionManager.addToFriends(chatOpponentMongoID,this,getSupportFragmentManager());
    }

    /**
     * A call-end push only matters when the incoming-call dialog is visible and was opened by the
     * same sender. That dialog is dismissed and a missed-call toast is shown; an end from another
     * caller is only logged.
     */
    private void handleEndCallBroadcast(Intent intentParam){

        String pushSenderMongoID = intentParam.getStringExtra("sender_id");

        if (isIncomingCallDialogShowing()){
            if(incomingCallDialog.getCallerMongoID().equals(pushSenderMongoID)){

                Crashlytics.log(Log.DEBUG,"CALL-PRIVATE","--->ChatActivity handleEndCallBroadcast with CallDialog->DISMISS");

                // dismissAllowingStateLoss does not throw when the broadcast arrives after the
                // activity state was saved.
                incomingCallDialog.dismissAllowingStateLoss();
                Toast.makeText(this, getString(R.string.missed_call), Toast.LENGTH_SHORT).show();
            }
            else{
                Crashlytics.log(Log.WARN,"CALL-PRIVATE","--->handleEndCallBroadcast with CallDialog->DIFFERENT ID");
            }
        }
    }

    private boolean isIncomingCallDialogShowing(){
        // True only when the fragment exists, its Dialog has been created and that Dialog is
        // currently showing.
        return (incomingCallDialog != null && incomingCallDialog.getDialog() != null && incomingCallDialog.getDialog().isShowing());
    }


    /*
    Handles the response to a call made from this user to another
     */

    @DebugLog
    private void callSelectedFriend() {
        Crashlytics.log(Log.DEBUG, "FUCK", "--->PRIVATE callSelectedFriend()");

        HashMap<String, String> callerUserHashMap = new HashMap<>();

        String userAvatarURL = PreferencesHelper.readString(this, "photo", "");

        // When no avatar URL is stored, one is built from the user's "_id" and written back to
        // "photo", so later calls reuse it.
        if (userAvatarURL.isEmpty()){
            userAvatarURL = "https://api.videochat.example/api/images/avatares/"+ PreferencesHelper.readString(this, "_id","")+".jpg";
            PreferencesHelper.writeString(this, "photo",userAvatarURL);

        }

        callerUserHashMap.put("sender_avatar_url",userAvatarURL);
        callerUserHashMap.put("receiver_id", chatOpponentMongoID);
        callerUserHashMap.put("sender_name", PreferencesHelper.readString(this, "name", ""));
        callerUserHashMap.put("sender_qb_id", PreferencesHelper.readString(this, "id_quickblox", ""));
        // The request body carries the caller's avatar, name and call id, the receiver id, and the
        // category CALL_SEND.
        callerUserHashMap.put("notification_category", "CALL_SEND");

        TokenizedJsonObjectRequest callUserJSONRequest = new TokenizedJsonObjectRequest(Request.Method.POST, "https://api.videochat.example/api/auth/directCall", callerUserHashMap, new Response.Listener<JSONObject>() {

            @DebugLog
            @Override
            public void onResponse(JSONObject response) {
                // Success needs all three: a true "success", a "receiver_id" equal to the
                // opponent, and a non-empty "receiver_qb_id". For example,
                // {"success":true,"receiver_id":"u2","receiver_qb_id":""} shows the error toast.
                if (response.optBoolean("success") && response.optString("receiver_id").equals(chatOpponentMongoID)  && !response.optString("receiver_qb_id").isEmpty()){
                    String chatOpponentQBID = response.optString("receiver_qb_id");
                    finishAndGoToConnectingFragment(chatOpponentMongoID, chatOpponentQBID, chatOpponentName, chatOpponentAvatarURL, chatOpponentCountry);
                }
                else{
                    Crashlytics.log(Log.ERROR, "FUCK", "--->PRIVATE callUserJSONRequest Error");
                    Toast.makeText(ChatActivity.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                }
                // The button is enabled again after either outcome, so the user can retry. After a
                // successful call the activity is already finishing.
                if (privateVideoCallButton != null)
                    privateVideoCallButton.setEnabled(true);
            }
        }, new Response.ErrorListener() {

            @DebugLog
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = VolleyErrorHelper.getMessage(error);

                // A null error message is treated as empty, so equalsIgnoreCase cannot throw.
                if (errorMessage == null) errorMessage = "";

                if (errorMessage.equalsIgnoreCase("RECEIVER_PUSH_ID_NOT_FOUND")){
                    Toast.makeText(ChatActivity.this, getString(R.string.user_cant_receive_calls_or_messages_yet), Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(ChatActivity.this, getString(R.string.user_cant_receive_calls_or_messages_yet), Toast.LENGTH_SHORT).show();
                }
                error.printStackTrace();
                if (privateVideoCallButton != null)
                    privateVideoCallButton.setEnabled(true);
            }
        });

        // Volley delivers both listeners on the main thread, so they may touch views and show
        // toasts.
        LollipopSingleton.getInstance(this).addToRequestQueue(callUserJSONRequest);
    }

    @DebugLog
    public void finishAndGoToConnectingFragment(String receiverMongoID, String receiverQuickBloxID, String receiverName, String receiverAvatarURL, String receiverCountry){


        Crashlytics.log(Log.DEBUG,"FUCK","--->PRIVATE ChatActivity finishAndGoToConnectingFragment");

        // Hands the call to LoggedInActivity with the receiver data and PRIVATE_CALL_KEY set to
        // true. CLEAR_TOP together with SINGLE_TOP reuses an existing instance, removes the
        // activities above it and delivers this Intent through onNewIntent.
        Intent waitForCallResponseIntent = new Intent(this, LoggedInActivity.class);

        waitForCallResponseIntent.putExtra("receiver_id", receiverMongoID);
        waitForCallResponseIntent.putExtra("receiver_qb_id", receiverQuickBloxID);
        waitForCallResponseIntent.putExtra("receiver_name", receiverName);
        waitForCallResponseIntent.putExtra("receiver_avatar_url", receiverAvatarURL);
        waitForCallResponseIntent.putExtra("receiver_country", receiverCountry);
        waitForCallResponseIntent.putExtra("PRIVATE_CALL_KEY", true);
        waitForCallResponseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(waitForCallResponseIntent);
        finish();
    }

    public void sendMessage(){
        Crashlytics.log(Log.DEBUG,"FUCK","--->PRIVATE sendMessage()");

        // Whitespace-only input counts as empty. The trimmed text goes to SendMessageTask, while
        // addMessageToUI stores the field text as typed.
        final String message_text = newMessageField.getText().toString().trim();

        if(TextUtils.isEmpty(message_text))
        {
            sendMessageButton.setEnabled(true);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_message), Toast.LENGTH_SHORT).show();
        }
        else{
            // The text is captured before addMessageToUI clears the field, so the task still
            // receives it.
            addMessageToUI();
            SendMessageTask sendMessageTask = new SendMessageTask(chatOpponentMongoID,message_text);
            sendMessageTask.execute();
        }
    }

    /**
     * Stores the conversation row and then the message row. If either insert throws
     * SQLiteException, it returns early with the field still filled and the send button enabled
     * again.
     */
    private void addMessageToUI(){
        MessageTable messageTable = new MessageTable();
        ConversationTable conversationTable = new ConversationTable();
        Message message = new Message();
        Conversation conversation = new Conversation();

        conversation.setIdConverstion(String.format("%s%s",loggedUserID, chatOpponentMongoID));
        // Stored in seconds, e.g. 1700000000123 ms becomes 1700000000. The message row uses the
        // same unit.
        conversation.setLastUpdate(System.currentTimeMillis()/1000);
        conversation.setOpponentId(chatOpponentMongoID);
        conversation.setOpponentName(chatOpponentName);
        conversation.setOpponentImage(chatOpponentAvatarURL);
        conversation.setSelfId(loggedUserID);
        conversation.setVip(Boolean.toString(opponentIsVip));
        conversation.setLastmsj(newMessageField.getText().toString());
        Crashlytics.log(Log.DEBUG,"FUCK TIME chat",String.valueOf(conversation.getLastUpdate()));

        try {
            conversationTable.insertRow(conversation);
        }catch (SQLiteException e){
            e.printStackTrace();
            if (sendMessageButton != null)
                sendMessageButton.setEnabled(true);
            return;
        }

        message.setMessage(newMessageField.getText().toString());
        message.setIdConverstion(String.format("%s%s",loggedUserID, chatOpponentMongoID));
        message.setUnixTime(System.currentTimeMillis()/1000);
        Crashlytics.log(Log.DEBUG,"FUCK",String.valueOf(System.currentTimeMillis()));
        // Own messages are stored as already read and as sent by this user.
        message.setIsRead("true");
        message.setIsOwn("true");
        try {
            messageTable.insertRow(message);
        } catch (SQLiteException e){
            e.printStackTrace();
            if (sendMessageButton != null)
                sendMessageButton.setEnabled(true);
            return;
        }
        // The field is cleared only after both rows were stored.
        newMessageField.setText("");

        updateSelectedContactMessagesUI();

        if (sendMessageButton != null)
            sendMessageButton.setEnabled(true);
    }

    /**
     * Reads this conversation from the database on the calling thread and posts the list update to
     * the UI thread. runOnUiThread runs the update at once when the caller is already on that
     * thread.
     */
    public void updateSelectedContactMessagesUI(){
        ConversationTable conversationTable = new ConversationTable();

        try {
            final List<Message> messages = conversationTable.getFriendMessagesList(loggedUserID+chatOpponentMongoID);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chatMessagesList != null){
                        // The list is refilled in place and the adapter notified, so
                        // ChatListAdapter keeps its reference.
                        chatMessagesList.clear();
                        chatMessagesList.addAll(messages);

                        if(listAdapter!=null)
                            listAdapter.notifyDataSetChanged();

                        // Scrolls to the last position, e.g. 5 messages give position 4. An empty
                        // list skips the scroll, because it would target position -1.
                        if (!chatMessagesList.isEmpty()){
                            chatListView.getLayoutManager().smoothScrollToPosition(chatListView, null, listAdapter.getItemCount()-1);
                        }
                    }
                }
            });
        }catch (SQLiteException e){
            e.printStackTrace();
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static opponent id keeps it from pointing at a closed chat.
        currentChatOpponentID = null;
        Crashlytics.log(Log.DEBUG,"FUCK","ChatActivity onDestroy+");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(privateCallsBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the id that onPause cleared, then reloads to show messages stored while the
        // screen was paused.
        currentChatOpponentID = chatOpponentMongoID;
        Crashlytics.log(Log.DEBUG, "FUCK", "+ ON RESUME +");
        updateSelectedContactMessagesUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        currentChatOpponentID = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marks this screen as no longer visible and drops both receivers. The call receiver is
        // removed through its helper and the message receiver directly.
        MyApplication.setCallableActivityVisible(false,this.getClass().getSimpleName());
        unregisterPrivateCallsBroadcastReceivers();
        if (privateMessagesBroadcastReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(privateMessagesBroadcastReceiver);
    }

    @DebugLog
    private void showDeleteFriendDialog()
    {
        AlertDialog.Builder deleteFriendDialog = new AlertDialog.Builder(this);
        deleteFriendDialog.setTitle(getString(R.string.confirm));
        deleteFriendDialog.setMessage(getString(R.string.confirm_delete));
        DrawableAwesome icon = new DrawableAwesome(R.string.fa_trash, 40, R.color.primary, true, false, 0, 0, 0, R.color.primary, this);
        deleteFriendDialog.setIcon(icon);
        deleteFriendDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Confirming starts DeleteFriendShipTask for the opponent. "No" and cancel only
                // close the dialog.
                final DeleteFriendShipTask deleteFriendShipTask = new DeleteFriendShipTask(ChatActivity.this,chatOpponentMongoID);
                deleteFriendShipTask.execute();
            }
        });
        deleteFriendDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        deleteFriendDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
            }
        });

        deleteFriendDialog.show();
    }

    @Override
    public void onConsume(int remaining_credits) {
        //to do nothing
    }

    @Override
    public void onCheckSuccess(String action) {

        Crashlytics.log(Log.INFO,"CHAT_FRIEND_VIP", "--->onCheckSuccess" );
        callSelectedFriend();
    }

    @Override
    public void onCheckFailed() {
        // The call button is enabled again before the buy dialog opens, so the user can retry
        // after buying.
        privateVideoCallButton.setEnabled(true);
        BuyMoreDialog.showDialog(getSupportFragmentManager(), "videoCallDialog",null, chatOpponentMongoID);
        Crashlytics.log(Log.INFO,"CHAT_FRIEND_VIP", "--->onCheckFailed" );
    }

    @Override
    public void consumeFail() {
        //to do nothing
    }
}
