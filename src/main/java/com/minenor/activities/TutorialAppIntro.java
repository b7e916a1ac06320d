/*
 * Entry screen that shows four tutorial slides unless the "showtuto" preference is true, in which
 * case it opens SplashActivity and closes itself. Before that choice it migrates stored
 * preferences and logs the start of the run with the GMT time. The skip, done, slide-change and
 * next callbacks are empty, so this class adds no behaviour to them.
 */
package com.minenor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.github.paolorotolo.appintro.AppIntro;
import com.minenor.R;
import com.minenor.util.Functions;
import com.minenor.util.PreferencesHelper;
import com.minenor.util.TutorialSlideFragment;

public class TutorialAppIntro extends AppIntro {

	@Override
	public void init(Bundle savedInstanceState) {
		
		PreferencesHelper.migratePreferences(getApplicationContext());
		Crashlytics.log(Log.DEBUG, "FUCK", "--->///////NEW RUN AT " + Functions.getGMTDatetime());
		
		// With the tutorial shown, the skip button is hidden, the separator color is 0 and the
		// progress button is disabled.
		if (!PreferencesHelper.readBoolean(this, "showtuto", false)) {

			addSlide(TutorialSlideFragment.newInstance(R.layout.intro_2, true, false));
			addSlide(TutorialSlideFragment.newInstance(R.layout.intro_2_1, false, false));
			addSlide(TutorialSlideFragment.newInstance(R.layout.intro2_2, false, false));
			addSlide(TutorialSlideFragment.newInstance(R.layout.intro_2_3, false, true));
			
			showSkipButton(false);
			setSeparatorColor(0);
			setProgressButtonEnabled(false);

		} else {			
			Intent intent = new Intent(this, SplashActivity.class);
			startActivity(intent);
            // No need for animations
            overridePendingTransition(0,0);
            // Closing here keeps the intro screen off the back stack.
            finish();
		}
	}

	@Override
	public void onSkipPressed() {
	}

	@Override
	public void onDonePressed() {
	}

	@Override
	public void onSlideChanged() {
	}

	@Override
	public void onNextPressed() {
	}
}
