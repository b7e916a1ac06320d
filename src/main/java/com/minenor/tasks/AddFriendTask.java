/*
 * Sends the add-friend request for one user off the main thread through RequestManager. Back on
 * the main thread it shows one toast, for a connection failure, a success or an error, and then
 * runs the optional runnable.
 */
package com.minenor.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.minenor.R;
import com.minenor.managers.RequestManager;

import org.json.JSONObject;

/**
 * Sends the friend request (or accepts one) for the given user. The runnable runs once the
 * request is done, whatever its result.
 */
public class AddFriendTask extends AsyncTask<Void, Void, JSONObject> {

    private String userToAddMongoId;
    private Context context;
    private Runnable runnableForPostExecute;

    public AddFriendTask(String userToAddMongoId, Context context, Runnable runnableForPostExecute) {
        this.userToAddMongoId = userToAddMongoId;
        this.context = context;
        this.runnableForPostExecute = runnableForPostExecute;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        return RequestManager.getInstance().addUserToFriends(userToAddMongoId);
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);
        Crashlytics.log(Log.DEBUG, "FUCK", "--->AddFriendTask response: " + response);
        // A null context only skips the toasts; the runnable below still runs.
        if (context != null) {
            // An empty object means the request itself failed.
            if (response.length() == 0) {
                Toast.makeText(context, R.string.could_not_connect_to_server, Toast.LENGTH_SHORT).show();
            } else if (response.optBoolean("success")) {
                Toast.makeText(context, R.string.success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.error_during_operation, Toast.LENGTH_SHORT).show();
            }
        }
        // Runs after the toast and whatever the result was.
        if (runnableForPostExecute != null) runnableForPostExecute.run();
    }
}
