/*
 * Sends changed profile fields in the background and reports the outcome on the ProfileActivity
 * that started it. A non-empty response without a non-null "fail" counts as success: the fields
 * are stored locally through UserManager, then the activity shows a toast and closes. A response
 * containing "fail" opens EmailInUseDialog, and any other response shows a connection error.
 */
package com.minenor.activities;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.minenor.R;
import com.minenor.dialogs.EmailInUseDialog;
import com.minenor.managers.RequestManager;
import com.minenor.managers.UserManager;

import hugo.weaving.DebugLog;

import java.util.HashMap;

import org.json.JSONObject;

class UpdateProfileTask extends AsyncTask<Void, Void, JSONObject> {
    private HashMap<String, String> hash;
    private ProfileActivity activity;
    private int activityType;

    @DebugLog
    UpdateProfileTask(HashMap<String, String> hashToSend, ProfileActivity activity, int activityType) {
        this.hash = hashToSend;
        this.activity = activity;
        this.activityType = activityType;
    }


    protected JSONObject doInBackground(Void... params) {
        JSONObject response = RequestManager.getInstance().updateProfileInformation(hash);
        Crashlytics.log(Log.DEBUG, "GENDER_TEST", " HASH " + hash.keySet());


        // isNull is also true when "fail" is absent, so success means at least one key and no
        // non-null "fail"; only then are the fields stored, keyed by activityType.
        if (response.length() > 0 & response.isNull("fail") ) {
            UserManager.storeProfileUpdate(activityType,hash);


        }
        return response;

    }

    @Override
    @DebugLog
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        Crashlytics.log(Log.DEBUG, "PROFILE_DATA", " RESULT " + result.names());
        // The busy flag and form state are reset only if the activity is still alive; otherwise
        // the result is ignored.
        if (activity != null && !activity.isFinishing()) {
            activity.uploadBusy = false;
            activity.setFormStateAndCircle(true);


            if (result.length() > 0 & result.isNull("fail")) {

                Toast.makeText(activity, R.string.profile_updated, Toast.LENGTH_LONG).show();
                activity.finish();
            } else if (result.has("fail")) {

                EmailInUseDialog dialogo = new EmailInUseDialog();
                dialogo.show(activity.getSupportFragmentManager(), "EmailInUseDialog");
                Toast.makeText(activity, R.string.msg_email_invalid, Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(activity, R.string.could_not_connect_to_server, Toast.LENGTH_LONG).show();
            }
        }
    }

}
