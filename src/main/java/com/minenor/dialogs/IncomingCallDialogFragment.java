/*
 * Presents an incoming private call as a non-cancelable dialog. It reads the caller's details from
 * its arguments, shows the name, country and a circle-cropped avatar, runs two ripple animations,
 * and rings or vibrates according to the ringer mode. Rejecting sends a reject push for the
 * caller's QB id. Answering forwards the caller's details to LoggedInActivity in an intent. A 19
 * second timer dismisses the dialog with a missed-call toast if it is still showing. The buttons
 * and onDestroy stop the animation, ringtone and vibration, and onDestroy also releases the
 * player.
 */
package com.minenor.dialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.minenor.R;
import com.minenor.activities.LoggedInActivity;
import com.minenor.util.CircleAnimation;
import com.minenor.util.Functions;

import hugo.weaving.DebugLog;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class IncomingCallDialogFragment extends DialogFragment {

	/**
	 * These stay empty until onViewCreated copies them from the arguments; a key missing from the
	 * arguments sets its field to null.
	 */
	private String callerMongoID = "";
	private String callerQBID = "";
	private String callerName = "";
	private String callerAvatarURL = "";
	private String callerCountry = "";
	/**
	 * Forwarded unchanged into the answer intent under the same key it was read from.
	 */
	private boolean isAppSessionNeeded = false;
	private CircleAnimation rippleBackground1;
	private CircleAnimation rippleBackground2;
	private View mView;

	/**
	 * Both are created in ringTone at the end of onViewCreated and are null before that.
	 */
	private MediaPlayer mRingtone;
	private Vibrator vibrator;
	
	public String getCallerName(){
		return callerName;
	}

	@DebugLog
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.dialog_incoming_call, container);
		return mView;
	}

	public String getCallerMongoID(){
		return callerMongoID;
	}

	@DebugLog
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle bundle = getArguments();

		// Without arguments every field keeps its empty default, so answering later fails the QB
		// id check and only shows the error toast.
		if (bundle!=null) {
			callerAvatarURL = bundle.getString("sender_avatar_url");
			callerQBID = bundle.getString("sender_qb_id");
			callerMongoID = bundle.getString("sender_id");
			callerName = bundle.getString("sender_name");
			callerCountry = bundle.getString("sender_country");
			isAppSessionNeeded = bundle.getBoolean("PRIVATE_CALL_SESSION_NEEDED_FLAG", false);
			// isEmpty() is called for its side effect of unparcelling the bundle, so the log line
			// below prints the entries rather than just a parcel size.
			bundle.isEmpty();
			Crashlytics.log(Log.DEBUG,"FUCK", "--->PRIVATE InternalCallDialog onViewCreated->:"+bundle);
		}

		final ImageView callerAvatarImageView = (ImageView) mView.findViewById(R.id.caller_avatar_imageview_dialog);

		TextView username_text = (TextView) mView.findViewById(R.id.caller_name_textview_dialog);
		TextView username_country = (TextView) mView.findViewById(R.id.caller_country_textview_dialog);

		username_text.setText(callerName);
		username_country.setText(callerCountry);

		if ( getActivity() != null){
			// The default avatar shows while the image loads and whenever the load fails.
			Glide.with(getActivity()).load(callerAvatarURL).placeholder(R.drawable.default_avatar).error(R.drawable.default_avatar).bitmapTransform(new CropCircleTransformation(getActivity())).into(callerAvatarImageView);
		}
		rippleBackground1=(CircleAnimation) mView.findViewById(R.id.content);
		rippleBackground2=(CircleAnimation) mView.findViewById(R.id.content1);
		ImageView rejectCallButton = (ImageView) mView.findViewById(R.id.reject_call_button_in_dialog);
		// Reject order: send the reject push, silence the dialog, then dismiss. The push still
		// goes out even if getActivity() is null.
		rejectCallButton.setOnClickListener(new View.OnClickListener() {
			@DebugLog
			@Override
			public void onClick(View view) {
				Crashlytics.log(Log.DEBUG,"FUCK", "--->No contestar");
				Functions.sendRejectCallPushGivenCallerQBID(callerQBID,getActivity());
				stopAnimation();
				if (mRingtone != null && mRingtone.isPlaying())
					mRingtone.stop();
				// vibrator is non-null here because ringTone runs in onViewCreated before any
				// click can be handled.
				if (vibrator.hasVibrator()) {
					vibrator.cancel();
				}
				dismissAllowingStateLoss();
			}
		});

		ImageView pickUpCallButton = (ImageView) mView.findViewById(R.id.pick_up_call);
		pickUpCallButton.setOnClickListener(new View.OnClickListener() {
			@DebugLog
			@Override
			public void onClick(View view) {
				Crashlytics.log(Log.DEBUG,"FUCK", "--->pickUpCallButton onClick");
				stopAnimation();
				if (mRingtone != null && mRingtone.isPlaying())
					mRingtone.stop();
				if (vibrator.hasVibrator()) {
					vibrator.cancel();
				}
				// With no activity the click silences the call but leaves the dialog open, since
				// the dismiss is inside this branch.
				if ( getActivity() != null){
					// A null, empty or whitespace-only QB id cannot start a call, so the user gets
					// an error toast instead.
					if(!Functions.isNullOrTrimmedEmpty(callerQBID)){
						//Empezamos llamada privada
						Intent privateCallIntent = new Intent(getActivity(), LoggedInActivity.class);
						privateCallIntent.putExtra("sender_name",callerName);
						privateCallIntent.putExtra("sender_avatar_url",callerAvatarURL);
						privateCallIntent.putExtra("sender_id",callerMongoID);
						privateCallIntent.putExtra("sender_qb_id",callerQBID);
						privateCallIntent.putExtra("sender_country",callerCountry);
						privateCallIntent.putExtra("PRIVATE_CALL_KEY",true);
						privateCallIntent.putExtra("PRIVATE_CALL_SESSION_NEEDED_FLAG",isAppSessionNeeded);
						// CLEAR_TOP with SINGLE_TOP reuses an existing LoggedInActivity,
						// delivering the intent to it instead of stacking a new instance.
						privateCallIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

						Bundle onlyForLoggingExtras = privateCallIntent.getExtras();
						// As above, isEmpty() unparcels the extras so the log shows their
						// contents.
						onlyForLoggingExtras.isEmpty();
						Crashlytics.log(Log.DEBUG,"CALLFRIEND", "--->PRIVATE Contestando (GREEN BUTTON)->:"+onlyForLoggingExtras);

						// When the host already is a LoggedInActivity, the intent goes to it
						// through its own method rather than through startActivity.
						if (getActivity() instanceof LoggedInActivity) {
							((LoggedInActivity)getActivity()).setNewIntentWithoutOnPause(privateCallIntent);
						} else {
							getActivity().startActivity(privateCallIntent);
						}

					} else {
						Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
						Crashlytics.log(Log.ERROR,"FUCK", "--->PRIVATE CANT PICKUP CALL, CALLER QBID IS EMPTY");
					}
					dismissAllowingStateLoss();
				}
			}
		});

		startAnimation();
		ringTone();

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (getDialog().getWindow() != null)
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Back presses and outside touches are ignored, so the dialog closes only through the two
		// buttons or the timeout.
		getDialog().setCancelable(false);

		//Short Timeout Handler
		Handler noAnswerHandler = new Handler();

		// The runnable stays posted after the dialog closes, so it acts only while the fragment is
		// still attached and visible.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null && isVisible()) {
					Crashlytics.log(Log.DEBUG, "FUCK", "--->PRIVATE ANSWER TIMEOUT FIRING");
					Toast.makeText(getActivity(), getString(R.string.missed_call), Toast.LENGTH_SHORT).show();
					dismissAllowingStateLoss();
				} else {
					Crashlytics.log(Log.DEBUG, "FUCK", "--->PRIVATE ANSWER TIMEOUT NOT NEEDED (Dialog)");
				}
			}
		};

		// Equal to 19 seconds.
		noAnswerHandler.postDelayed(r, 19000L);
		Crashlytics.log(Log.DEBUG, "FUCK", "--->PRIVATE REGISTERING ANSWER TIMEOUT HANDLER (DIALOG)");

	}

	private void startAnimation() {
		// Both ripples are driven by the first one's running state, which assumes the two start
		// and stop together.
		if(!rippleBackground1.isCircleAnimationRunning()) {
			rippleBackground1.startRippleAnimation();
			rippleBackground2.startRippleAnimation();
		}
	}

	private void stopAnimation(){
		if(rippleBackground1.isCircleAnimationRunning()) {
			rippleBackground1.stopCircleAnimation();
			rippleBackground2.stopCircleAnimation();
		}

	}

	@DebugLog
	private void ringTone() {
		// Runs from onViewCreated, where an activity is expected to be attached.
		AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		// MediaPlayer.create returns null when the player cannot be set up; the null checks
		// elsewhere and the try around start cover that.
		mRingtone = MediaPlayer.create(getActivity().getApplicationContext(), notification);
		Crashlytics.log(Log.DEBUG,"FUCK", "--->PRIVATE RINGER IS STARTING TO PLAY ");
		// Silent mode does nothing, vibrate mode gives one 3 second buzz, and normal mode plays
		// the default ringtone once.
		switch (am.getRingerMode()) {
			case AudioManager.RINGER_MODE_SILENT:
				Crashlytics.log(Log.DEBUG,"FUCK", "--->PRIVATE RINGER_MODE_SILENT");
				break;
			case AudioManager.RINGER_MODE_VIBRATE:
				Crashlytics.log(Log.DEBUG,"FUCK", "--->PRIVATE RINGER_MODE_VIBRATE");
				vibrator.vibrate(3000L);
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				Crashlytics.log(Log.DEBUG,"FUCK", "--->PRIVATE RINGER_MODE_NORMAL");
				try {
					mRingtone.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				Crashlytics.log(Log.DEBUG,"FUCK", "--->PRIVATE DEFAULT RINGER_MODE");
				break;
		}
	}

	@DebugLog
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopAnimation();
		if (mRingtone != null && mRingtone.isPlaying()) {
			mRingtone.stop();
		}
		if (mRingtone != null) {
			mRingtone.release();
			mRingtone = null;
		}
		if (vibrator != null && vibrator.hasVibrator()) {
			vibrator.cancel();
		}
	}
}
