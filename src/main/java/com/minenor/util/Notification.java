/*
 * Builds and posts three kinds of system notification from push payload objects: an inactivity
 * reminder, a campaign notice with custom layouts, and a private-message summary drawn from stored
 * unread messages. Each method checks that the constructor's Context and the payload are non-null.
 * Each also catches any exception and logs it through Crashlytics instead of throwing. Every kind
 * posts under its own fixed id, so a new one replaces the one already shown. Every tap target is
 * LoggedInActivity, with different intent extras per kind.
 */
package com.minenor.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.NotificationTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.LoggedInActivity;
import com.minenor.sql.model.Conversation;
import com.minenor.sql.model.Message;
import com.minenor.sql.table.ConversationTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Notification {

    private Context contextParam;
    /**
     * Public, unlike the other two ids, so code outside this class can refer to the same
     * notification.
     */
    public static final int PRIVATE_MESSAGE_NOTIFICATION_ID = 69;
    private static final int CAMPAIGN_NOTIFICATION_ID = 80;
    private static final int INACTIVE_USER_NOTIFICATION_ID = 85;
    /**
     * Evaluated once per instance. It selects the small icon, gates the accent color, and turns on
     * the rounded, bordered avatar in borderImageNotification.
     */
    private boolean            deviceIsLollipopOrAbove     = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;



    /**
     * Inicilaizes the class with the Context
     * @param context Context
     *
     */
    public Notification(Context context){
        this.contextParam = context;
    }

    /**
     * Creates a notification which reminds an inactive user, translated to the device language when available.
     * @param messageData The message data, an object
     *
     *
     */
    public void  notificationForInactiveUser(JSONObject messageData){

        JSONObject translatedData;

        try {

            if(messageData!=null && contextParam!=null) {

                Crashlytics.log(Log.DEBUG, "FUCK", "--->NOTIFICATION INACTIVE_USER_REMINDER: " + messageData.toString());

                // Picks the payload block keyed by the device language code, e.g. "es" for
                // Spanish; any other language takes "en". If that block is also missing,
                // getJSONObject throws and the catch below logs it, so no notification is posted.
                if(messageData.has(Locale.getDefault().getLanguage()))
                    translatedData = messageData.getJSONObject(Locale.getDefault().getLanguage());
                else
                    translatedData = messageData.getJSONObject("en");

                // The title is read from the top-level payload and the body from the chosen
                // language block; optString yields an empty string for a missing key. The
                // vibration pattern waits 1000 ms, then vibrates for 1000 ms.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(contextParam)
                        .setSmallIcon((deviceIsLollipopOrAbove ? R.drawable.notification_icon_bn : R.drawable.notification_icon_c))
                        .setLargeIcon(BitmapFactory.decodeResource(contextParam.getResources(), R.drawable.ic_launcher))
                        .setVibrate(new long[]{1000, 1000})
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentTitle(messageData.optString("title"))
                        .setContentText(translatedData.optString("body"))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(translatedData.optString("body")))
                        .setAutoCancel(true);

                // The accent color is applied only on Lollipop and above, the same test that picks
                // the small icon.
                if(deviceIsLollipopOrAbove)
                    mBuilder.setColor(MyApplication.getContext().getResources().getColor(R.color.primary));

                Intent resultIntent = new Intent(contextParam, LoggedInActivity.class);

                // optInt yields 0 when the payload has no days value.
                resultIntent.putExtra("inactive_days", messageData.optInt("days"));

                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // With FLAG_UPDATE_CURRENT, a matching pending intent that already exists keeps
                // its identity but takes the extras of this intent.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(contextParam, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.setContentIntent(resultPendingIntent);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(contextParam);

                notificationManager.notify(INACTIVE_USER_NOTIFICATION_ID, mBuilder.build());
            }else{
                Crashlytics.log(Log.ERROR, "FUCK", "--->NOTIFICATION INACTIVE_USER_REMINDER ERROR");
            }

        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "FUCK", "--->NOTIFICATION INACTIVE_USER_REMINDER: ERROR " + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Creates a notification which informs a user on a campaign
     * @param messageData The message data, an object
     *
     *
     */
    public void notificationForCampaign(JSONObject messageData){
        try{

        if(messageData!=null && contextParam!=null){

            Crashlytics.log(Log.DEBUG, "FUCK", "--->NOTIFICATION CAMPAIGN_PUSH: " + messageData.toString());

            // The collapsed layout shows only the title, the body and the launcher icon; a missing
            // key leaves its text empty.
            RemoteViews remoteNotificationView = new RemoteViews(contextParam.getPackageName(), R.layout.notification);
            remoteNotificationView.setTextViewText(R.id.remoteview_notification_headline, messageData.optString("title"));
            remoteNotificationView.setTextViewText(R.id.remoteview_notification_short_message, messageData.optString("body"));
            remoteNotificationView.setImageViewBitmap(R.id.remoteview_notification_icon, BitmapFactory.decodeResource(contextParam.getResources(), R.drawable.ic_launcher));

            Intent resultIntent = new Intent(contextParam, LoggedInActivity.class);

            //Extra to make the magics
            resultIntent.putExtra("campaign", true);

            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(contextParam, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(contextParam)
                    .setSmallIcon((deviceIsLollipopOrAbove ? R.drawable.notification_icon_bn : R.drawable.notification_icon_c))
                    .setVibrate(new long[]{1000, 1000})
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContent(remoteNotificationView)
                    .setContentIntent(resultPendingIntent)
                    .setAutoCancel(true);

            //TODO Get image URL

            String bigImageDefaultUrl = "http://2.bp.blogspot.com/-fCaCiOzhzp0/TaVodi3vzBI/AAAAAAAAAKg/DCbGZvSllZs/s1600/grupo-2.jpg";
            // The expanded layout repeats the same three values and adds a slot for the large
            // image loaded below.
            RemoteViews remoteNotificationExpandedView = new RemoteViews(contextParam.getPackageName(), R.layout.notification_expanded);
            remoteNotificationExpandedView.setTextViewText(R.id.remoteview_notification_headline, messageData.optString("title"));
            remoteNotificationExpandedView.setTextViewText(R.id.remoteview_notification_short_message, messageData.optString("body"));
            remoteNotificationExpandedView.setImageViewBitmap(R.id.remoteview_notification_icon, BitmapFactory.decodeResource(contextParam.getResources(), R.drawable.ic_launcher));

            mBuilder.setCustomBigContentView(remoteNotificationExpandedView);


            //Let Glide load the big image into the expanded notification view
            NotificationTarget notificationTarget = new NotificationTarget(contextParam, remoteNotificationExpandedView, R.id.remoteview_notification_big_image, mBuilder.build(), CAMPAIGN_NOTIFICATION_ID);

            // The NotificationTarget holds its own built notification and the campaign id. Once
            // Glide has the bitmap, the target sets it into the expanded view's image slot and
            // reposts under that id, replacing whatever is shown there.
            Glide.with(contextParam).load(bigImageDefaultUrl).asBitmap().centerCrop().into(notificationTarget);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(contextParam);

            // This post appears at once, possibly before the image has arrived.
            notificationManager.notify(CAMPAIGN_NOTIFICATION_ID, mBuilder.build());

        }else{
            Crashlytics.log(Log.ERROR, "FUCK", "--->NOTIFICATION CAMPAIGN_PUSH ERROR");
        }

        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "FUCK", "--->NOTIFICATION CAMPAIGN_PUSH: ERROR " + e.toString());
            e.printStackTrace();
        }


    }


    public void notificationForPrivateMessage(JSONObject messageData) {

        try {
            //Double check. Never fail silently.
            if(messageData!=null && contextParam!=null){

                Crashlytics.log(Log.DEBUG, "FUCK", "--->NOTIFICATION PRIVATE_MESSAGE");

                String  notificationBodyString          = "";

                NotificationCompat.BigTextStyle         bigTextStyle                                = new NotificationCompat.BigTextStyle();

                //Get all the new unRead messages
                ConversationTable conversationTable = new ConversationTable();

                // Unread messages and the conversation list come from ConversationTable, not from
                // the payload. The sender fields read below only feed the intent extras in the
                // single-conversation case.
                List<Message> messageUnread             = conversationTable.getUnRead();
                List<Conversation> totalConversation    = conversationTable.getConversationsList();

                // Collects the distinct conversation ids among unread messages that matched a
                // stored conversation; its size is the conversation count shown to the user.
                List<String> numConversation        = new ArrayList<>();

                //Get the data from the incomming push notification

                String       SenderID                 = messageData.optString("sender_id");
                String       ReceiverID               = messageData.optString("receiver_id");
                String       MessageBody              = messageData.optString("message_body");
                String       SenderAvatarURL          = messageData.optString("sender_avatar_url");
                String       SenderName               = messageData.optString("sender_name");
                String       MessageTime              = messageData.optString("message_time");


                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(contextParam)
                        .setSmallIcon((deviceIsLollipopOrAbove ? R.drawable.notification_icon_bn : R.drawable.notification_icon_c))
                        .setContentTitle(contextParam.getString(R.string.app_name))
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setLargeIcon(BitmapFactory.decodeResource(contextParam.getResources(), R.drawable.ic_launcher))
                        .setVibrate(new long[]{1000, 1000});

                if(deviceIsLollipopOrAbove)
                    mBuilder.setColor(MyApplication.getContext().getResources().getColor(R.color.primary));

                //Search for the name of the user
                for(int i=0; i<messageUnread.size(); i++){

                    // For each unread message, the first conversation with the same id supplies
                    // the sender name, giving one "name: text" line. A message with no matching
                    // conversation adds no line and is not counted.
                    for (Conversation conver : totalConversation) {

                        if(conver.getIdConverstion().equals(messageUnread.get(i).getIdConverstion())){
                            //Increase the counter of the conversations if the id is different
                            if(!numConversation.contains(messageUnread.get(i).getIdConverstion())){
                                numConversation.add(messageUnread.get(i).getIdConverstion());
                            }

                            //last message
                            if(i==messageUnread.size()-1){
                                // The newline is left off only after the message at the last
                                // index, so two matched messages give "A: hi\nB: ok".
                                notificationBodyString = notificationBodyString + conver.getOpponentName() + ": " + messageUnread.get(i).getMessage();
                            }else{
                                notificationBodyString = notificationBodyString + conver.getOpponentName() + ": " + messageUnread.get(i).getMessage() + "\n";
                            }
                            // Stopping at the first match keeps a duplicated conversation id from
                            // adding the same message twice.
                            break;

                        }
                    }

                }


                // The summary line shows when there are 7 or more unread messages, or when the
                // distinct conversation count is anything but one, zero included. For example, 3
                // unread in 2 conversations gets it, while 3 unread in 1 does not. The string
                // takes the unread count, then the conversation count, and is upper-cased.
                if(messageUnread.size()>=7 || numConversation.size()!=1) {
                    bigTextStyle.setSummaryText(contextParam.getResources().getString(R.string.messages_in, messageUnread.size(), numConversation.size()).toUpperCase());
                }


                //Set the text of the content
                if(messageUnread.size()==1){
                    // A single unread message is shown as its own line; any other count, zero
                    // included, shows the counts instead. The expanded text set below always lists
                    // every line.
                    mBuilder.setContentText(notificationBodyString);
                }else {
                    mBuilder.setContentText(contextParam.getResources().getString(R.string.messages_in, messageUnread.size(), numConversation.size()));
                }


                bigTextStyle.bigText(notificationBodyString);

                mBuilder.setStyle(bigTextStyle);

                Intent resultIntent = new Intent(contextParam, LoggedInActivity.class);

                // Next, exactly one conversation sets chat to 1 and copies the sender details from
                // the push payload. Any other count, zero included, sets chat to 2 and adds no
                // sender extras.
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                //check if the param is 1 and has only 1 conversation left
                if(numConversation.size()==1){
                    //The magic constants !!!
                    resultIntent.putExtra("chat", 1);

                    //It comes just 1 message from each time
                    resultIntent.putExtra("sender_id", SenderID);
                    resultIntent.putExtra("receiver_id", ReceiverID);
                    resultIntent.putExtra("message_body", MessageBody);
                    resultIntent.putExtra("sender_avatar_url", SenderAvatarURL);
                    resultIntent.putExtra("sender_name", SenderName);

                    PendingIntent resultPendingIntent = PendingIntent.getActivity(contextParam, 0 , resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    mBuilder.setContentIntent(resultPendingIntent);

                    // Final copies let the anonymous callbacks below reach the context, the
                    // builder and the avatar URL after this method has returned.
                    final Context contextFinal = contextParam;

                    final NotificationCompat.Builder finalBuilderForNotificationGlide = mBuilder;
                    final String senderAvatarURLfinal = SenderAvatarURL;

                    // Glide's into must be called on the main thread, so the load is posted to the
                    // main looper whatever thread this method runs on.
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Glide.with(contextFinal)
                                    .load(senderAvatarURLfinal)
                                    .asBitmap()
                                    .into(new SimpleTarget<Bitmap>() {
                                        // In this branch the notification is posted only from
                                        // these callbacks, once the avatar has loaded or failed,
                                        // so it appears after the download rather than before.
                                        @Override
                                        public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                                            finalBuilderForNotificationGlide.setLargeIcon(borderImageNotification(bitmap));
                                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(contextFinal);
                                            notificationManager.notify(PRIVATE_MESSAGE_NOTIFICATION_ID, finalBuilderForNotificationGlide.build());
                                        }

                                        // A failed load falls back to the bundled default avatar
                                        // with the same border treatment, so the notification is
                                        // still posted.
                                        @Override
                                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                            finalBuilderForNotificationGlide.setLargeIcon(borderImageNotification(BitmapFactory.decodeResource(contextFinal.getResources(), R.drawable.default_avatar)));
                                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(contextFinal);
                                            notificationManager.notify(PRIVATE_MESSAGE_NOTIFICATION_ID, finalBuilderForNotificationGlide.build());
                                        }
                                    });
                        }
                    };

                    mainHandler.post(myRunnable);

                }else{
                    //The magic constants !!!
                    resultIntent.putExtra("chat", 2);

                    PendingIntent resultPendingIntent = PendingIntent.getActivity(contextParam, 0 , resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    mBuilder.setContentIntent(resultPendingIntent);

                    // In the multi-conversation case the notification is posted right away,
                    // keeping the launcher icon as its large icon.
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(contextParam);

                    notificationManager.notify(PRIVATE_MESSAGE_NOTIFICATION_ID, mBuilder.build());
                }


            }else{
                Crashlytics.log(Log.ERROR, "FUCK", "--->NOTIFICATION PRIVATE_MESSAGE ERROR");
            }
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "FUCK", "--->NOTIFICATION PRIVATE_MESSAGE: ERROR " + e.toString());
            e.printStackTrace();
        }
    }


    /**
     * Always returns a 150 by 150 copy, so a non-square source is stretched; for example, 300 by
     * 200 becomes 150 by 150.
     */
    public Bitmap borderImageNotification(Bitmap imageBitmap) {

        Bitmap notificationIconBitmapFromURLwithBorder;

        int notificationImageSize = 150;

        // Passing false scales without filtering.
        notificationIconBitmapFromURLwithBorder = Bitmap.createScaledBitmap(imageBitmap, notificationImageSize, notificationImageSize, false);

        if (deviceIsLollipopOrAbove) {

            int cornerRadius = 25;

            // On Lollipop and above, the scaled bitmap goes to Functions.getRoundedBitmap with
            // radius 25. Its result then goes through Functions.addBorderToRoundedBitmap twice,
            // first with 10 and white, then with 3 and light gray, innermost call first.
            notificationIconBitmapFromURLwithBorder = Functions.addBorderToRoundedBitmap(Functions.addBorderToRoundedBitmap(Functions.getRoundedBitmap(notificationIconBitmapFromURLwithBorder, cornerRadius), cornerRadius, 10, Color.WHITE), cornerRadius, 3, Color.LTGRAY);
        }

        return notificationIconBitmapFromURLwithBorder;

    }
}
