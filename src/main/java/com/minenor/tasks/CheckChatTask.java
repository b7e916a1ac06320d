/*
 * Builds a JSON body with user_id and receiver_id, sends it through RequestManager.checkChat in
 * the background, and reduces the answer to its success flag. On the main thread that flag picks
 * the listener call, with "chat" as the action name on success.
 */
package com.minenor.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.minenor.managers.CreditsManager;
import com.minenor.managers.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server whether the user may chat with the receiver; the answer goes to the listener
 * as onCheckSuccess("chat") or onCheckFailed().
 */
public class CheckChatTask extends AsyncTask<Void, Void, Boolean> {

    private String userId;
    private String receiverId;
    private CreditsManager.CreditListener listener;

    public CheckChatTask(String userId, String receiverId, CreditsManager.CreditListener listener) {
        this.userId = userId;
        this.receiverId = receiverId;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        JSONObject chatParams = new JSONObject();
        try {
            chatParams.put("user_id", userId);
            chatParams.put("receiver_id", receiverId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject check = RequestManager.getInstance().checkChat(chatParams);
        Crashlytics.log(Log.DEBUG, "CHECKCHAT", " ---> checkChatTask " + check.toString());
        // A missing or non-boolean "success" counts as false, so the listener gets onCheckFailed.
        return check.optBoolean("success");
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // With no listener the answer is dropped, although the request was still made.
        if (listener == null) return;
        if (success) {
            listener.onCheckSuccess("chat");
        } else {
            listener.onCheckFailed();
        }
    }
}
