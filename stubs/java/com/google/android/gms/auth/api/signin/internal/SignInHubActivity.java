// Stand-in for Google's sign-in screen: signs in with this machine's sign-in account (system property
// signin.account) at the server that plays Google (stubs/server/routes/signin.js) and finishes with the account
// (and, when asked, the server auth code the app trades at https://www.googleapis.com/oauth2/v4/token).
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.facebook.internal.SignInService;

import java.util.ArrayList;

import org.json.JSONObject;

public class SignInHubActivity extends Activity {

    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_PROFILE = "profile";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_GIVEN_NAME = "given_name";
    public static final String EXTRA_FAMILY_NAME = "family_name";
    public static final String EXTRA_PHOTO = "photo";
    public static final String EXTRA_SERVER_AUTH_CODE = "server_auth_code";
    public static final String EXTRA_STATUS = "status";
    private static final int INTERNAL_ERROR = 8;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No account picker is shown: the screen only shows a label while the account from
        // SignInService signs in with no choice by the user.
        TextView text = new TextView(this);
        text.setText("Google");
        setContentView(text);
        final Intent request = getIntent();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent result = new Intent();
                int code;
                try {
                    JSONObject account = SignInService.account();
                    ArrayList<String> scopes = request.getStringArrayListExtra(EXTRA_SCOPES);
                    account.put("scopes", scopes == null ? "" : TextUtils.join(" ", scopes));
                    JSONObject signIn = SignInService.signIn("https://accounts.google.com/signin/google", account);
                    if (signIn.has("error")) {
                        throw new Exception(signIn.optString("error"));
                    }
                    result.putExtra(EXTRA_ID, signIn.getString("id"));
                    if (request.getBooleanExtra(EXTRA_EMAIL, false)) {
                        result.putExtra(EXTRA_EMAIL, account.optString("email", null));
                    }
                    if (request.getBooleanExtra(EXTRA_PROFILE, false)) {
                        result.putExtra(EXTRA_GIVEN_NAME, account.optString("first_name", null));
                        result.putExtra(EXTRA_FAMILY_NAME, account.optString("last_name", null));
                        result.putExtra(EXTRA_PHOTO, signIn.optString("picture", null));
                    }
                    if (request.getStringExtra(EXTRA_SERVER_CLIENT_ID) != null) {
                        result.putExtra(EXTRA_SERVER_AUTH_CODE, signIn.getString("code"));
                    }
                    code = RESULT_OK;
                } catch (Exception e) {
                    Log.e("SignInHubActivity", "sign-in failed", e);
                    result.putExtra(EXTRA_STATUS, INTERNAL_ERROR);
                    code = RESULT_CANCELED;
                }
                final int resultCode = code;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(resultCode, result);
                        finish();
                    }
                });
            }
        }, "SignInHubActivity").start();
    }
}
