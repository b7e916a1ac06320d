/*
 * Places a call to a chosen friend through the mosaic manager on a background thread. On the main
 * thread it then re-enables the tapped image. If an intent came back and the main logged-in
 * activity still exists, it closes the calling screen and hands that intent to the logged-in
 * activity.
 */
package com.minenor.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.minenor.managers.MosaicManager;

import hugo.weaving.DebugLog;

public class CallFriendTask extends AsyncTask<Void, Void, Intent> {

    private Context context;
    private ImageView imageView;

    private String userId, userName, userPhoto;

    @DebugLog
    public CallFriendTask(String userId, String userName, String userPhoto, Context context, ImageView imageView) {
        this.imageView = imageView;
        this.context = context;

        this.userId = userId;
        this.userName = userName;
        this.userPhoto = userPhoto;
    }

    @Override
    protected Intent doInBackground(Void... params) {

        return MosaicManager.getInstance().callSelectedFriend(LoggedInActivity.INSTANCE, userName, userId, userPhoto);
    }

    @Override
    protected void onPostExecute(Intent response) {
        super.onPostExecute(response);
        // Re-enabled in every outcome, whether or not an intent was returned.
        imageView.setEnabled(true);
        if (response != null && LoggedInActivity.INSTANCE!=null) {
            ((Activity)context).finish();
            LoggedInActivity.INSTANCE.setNewIntentWithoutOnPause(response);
        }

    }
}
