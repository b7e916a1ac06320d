/*
 * Prompts the user to complete their profile in a dialog with no title and a transparent
 * background. Its single button opens ProfileActivity in public mode for the logged-in user. The
 * user id is read from preferences in onCreate, before any view exists, and is passed along in the
 * intent. Pressing the button does not dismiss this dialog.
 */
package com.minenor.dialogs;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.crashlytics.android.Crashlytics;
import com.minenor.R;
import com.minenor.activities.ProfileActivity;
import com.minenor.util.PreferencesHelper;

import hugo.weaving.DebugLog;

public class MissingUserInformationDialog extends DialogFragment {

    public static final String TAG = MissingUserInformationDialog.class.getSimpleName();

    /**
     * Holds the value stored under the "_id" preference, or null when none is stored; a null is
     * put into the intent extra as is.
     */
    private String loggedUserQuickBloxID;

    AppCompatButton mUpdateProfileButton;

    View mView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here rather than on the click, so the value is fixed when the fragment is created.
        loggedUserQuickBloxID = PreferencesHelper.readString(getActivity(),"_id", null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.dialog_missing_user_information, container);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Removing the title and clearing the window background leaves only the layout's own
        // shapes visible.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mUpdateProfileButton = (AppCompatButton) view.findViewById(R.id.updateProfileButton);
        mUpdateProfileButton.setOnClickListener(new View.OnClickListener() {
            @DebugLog
            @Override
            public void onClick(View view) {
                navToProfileActivity();
            }
        });
    }

    @DebugLog
    private void navToProfileActivity(){
        // With no activity attached, nothing opens and the case is only logged as an error.
        if ( getActivity() != null){
            final Intent profileActivityIntent = new Intent(getActivity(), ProfileActivity.class);
            profileActivityIntent.putExtra("ID_USUARIO_LOGUEADO",loggedUserQuickBloxID);
            // The extra keys "ID_USUARIO_LOGUEADO" and "PROFILE_TYPE" must match what
            // ProfileActivity reads.
            profileActivityIntent.putExtra("PROFILE_TYPE","public");
            // CLEAR_TOP with SINGLE_TOP brings back an existing ProfileActivity instead of
            // stacking another one on top of it.
            profileActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(profileActivityIntent);
        } else {
            Crashlytics.log(Log.ERROR, "FUCK", "--->WelcomeLollipopDialog: GetActivity : Null");
        }
    }
}
