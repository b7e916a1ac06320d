/*
 * Shows a small untitled dialog with two choices about the current call opponent: block them
 * through an HTTP POST, or switch to a report-reasons dialog. The logged user's ID comes from the
 * hosting LoggedInActivity and the opponent's ID from the QBManager singleton. Both are captured
 * once in onCreateView and reused later by the block request. A successful block shows a toast,
 * closes this dialog, ends the call and, when the roulette pager exists, moves it to page 1. A
 * failed request or an unsuccessful reply only shows an error toast.
 */
package com.minenor.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.LoggedInActivity;
import com.minenor.managers.QBManager;
import com.minenor.util.LollipopSingleton;
import com.minenor.util.TokenizedJsonObjectRequest;
import com.minenor.util.VolleyErrorHelper;

import hugo.weaving.DebugLog;

import org.json.JSONObject;

public class BlockOrReportUserDialog extends DialogFragment{

    private View mView;
    /**
     * Both layouts are plain clickable rows looked up from the inflated layout; they act as the
     * dialog's two buttons.
     */
    LinearLayout dontLikeUserItemLayout;

    LinearLayout reportUserItemLayout;

    /**
     * Filled in onCreateView and read later by blockOpponentGivenMongoID to build the request
     * path.
     */
    private String loggedUserMongoID;
    private String currentOpponentMongoID;

    public BlockOrReportUserDialog(){
        // Empty constructor is required for DialogFragment
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.dialog_report, container);

        dontLikeUserItemLayout = (LinearLayout) mView.findViewById(R.id.dontlike);
        reportUserItemLayout = (LinearLayout) mView.findViewById(R.id.report_user_icon);

        // The cast requires the dialog to be shown from a LoggedInActivity; any other host throws
        // ClassCastException here.
        loggedUserMongoID = ((LoggedInActivity) getActivity()).getLoggedUserMongoID();
        // Captured when the view is created, so a block click targets the opponent present when
        // the dialog opened, not whoever is connected at click time.
        currentOpponentMongoID = QBManager.getInstance().getOpponent().getId();

        dontLikeUserItemLayout.setOnClickListener(new View.OnClickListener() {
            @DebugLog
            @Override
            public void onClick(View v){
                blockOpponentGivenMongoID(currentOpponentMongoID);
            }
        });

        reportUserItemLayout.setOnClickListener(new View.OnClickListener() {
            @DebugLog
            @Override
            public void onClick(View v){
                // This dialog is closed before the report dialog is shown, so only one of the two
                // is on screen; allowing state loss avoids an exception if the activity state was
                // already saved.
                dismissAllowingStateLoss();
                ReportReasonsDialog reportReasonsDialog = new ReportReasonsDialog();
                reportReasonsDialog.show(getFragmentManager(), "ReportUserDialog");
            }
        });

        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Removes the title bar and the default window background, so only the inflated layout's
        // own drawing is visible.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    // request to block user
    @DebugLog
    private void blockOpponentGivenMongoID(String opponentMongoId){
        // The path has the form /users-auth/{logged user}/blocked/{opponent}. The POST sends a
        // null body, so the two IDs in the path are all the server receives.
        String blockURL = "https://api.example/app/users-auth/" + loggedUserMongoID + "/blocked/" + opponentMongoId;
        Crashlytics.log(Log.DEBUG, "FUCK", "--->blockOpponentGivenMongoID URL: " + blockURL);

        TokenizedJsonObjectRequest blockUserRequest = new TokenizedJsonObjectRequest(Request.Method.POST, blockURL, null,
                new Response.Listener<JSONObject>() {
                    @DebugLog
                    @Override
                    public void onResponse(JSONObject response) {
                        Crashlytics.log(Log.DEBUG, "PETICION", "---> reportar desnudes: " + response.toString());
                        processBlockResponse(response);
                    }
                }, new Response.ErrorListener() {
                @DebugLog
                @Override
                public void onErrorResponse(VolleyError error) {
                    Crashlytics.log(Log.ERROR, "FUCK", "--->blockCurrentOpponent onErrorResponse: " + VolleyErrorHelper.getMessage(error));
                    Toast.makeText(MyApplication.getContext(), R.string.error_during_operation, Toast.LENGTH_SHORT).show();
                }
        });

        // The request runs asynchronously on the shared queue, so its listeners can fire after
        // this dialog has already been dismissed.
        LollipopSingleton.getInstance(MyApplication.getContext()).addToRequestQueue(blockUserRequest);


    }

    // processes block success (JSON) response
    @DebugLog
    private void processBlockResponse(JSONObject blockResponse){

        // optBoolean yields false when "success" is missing or not a boolean, so a reply such as
        // {} takes the error-toast branch.
        if (blockResponse.optBoolean("success")) {
            // A detached fragment has no activity; in that case the success toast, dismissal, call
            // ending and pager switch are all skipped.
            if (getActivity() != null) {
                Toast.makeText(MyApplication.getContext(), MyApplication.getContext().getString(R.string.user_blocked), Toast.LENGTH_SHORT).show();

                dismissAllowingStateLoss();
                // Block will also disconnect users
                QBManager.getInstance().endCall("User was blocked");

                // Jumps the roulette inner pager to page 1 without animation; skipped when that
                // pager has not been created.
                if (((LoggedInActivity) getActivity()).getRouletteExternalFragment().getmRouletteInternalDesactivableViewPager() != null) {
                    ((LoggedInActivity) getActivity()).getRouletteExternalFragment().getmRouletteInternalDesactivableViewPager().setCurrentItem(1, false);
                }
            }
        } else {
            Toast.makeText(MyApplication.getContext(), MyApplication.getContext().getString(R.string.error_during_operation), Toast.LENGTH_SHORT).show();
        }
    }



}
