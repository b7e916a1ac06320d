/*
 * Refreshes the profile avatar shown in ProfileActivity. The background step clears Glide's disk
 * cache and picks the avatar file to use; the main thread step then clears the memory cache and
 * loads either that file, if it exists, or a remote avatar address into the activity's image view.
 * It finishes by recording that an avatar is present and updating the form state.
 */
package com.minenor.activities;

import android.os.AsyncTask;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.managers.UserManager;
import com.minenor.util.PreferencesHelper;

import java.io.File;

class ReloadLocalAvatarTask extends AsyncTask<File, Void, File> {

    /**
     * Held for the whole task, and checked again before any UI work because the activity may
     * finish while the background step runs.
     */
    private ProfileActivity activity;

    ReloadLocalAvatarTask(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    protected File doInBackground(File... params) {
        // Force clear
        Glide.get(activity).clearDiskCache();
        // Uses the first file passed to execute, or the stored local avatar path when none is
        // passed.
        return params.length > 0 ? params[0] : new File(UserManager.getLocalAvatar());
    }

    @Override
    protected void onPostExecute(File myAvatarFile) {
        super.onPostExecute(myAvatarFile);
        // Skips the whole refresh when the activity is gone or finishing.
        if (activity != null && !activity.isFinishing()) {
            Glide.get(activity).clearMemory();
            final String photoUrl = PreferencesHelper.readString(activity, "photo", "");
            // An empty "photo" preference falls back to an address built from the stored "_id",
            // with "NOT_FOUND" when that is missing too.
            final String avatarUrl = photoUrl.isEmpty()  ? "https://api.photoshare.example/app/images/avatares/" + PreferencesHelper.readString(activity, "_id", "NOT_FOUND") + ".jpg" : photoUrl;
            Crashlytics.log(Log.DEBUG, "MY-AVATAR", "--->"  + ((myAvatarFile != null && myAvatarFile.exists()) ?  "loaded from disk" : "loaded from url"));
            // An existing local file wins over the address and also bypasses the memory cache, so
            // a just-replaced avatar is not served stale; on a load error the default avatar
            // drawable is shown.
            Glide.with(activity)
                    .load(myAvatarFile != null && myAvatarFile.exists() ? myAvatarFile : avatarUrl)
                    .skipMemoryCache(myAvatarFile != null && myAvatarFile.exists())
                    .error(R.drawable.default_avatar)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(activity.mUserImageView);

            // Set even when the load falls back to the address or to the default avatar.
            PreferencesHelper.writeBoolean(MyApplication.getContext(), "isAvatar", true);
            activity.setFormStateAndCircle(true);
        }
    }
}
