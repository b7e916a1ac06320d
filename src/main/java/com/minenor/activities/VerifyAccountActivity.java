/*
 * Handles an account-verification link that opens this activity. On creation it shows an animated
 * "verifying" message, and if the launching intent is a VIEW action with data, it checks the link
 * prefix, reads the _id and token query values and posts them to the server through the shared
 * request queue. Every outcome after that point, whether a rejected link, a server answer or a
 * request error, shows a toast and then calls goToProperActivity, which replaces the whole task
 * with the next screen.
 */
package com.minenor.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.hanks.htextview.HTextView;
import com.hanks.htextview.HTextViewType;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.util.Functions;
import com.minenor.util.InsecureJsonObjectRequest;
import com.minenor.util.LollipopSingleton;
import com.minenor.util.VolleyErrorHelper;

import hugo.weaving.DebugLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VerifyAccountActivity extends Activity{
    public HTextView statusTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The splash screen layout is reused here; textView3 is the view that carries the animated
        // status text.
        setContentView(R.layout.activity_splashscreen);

        statusTextView = (HTextView) findViewById(R.id.textView3);
        statusTextView.setAnimateType(HTextViewType.EVAPORATE);
        statusTextView.animateText(getResources().getString(R.string.verifying));

        // The action is checked for null before equals, so the call cannot throw. If the intent is
        // not a VIEW with data, no request is made and no navigation happens, so the activity
        // stays on the verifying text.
        if((getIntent().getAction()!=null) && (getIntent().getData()!=null) && (getIntent().getAction().equals(Intent.ACTION_VIEW))) {
            final String candidateURL = getIntent().getData().toString();
            handleVerifyAccountIntentURL(candidateURL);
        }


    }

    @DebugLog
    private void handleVerifyAccountIntentURL(final String candidateURL) {
        // A link that lacks this exact prefix, including the "?", never reaches parsing; it gets
        // the problem toast and goes straight to the next screen.
        if(candidateURL.startsWith("https://api.lollipop.example/lollipop/users/verify?")) {
            final UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(candidateURL);

            // UrlQuerySanitizer returns null for a parameter that is absent, and the check below
            // routes that to the same problem path.
            final String idFromLink = sanitizer.getValue("_id");
            final String tokenFromLink = sanitizer.getValue("token");

            // A request is sent only when the helper accepts both the id and the token; otherwise
            // the user sees the problem toast and leaves.
            if(!Functions.isNullOrTrimmedEmpty(idFromLink) && !Functions.isNullOrTrimmedEmpty(tokenFromLink)) {
                Log.d("FUCK","--->handleVerifyAccountIntentURL params ok - _id:" + idFromLink);
                performAccountVerificationRequest(idFromLink,tokenFromLink);
            } else {
                Toast.makeText(MyApplication.getContext(), MyApplication.getContext().getString(R.string.verification_link_problem), Toast.LENGTH_LONG).show();
                goToProperActivity();
            }
        } else {
            Toast.makeText(MyApplication.getContext(), MyApplication.getContext().getString(R.string.verification_link_problem), Toast.LENGTH_LONG).show();
            goToProperActivity();
        }
    }



    @DebugLog
    private void performAccountVerificationRequest(String _id, String token) {
        Map<String, String> params = new HashMap<>();
        params.put("_id", _id);
        params.put("token", token);

        // Only the key set is logged, so the token value stays out of the log.
        Crashlytics.log(Log.DEBUG,"FUCK","--->verifyAccountRequest PARAMS->" + params.keySet().toString());

        InsecureJsonObjectRequest verifyAccountRequest = new InsecureJsonObjectRequest(Request.Method.POST, "https://api.lollipop.example/lollipop/users/verifyFromDevice",params,
                new Response.Listener<JSONObject>() {
                    @Override
                    @DebugLog
                    public void onResponse(JSONObject response) {
                        // optString yields an empty string when "success" is missing, so equals
                        // cannot throw, and any value other than "ok" is reported as a link
                        // problem.
                        if(response.optString("success").equals("ok")) {
                            Toast.makeText(MyApplication.getContext(), MyApplication.getContext().getString(R.string.account_has_been_verified), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(MyApplication.getContext(), MyApplication.getContext().getString(R.string.verification_link_problem), Toast.LENGTH_LONG).show();
                        }

                        goToProperActivity();
                    }
                }, new Response.ErrorListener() {
            @Override
            @DebugLog
            public void onErrorResponse(VolleyError error) {

                Crashlytics.log(Log.DEBUG,"FUCK","--->verifyAccountRequest onErrorResponse->" + VolleyErrorHelper.getMessage(error));

                // networkResponse is null when no HTTP answer arrived, for example on a timeout,
                // so it is checked before its status. A 404 is shown as "already verified"; any
                // other error is shown as a link problem.
                if(error.networkResponse != null && error.networkResponse.statusCode == 404) {
                    Toast.makeText(MyApplication.getContext(), MyApplication.getContext().getString(R.string.account_already_verified), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MyApplication.getContext(), MyApplication.getContext().getString(R.string.verification_link_problem), Toast.LENGTH_LONG).show();
                }

                goToProperActivity();
            }
        });


        // The request does not run until it is added to the singleton's queue.
        LollipopSingleton.getInstance(MyApplication.getContext()).addToRequestQueue(verifyAccountRequest);



    }


    @DebugLog
    private void goToProperActivity() {
        Intent nextActivityIntent;

        // A true result from LoggedInActivity's receiver check sends the user to LoggedInActivity;
        // otherwise they go back through SplashActivity.
        if(LoggedInActivity.isPrivateCallsBroadcastReceiverActive("VERIFICATION LINK")) {
            nextActivityIntent = new Intent(this, LoggedInActivity.class);
        } else {
            nextActivityIntent = new Intent(this, SplashActivity.class);
        }

        // CLEAR_TASK together with NEW_TASK empties the existing task, so pressing back cannot
        // return to this screen or the screens before it.
        nextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(nextActivityIntent);
        finish();
    }

}
