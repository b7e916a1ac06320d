/*
 * Sends roulette matching preferences to the server. The setters build a JSON body with the user's
 * id and with desiredCountry set to the string "null". changeRouletteSettings posts that body on
 * an AsyncTask and reports the outcome to an onAction callback on the main thread. The gender
 * preference is read from local preferences and defaults to "both"; nothing here writes it.
 */
package com.minenor.managers;

import android.os.AsyncTask;

import com.minenor.MyApplication;
import com.minenor.util.PreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RouletteSettingsManager {


    private static RouletteSettingsManager instance = null;

    private RouletteSettingsManager() { }

    public static RouletteSettingsManager getInstance() {
        if (instance == null) {
            instance = new RouletteSettingsManager();
        }

        return instance;
    }

    public String getPreferenceGender() {
        return PreferencesHelper.readString(MyApplication.getContext(), "desiredGender", "both");
    }

    public void setPreferenceGender(onAction action) {
        // Sends the literal string "null" as the gender, not a JSON null, so the key is present in
        // the body.
        setPreferenceGender("null", action);
    }

    public void setPreferenceGender(String gender, onAction action) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("desiredCountry", "null");
            // Only a Java null leaves the gender key out of the body.
            if (gender != null )
                jsonObject.put("gender", gender);
            jsonObject.put("_id", UserManager.getUserMongoId());
        } catch (JSONException e){
            e.printStackTrace();
        }
        changeRouletteSettings(jsonObject, action);
    }

    public void setPreferenceUbication(String continents, onAction action) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The regions string is sent unchanged as a single value.
            jsonObject.put("desiredRegions", continents);
            jsonObject.put("_id", UserManager.getUserMongoId());
            jsonObject.put("desiredCountry", "null");
        } catch (JSONException e){
            e.printStackTrace();
        }
        changeRouletteSettings(jsonObject, action);
    }


    // post task
    public void changeRouletteSettings(JSONObject settings, onAction action) {
        // Each call starts a new task. AsyncTask.execute must be called from the main thread.
        ChangeSettingsTask task = new ChangeSettingsTask(settings, action);
        task.execute();
    }

    private class ChangeSettingsTask extends AsyncTask<Void,Void, JSONObject> {

        JSONObject settings;
        onAction action;

        ChangeSettingsTask( JSONObject settings, onAction action){
            this.settings = settings;
            this.action = action;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return RequestManager.getInstance().changeRouletteSettings(settings);
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            super.onPostExecute(object);
            // Success requires the reply's success field to read as the string "ok". A missing
            // field gives an empty string, which leads to onError.
            if ("ok".equals(object.optString("success"))) {
                action.onSuccess();
            } else {
                action.onError();
            }
        }
    }



    public interface onAction {
        public void onSuccess();
        public void onError();
    }
}
