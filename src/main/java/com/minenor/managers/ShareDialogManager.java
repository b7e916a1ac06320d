/*
 * Shares a link to the app's Play Store page through the Facebook share dialog and hands the
 * published post id to a caller-supplied callback. onCreate must run before anything else: it
 * keeps the activity, creates the callback manager and the dialog, and registers the result
 * handler. show builds the link from the activity's package name, and the host activity must route
 * its onActivityResult here so the dialog's outcome reaches that handler. Cancel and error are
 * only logged, so the caller hears of success alone.
 */
package com.minenor.managers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

/**
 * Shares the app's store link on Facebook; a published post is reported with its id.
 */
public class ShareDialogManager {
    private static final String TAG = "FB_SHARE";

    private Activity activity;
    private ShareDialog shareDialog;
    private CallbackManager callbackManager;

    public void onCreate(Activity activity, final IShareFacebookCallback callback) {
        this.activity = activity;
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                callback.onShareSuccess(result.getPostId());
            }

            @Override
            public void onCancel() {
                Crashlytics.log(Log.DEBUG, TAG, "--->ShareDialogManager onCancel");
            }

            @Override
            public void onError(FacebookException e) {
                Crashlytics.log(Log.ERROR, TAG, "--->ShareDialogManager onError " + e.toString());
            }
        });
    }

    public void show(String title, String description) {
        // When the dialog cannot show link content, nothing is shown, logged or reported to the
        // callback.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentTitle(title)
                    .setContentDescription(description)
                    .setContentUrl(Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName()))
                    .build();
            shareDialog.show(content);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding none of onSuccess, onCancel or onError ever runs, because the
        // callback manager is what delivers the dialog's result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public interface IShareFacebookCallback {
        void onShareSuccess(String postId);
    }
}
