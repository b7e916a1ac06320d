/*
 * Shows a rating dialog with no title that the back key cannot dismiss, and the number of stars
 * chosen decides what happens next: four or five stars open the app's store page, one to three
 * show a feedback box whose text is posted to the backend, and the close button ends it. The
 * Builder puts the package name and app name into the fragment arguments. onCreate reads them
 * back, and onSaveInstanceState writes them again so a recreated fragment keeps them.
 * onCreateDialog must call initializeUiFields first, since the star tint and every listener use
 * the views it looks up.
 */
package com.minenor.util.rateme;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.minenor.R;
import com.minenor.util.LollipopSingleton;
import com.minenor.util.TokenizedJsonObjectRequest;

import hugo.weaving.DebugLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * RateMeDialog it is a Class to generate DialogFragment used to Rate the App.
 */
public class RateMeDialog extends DialogFragment {
    private static final String TAG = RateMeDialog.class.getSimpleName();
    private static final String MARKET_CONSTANT = "market://details?id=";
    private static final String GOOGLE_PLAY_CONSTANT = "http://play.google.com/store/apps/details?id=";

    private RatingBar ratingBar;
    private LayerDrawable stars;
    private View mView;
    private String appPackageName;
    private String appName;
    private EditText feedback;
    /**
     * Last whole-star rating reported by the listener; it starts at 0 and is put back onto the bar
     * once the listener is attached.
     */
    private int defaultStarsSelected;
    private Button close;
    private Button sendFeedBack;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        initializeUiFields();
        Log.d(TAG, "All components were initialized successfully");

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps cannot close it, so the dialog ends through the rating,
        // close or send paths below.
        dialog.setCancelable(false);
        dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        // Element "Full star"
        stars.getDrawable(2).setColorFilter(
                getResources().getColor(R.color.rateme__dialog_gold), PorterDuff.Mode.SRC_ATOP);
        // If the user rate 4 stars or more:
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // With a step size of 1 the values are whole stars: 5 or 4 open the store and
                // close the dialog, 3, 2 or 1 show the feedback field and send button, and 0 hides
                // them again.
                if (rating >= 4) {
                    // User selected 4 or more stars - open the store page
                    RateMeDialog.this.rateApp();
                    Log.d(TAG, "Yes: open the Google Play Store");
                    RateMeDialogTimer.setOptOut(RateMeDialog.this.getActivity(), true);
                    feedback.setVisibility(View.GONE);
                    sendFeedBack.setVisibility(View.GONE);
                    RateMeDialog.this.dismiss();
                } else if (rating > 0) {
                    feedback.setVisibility(View.VISIBLE);
                    sendFeedBack.setVisibility(View.VISIBLE);
                } else {
                    feedback.setVisibility(View.GONE);
                    sendFeedBack.setVisibility(View.GONE);
                }
                // Save selected number of stars
                defaultStarsSelected = (int) rating;
            }
        });
        // Step Size == 1 -> user can select only full stars,
        ratingBar.setStepSize(1);
        // On a new instance the field is still 0, so the bar starts empty.
        ratingBar.setRating(defaultStarsSelected);

        // Configure button for sending feedback
        configureButton();
        try {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RateMeDialog.this.dismiss();
                    // The preferences are cleared before setOptOut runs, so the opt-out flag is
                    // written after the wipe instead of being erased by it.
                    RateMeDialogTimer.clearSharedPreferences(getActivity());
                    Log.d(TAG, "Clear the shared preferences");
                    RateMeDialogTimer.setOptOut(RateMeDialog.this.getActivity(), true);
                }
            });
        } catch (Exception ex) {
            // If attaching the close listener throws, the dialog is dismissed at once rather than
            // shown without a working close button.
            Log.w(TAG, "Error while closing the dialog", ex);
            dismiss();
        }

        dialog.setContentView(mView);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            appPackageName = getArguments().getString("appPackageName");
            appName = getArguments().getString("appName");
        }

        // Saved state is read after the arguments, so on recreation it overrides them; both use
        // the keys the Builder writes.
        if (savedInstanceState != null) {
            appPackageName = savedInstanceState.getString("appPackageName");
            appName = savedInstanceState.getString("appName");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("appPackageName", appPackageName);
        outState.putString("appName", appName);
    }

    private void initializeUiFields() {
        mView = View.inflate(getActivity(), R.layout.rateme__dialog_message, null);
        feedback = (EditText) mView.findViewById(R.id.feedback);
        close = (Button) mView.findViewById(R.id.buttonClose);
        sendFeedBack = (Button) mView.findViewById(R.id.buttonThanks);
        ratingBar = (RatingBar) mView.findViewById(R.id.ratingBar);
        // The cast expects the bar's progress drawable to be a LayerDrawable, and onCreateDialog
        // tints its layer 2.
        stars = (LayerDrawable) ratingBar.getProgressDrawable();
    }

    @DebugLog
    private void configureButton() {
        sendFeedBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }

    private void rateApp() {
        try {
            // Tries the market URI for the store app first, for example the market prefix followed
            // by com.minenor; if no activity can handle it, the same id is opened as a store web
            // page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_CONSTANT + appPackageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_CONSTANT + appPackageName)));
        }
    }

    /**
     * Method used to send User Feedback to the Developers
     *
     * If the description field it is empty, will show a warning message
     */
    @DebugLog
    public void sendFeedback() {
        // The trim is only used to test for emptiness: "   " counts as empty and shows the warning
        // toast with the dialog still open, while non-empty text is sent with its original
        // spacing.
        String textBody = feedback.getText().toString().trim();
        if (!textBody.isEmpty()) {
            // Move to not display again once the user click in the send feedback button
            RateMeDialogTimer.setOptOut(getActivity(), true);
            Toast.makeText(getActivity(), getResources().getString(R.string.rateme__feedback_thank), Toast.LENGTH_LONG).show();
            // The dialog closes before the request is built; the text is still read from the
            // feedback view, which this fragment keeps a reference to.
            dismiss();

            // Params to send to the server
            Map<String, String> params = new HashMap<>();
            params.put("email_content", feedback.getText().toString());

            // The user never sees either outcome and nothing is retried: the thank-you toast has
            // already appeared, and both callbacks only write to the Crashlytics log.
            TokenizedJsonObjectRequest sendFeedbackRequest = new TokenizedJsonObjectRequest(Request.Method.POST,
                    "https://api.sweets-backend.example/api/ajax-auth/sendUserCalification", params,
                    new Response.Listener<JSONObject>() {
                        @Override
                        @DebugLog
                        public void onResponse(JSONObject response) {
                            Crashlytics.log(Log.DEBUG, "FUCK", "--->RATEME sendFeedback SUCCESS");
                        }
                    }, new Response.ErrorListener() {
                @Override
                @DebugLog
                public void onErrorResponse(VolleyError error) {
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->RATEME sendFeedback FAILED");
                }
            });
            LollipopSingleton.getInstance(getActivity()).addToRequestQueue(sendFeedbackRequest);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.rateme__dialog_feedback_message), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A builder class for RateMeDialog fragment
     */
    public static class Builder {

        private final String appPackageName;
        private final String appName;


        public Builder(String currentAppPackageName, String currentAppName) {
            this.appPackageName = currentAppPackageName;
            this.appName = currentAppName;
        }

        /**
         * Both names go into the argument bundle rather than plain fields, so onCreate can read
         * them again after the system recreates the fragment.
         */
        public RateMeDialog build() {
            RateMeDialog rateMeDialog = new RateMeDialog();
            Bundle bundle = new Bundle();
            bundle.putString("appPackageName", appPackageName);
            bundle.putString("appName", appName);
            rateMeDialog.setArguments(bundle);
            return rateMeDialog;
        }
    }
}
