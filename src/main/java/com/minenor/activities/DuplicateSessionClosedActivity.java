/*
 * Tells the user their session was closed elsewhere and blocks Back, so the OK button is the only
 * way forward. A launch extra decides where that button leads: either a full restart into the
 * intro tutorial, or a logout through the logged-in strategy followed by starting the intent it
 * returns. In both cases the screen then finishes itself.
 */
package com.minenor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.minenor.R;
import com.minenor.strategies.activities.LoggedInActivityStrategy;
import com.minenor.util.Functions;
import com.minenor.util.PreferencesHelper;

public class DuplicateSessionClosedActivity extends AppCompatActivity {
    /**
     * Read once from the launching intent in onCreate; false when the extra is absent.
     */
    boolean isAppFullStartNeeded = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Functions.canScreenCapture(this, PreferencesHelper.readBoolean(this, "sexy", false));
		Crashlytics.log(Log.DEBUG, "FUCK", "--->DuplicateSessionClosedActivity onCreate");
		setContentView(R.layout.activity_duplicate_session_closed);

		AppCompatButton mOkButton = (AppCompatButton) findViewById(R.id.ok_button_in_duplicate_login_activity);
        isAppFullStartNeeded = getIntent() != null && getIntent().getBooleanExtra("LOGOUT_PUSH_FULL_APP_START_NEEDED_FLAG", false);
		if (mOkButton != null) {
			mOkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    if(isAppFullStartNeeded) {
                        Intent intent = new Intent(DuplicateSessionClosedActivity.this, TutorialAppIntro.class);
                        // Clears the whole task so the tutorial becomes the only screen left.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(DuplicateSessionClosedActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // The intent actually started is whatever logOut returns for this
                        // activity.
                        startActivity(LoggedInActivityStrategy.logOut(DuplicateSessionClosedActivity.this, null));
                        finish();
                    }
				}
			});
		}
	}


	/**
	 * Left empty so Back cannot dismiss the screen without going through the OK button.
	 */
	@Override
	public void onBackPressed() {
		// do nothing.
	}
}
