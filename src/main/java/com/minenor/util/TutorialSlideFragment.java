/*
 * Onboarding slide fragment that inflates whichever layout id newInstance stored in its arguments.
 * Two flags, also passed through the arguments, choose the extra behaviour. A swipe slide loads a
 * rotation animation. A terms slide wires one link that opens TermsDialog and one accept button
 * that stores a preference and restarts at SplashActivity.
 */
package com.minenor.util;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.minenor.R;
import com.minenor.activities.SplashActivity;
import com.minenor.dialogs.TermsDialog;

/**
 * A fragment that shows a static introductory slide for the onboarding.
 */
public class TutorialSlideFragment extends Fragment {

	/**
	 * Argument keys; newInstance writes them and onCreate reads them back, so the two must stay in
	 * sync.
	 */
	private static final String ARG_LAYOUT_RES_ID = "layoutResId";
	private static final String ARG_SWIPE = "swipr";
	private static final String ARG_TERM = "term";
	private int layoutResId;
	private boolean swipe_hand;
	private boolean term_btn;


	public TutorialSlideFragment() {

	}

	/**
	 * Builds the fragment through arguments rather than constructor fields, so the platform can
	 * recreate it with the same values; the public no-argument constructor above is needed for
	 * that recreation.
	 */
	public static TutorialSlideFragment newInstance(int layoutResId , boolean swipe,boolean terms) {
        TutorialSlideFragment newSlideFragment = new TutorialSlideFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_RES_ID, layoutResId);
		args.putBoolean(ARG_SWIPE, swipe);
		args.putBoolean(ARG_TERM, terms);
        newSlideFragment.setArguments(args);
        return newSlideFragment;
    }

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)){
			layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
		}


		// Bundle.getBoolean returns false for a missing key, so a slide built without these flags
		// behaves as a plain slide.
		swipe_hand = getArguments().getBoolean(ARG_SWIPE);
		term_btn = getArguments().getBoolean(ARG_TERM);

	}

	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View myview = inflater.inflate(layoutResId, container, false);

		// Every layout passed in must contain imageview_fondo_login, or setScaleType throws;
		// FIT_XY stretches the image to fill the view whatever its aspect ratio.
		ImageView fondo = (ImageView)myview.findViewById(R.id.imageview_fondo_login);
		fondo.setScaleType(ImageView.ScaleType.FIT_XY);

		Crashlytics.log(Log.DEBUG, "FUCK TUTO", String.valueOf(layoutResId));

		if (swipe_hand){

			AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_around_center_point);
		}
		// The terms controls are looked up only for a non-swipe slide with the terms flag set, so
		// only those layouts need link_terms and accept_terms.
		if (!swipe_hand && term_btn){

			TextView link_terms = (TextView) myview.findViewById(R.id.link_terms);

			AppCompatButton accept_terms = (AppCompatButton) myview.findViewById(R.id.accept_terms);

			link_terms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					TermsDialog newFragment = TermsDialog.newInstance();
					newFragment.show(getActivity().getSupportFragmentManager(), "dialog_report");

				}
			});

			accept_terms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// The flag is written before the activity finishes and SplashActivity starts,
					// so it is already stored when the next screen runs.
					PreferencesHelper.writeBoolean(getActivity(), "showtuto", true);
					getActivity().finish();
					Intent intent = new Intent(getActivity(), SplashActivity.class);
					startActivity(intent);
				}
			});

		}


		return  myview;
	}

}
