/*
 * Sends one private message off the main thread and, when the server reports success, consumes the
 * "init_chat" credit for that opponent. If the response has no true "success", onPostExecute saves
 * the message on the main thread into the "not_sended_messages" string set in preferences.
 */
package com.minenor.activities;

import android.os.AsyncTask;

import com.minenor.MyApplication;
import com.minenor.managers.CreditsManager;
import com.minenor.managers.RequestManager;
import com.minenor.util.PreferencesHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

class SendMessageTask extends AsyncTask<Void,Void,JSONObject> {

    private String chatOpponentMongoID;
    private String messageText;

    public SendMessageTask(String chatOpponentMongoID, String messageText) {
        this.chatOpponentMongoID = chatOpponentMongoID;
        this.messageText = messageText;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        // The credit is consumed in the background thread, and only after the send succeeds.
        JSONObject response = RequestManager.getInstance().sendPrivateMessage(chatOpponentMongoID, messageText);
        if (response.optBoolean("success")) {
            HashMap<String, Object> extraParams = new HashMap<>();
            extraParams.put("opponent", chatOpponentMongoID);
            CreditsManager.getInstance().consume("init_chat", extraParams);
        }

        return response;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        if (!jsonObject.optBoolean("success")) {
            putMessageInPreferences();
        }
    }

    /**
     * Stores text, opponent id and send time as one JSON string. The set drops equal strings, and
     * the 10 ms pause after the timestamp makes the next saved message get a later time, so
     * repeated identical texts stay separate entries.
     */
    protected void putMessageInPreferences() {
        JSONObject message = new JSONObject();
        try {
            message.put("text", messageText);
            message.put("_id", chatOpponentMongoID);
            message.put("time", System.currentTimeMillis());
            Thread.sleep(10);
            Set<String> messagesList = PreferencesHelper.getStringArray(MyApplication.getContext(), "not_sended_messages");
            if (messagesList == null) messagesList = new HashSet<>();

            messagesList.add(message.toString());
            PreferencesHelper.putStringArray(MyApplication.getContext(), "not_sended_messages", messagesList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




}
