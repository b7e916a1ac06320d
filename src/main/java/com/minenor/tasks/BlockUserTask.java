/*
 * Sends the block request for one user in the background, then on the main thread shows a toast
 * and, on success, finishes the given activity.
 */
package com.minenor.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.minenor.R;
import com.minenor.managers.RequestManager;

import org.json.JSONObject;

/**
 * Blocks the given user. On success the screen showing that user is closed.
 */
public class BlockUserTask extends AsyncTask<Void, Void, JSONObject> {

    private String userToBlockMongoID;
    private Activity activity;

    public BlockUserTask(String userToBlockMongoID, Activity activity) {
        this.userToBlockMongoID = userToBlockMongoID;
        this.activity = activity;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        return RequestManager.getInstance().blockUser(userToBlockMongoID);
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);
        Crashlytics.log(Log.DEBUG, "FUCK", "--->BlockUserTask response: " + response);
        // A null or closing activity gets neither a toast nor a finish, though the block request
        // has already been sent.
        if (activity == null || activity.isFinishing()) return;
        // A missing or non-boolean "success" counts as failure, as in BlockOrReportUserDialog.
        if (response.optBoolean("success")) {
            Toast.makeText(activity, R.string.user_blocked, Toast.LENGTH_SHORT).show();
            // The toast is shown first, then the screen showing the blocked user is closed.
            activity.finish();
        } else {
            Toast.makeText(activity, R.string.error_during_operation, Toast.LENGTH_SHORT).show();
        }
    }
}
