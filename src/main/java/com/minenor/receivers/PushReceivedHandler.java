/*
 * Turns each OneSignal push payload into app actions chosen by its notification_category string.
 * notificationReceived reads the category, checks once whether a callable screen is in front, and
 * dispatches. Calls either go to that screen as a broadcast or open IncomingCallActivity. Call
 * ends are broadcast. Messages are written to the chat tables, broadcast, and shown as a
 * notification only when no callable screen is in front. Logout is left to a listening screen or
 * done here. Bans open the ban screen over a cleared task. extras copies named JSON fields onto an
 * intent, and storeMessage writes the conversation and message rows.
 */
package com.minenor.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.activities.BannedUserActivity;
import com.minenor.activities.DuplicateSessionClosedActivity;
import com.minenor.activities.IncomingCallActivity;
import com.minenor.sql.model.Conversation;
import com.minenor.sql.model.Message;
import com.minenor.sql.table.ConversationTable;
import com.minenor.sql.table.MessageTable;
import com.minenor.util.Notification;
import com.minenor.util.PreferencesHelper;
import com.onesignal.OneSignal;

import org.json.JSONObject;

/**
 * The push receiving end: each payload, by its notification_category, becomes what the screens listen
 * for (local broadcasts, the incoming call / ban / closed session screens, the chat tables and the
 * message notification while no callable screen is in front).
 */
public class PushReceivedHandler implements OneSignal.NotificationReceivedHandler {

    private static final String TAG = "PUSH";
    private final Context context;

    public PushReceivedHandler(Context context) {
        // The application context outlives any screen, and because it is not an activity every
        // startActivity below adds FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
    }

    @Override
    public void notificationReceived(JSONObject data) {
        // optString gives an empty string for a missing key, so a payload without a category ends
        // in the default branch and is only logged.
        String category = data.optString("notification_category");
        Crashlytics.log(Log.DEBUG, "FUCK", "--->PUSH received " + category);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        boolean inFront = MyApplication.getInstance().isCallableActivityVisible(TAG);

        switch (category) {
            case "CALL_SEND":
                Intent call = extras(new Intent("PRIVATE_CALL_KEY"), data,
                        "sender_id", "sender_qb_id", "sender_name", "sender_avatar_url", "sender_country");
                if (inFront) {
                    broadcasts.sendBroadcast(call);
                } else {
                    // The same intent is reused: setClass makes it an explicit launch while
                    // keeping its action and the sender extras.
                    context.startActivity(call.setClass(context, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                break;
            case "CALL_END":
                broadcasts.sendBroadcast(extras(new Intent("CALL_END"), data, "sender_id"));
                break;
            case "MESSAGE_SENT":
                // The row is written before the broadcast, so a screen that reloads from the
                // tables on it already finds the message.
                storeMessage(data);
                broadcasts.sendBroadcast(extras(new Intent("pushNotification"), data, "senderID"));
                if (!inFront) {
                    new Notification(context).notificationForPrivateMessage(data);
                }
                break;
            case "LOGOUT_BY_PUSH":
                // LoggedInActivity logs out on the broadcast; without it the session is closed here
                if (!broadcasts.sendBroadcast(new Intent("LOGOUT_BY_PUSH_ACTION_FOR_INTENT"))) {
                    MyApplication.logout();
                    // NEW_TASK together with CLEAR_TASK removes every existing activity, leaving
                    // the closed-session screen alone in the task.
                    context.startActivity(new Intent(context, DuplicateSessionClosedActivity.class)
                            .putExtra("LOGOUT_PUSH_FULL_APP_START_NEEDED_FLAG", true)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
                break;
            case "DEVICE_BANNED_TEMP":
            case "DEVICE_BANNED_PERMANENT":
                // Both ban kinds open the same screen; optInt and optLong give 0 when Type or
                // banRemainingTime is missing.
                context.startActivity(new Intent(context, BannedUserActivity.class)
                        .putExtra("Type", data.optInt("Type"))
                        .putExtra("banRemainingTime", data.optLong("banRemainingTime"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                break;
            default:
                Crashlytics.log(Log.WARN, "FUCK", "--->PUSH not handled: " + data);
        }
    }

    /**
     * Each key is copied as a string extra under the same name, a missing key giving an empty
     * string; the same intent is returned for chaining.
     */
    private static Intent extras(Intent intent, JSONObject data, String... keys) {
        for (String key : keys) {
            intent.putExtra(key, data.optString(key));
        }
        return intent;
    }

    /** The received message, unread, in the conversation ChatActivity keys as own id + sender id. */
    private void storeMessage(JSONObject data) {
        String loggedUserID = PreferencesHelper.readString(context, "_id", "");
        String senderID = data.optString("sender_id");
        // The own id and the sender id are concatenated, e.g. "a1" and "b2" give conversation
        // "a1b2".
        String conversationID = loggedUserID + senderID;
        // message_time is read in milliseconds and stored in seconds, e.g. 1500000000123 becomes
        // 1500000000; without it the current time is used.
        long time = data.optLong("message_time", System.currentTimeMillis()) / 1000;

        ConversationTable conversationTable = new ConversationTable();
        String vip = "false";
        // The vip flag of a stored conversation with this id is kept (the last match wins); a new
        // conversation starts as "false".
        for (Conversation known : conversationTable.getConversationsList()) {
            if (conversationID.equals(known.getIdConverstion())) {
                vip = known.getVip();
            }
        }
        Conversation conversation = new Conversation();
        conversation.setIdConverstion(conversationID);
        conversation.setLastUpdate(time);
        conversation.setOpponentId(senderID);
        conversation.setOpponentName(data.optString("sender_name"));
        conversation.setOpponentImage(data.optString("sender_avatar_url"));
        conversation.setSelfId(loggedUserID);
        conversation.setVip(vip);
        conversation.setLastmsj(data.optString("message_body"));
        conversationTable.insertRow(conversation);

        Message message = new Message();
        message.setIdConverstion(conversationID);
        message.setMessage(data.optString("message_body"));
        message.setUnixTime(time);
        // The message is stored as unread and as not sent by the user.
        message.setIsRead("false");
        message.setIsOwn("false");
        new MessageTable().insertRow(message);
    }
}
