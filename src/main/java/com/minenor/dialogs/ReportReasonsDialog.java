/*
 * Offers four report reasons for the current call opponent and, on a tap, POSTs a report whose URL
 * path carries the logged-in user's id, the opponent's id and a numeric reason code. Both ids are
 * captured once in onCreateView, so the host activity must be a LoggedInActivity and QBManager
 * must hold an opponent when the view is built. A successful response shows a toast, dismisses the
 * dialog, ends the call through QBManager and moves the roulette pager to page 1. A failed or
 * unsuccessful response only shows a toast.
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

public class ReportReasonsDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Set in onCreateView and read when a report is sent; both stay null until the view has been
     * created.
     */
    private String loggedUserMongoID;
    private String currentOpponentMongoID;

    private View mView;
    LinearLayout offensive,underage,nuty,other;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.dialog_report_reasons, container);

        offensive=(LinearLayout)mView.findViewById(R.id.offensive);
        underage=(LinearLayout)mView.findViewById(R.id.underage);
        nuty=(LinearLayout)mView.findViewById(R.id.nuty);
        other=(LinearLayout)mView.findViewById(R.id.other);

        // The cast throws ClassCastException if the dialog is shown from any other activity type.
        loggedUserMongoID=((LoggedInActivity)getActivity()).getLoggedUserMongoID();
        // The opponent is fixed here, so a report always targets whoever was the opponent when the
        // dialog was opened, even if that changes while it is visible.
        currentOpponentMongoID=QBManager.getInstance().getOpponent().getId();


        offensive.setOnClickListener(this);
        underage.setOnClickListener(this);
        nuty.setOnClickListener(this);
        other.setOnClickListener(this);
        return mView;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }


    @Override
    public void onClick(View view) {

        // Each option maps to the reason code appended as the last path segment: nuty 0, underage
        // 1, offensive 2, other 3. Only these four views get this listener, so the default branch
        // is not expected to run.
        switch (view.getId()){
            case R.id.offensive:
                //Reason is 2
                reportOpponentGivenMongoIdAndReason(currentOpponentMongoID,2);

                break;
            case R.id.underage:
                //Reason is 1
                reportOpponentGivenMongoIdAndReason(currentOpponentMongoID,1);

                break;
            case R.id.nuty:
                //Reason is 0
                reportOpponentGivenMongoIdAndReason(currentOpponentMongoID,0);

                break;
            case R.id.other:
                //Reason is 3
                reportOpponentGivenMongoIdAndReason(currentOpponentMongoID,3);
                break;

            default:
                // do nothing
        }

    }




    @DebugLog
    private void reportOpponentGivenMongoIdAndReason(String opponentMongoIDParam, int reportReasonParam) {

        // All data travels in the path and the request body is null; for example, reason 1 against
        // opponent id abc gives .../users-auth/<logged id>/report/abc/1.
        String reportURL = "https://api.videochat.example/app/users-auth/" + loggedUserMongoID + "/report/" + opponentMongoIDParam+"/"+reportReasonParam;

        Crashlytics.log(Log.DEBUG, "FUCK", "--->reportOpponentGivenMongoIdAndReason: " + reportURL);


        // prepare the Request
        TokenizedJsonObjectRequest reportUserRequest = new TokenizedJsonObjectRequest(Request.Method.POST, reportURL, null,
                new Response.Listener<JSONObject>() {
                    @DebugLog
                    @Override
                    public void onResponse(JSONObject response) {

                        Crashlytics.log(Log.DEBUG, "PETICION", "---> reportar desnudes: " + response.toString());


                        processReportResponse(response);

                    }
                }, new Response.ErrorListener() {
                    @DebugLog
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Crashlytics.log(Log.ERROR, "FUCK", "--->reportOpponentGivenMongoIdAndReason onErrorResponse: " + VolleyErrorHelper.getMessage(error));

                        // The response can arrive after the dialog is detached; without this check
                        // makeText would receive a null context.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), R.string.could_not_connect_to_server, Toast.LENGTH_SHORT).show();


                    }
                }
        );



        // If the dialog is already detached here, the request is never queued and the user gets no
        // feedback.
        if (getActivity() != null)
            LollipopSingleton.getInstance(getActivity().getApplicationContext()).addToRequestQueue(reportUserRequest);


    }

    @DebugLog
    private void processReportResponse(JSONObject reportResponse) {
        // optBoolean yields false when success is absent or not a boolean, so such responses count
        // as failures.
        if (reportResponse.optBoolean("success")){

            // Side effects run only while attached, since the pager update needs the host
            // activity. dismissAllowingStateLoss is used because the callback may arrive after the
            // activity saved its state, where plain dismiss would throw.
            if (getActivity() != null) {



                //Toast ok, report worked
                Toast.makeText(MyApplication.getContext(), MyApplication.getContext().getString(R.string.user_reported), Toast.LENGTH_SHORT).show();

                //Dismiss fragment
                dismissAllowingStateLoss();

                //END CALL
                QBManager.getInstance().endCall("User was reported");

                //SET PAGER TO 1
                if (((LoggedInActivity)getActivity()).getRouletteExternalFragment().getmRouletteInternalDesactivableViewPager()!=null) {
                    ((LoggedInActivity) getActivity()).getRouletteExternalFragment().getmRouletteInternalDesactivableViewPager().setCurrentItem(1, false);
                }
            }

        }else{
            // The application context lets this toast show even when the dialog is no longer
            // attached.
            Toast.makeText(MyApplication.getContext(), MyApplication.getContext().getString(R.string.error_during_operation), Toast.LENGTH_SHORT).show();

        }

    }
}
