// Stand-in for Account Kit's login screen: signs in with this machine's sign-in account (system property
// signin.account), by its phone (LoginType.PHONE) or e-mail (LoginType.EMAIL) as the configuration asks, at the
// server that plays Account Kit (stubs/server/routes/signin.js), and finishes with RESULT_OK and an
// AccountKitLoginResult under AccountKitLoginResult.RESULT_KEY (the error in it when the sign-in fails).
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.internal.SignInService;

import java.io.IOException;

import org.json.JSONObject;

public class AccountKitActivity extends Activity {

    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    public enum ResponseType {
        CODE,
        TOKEN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AccountKitConfiguration configuration = getIntent().getParcelableExtra(ACCOUNT_KIT_ACTIVITY_CONFIGURATION);
        TextView text = new TextView(this);
        text.setText("Account Kit: " + configuration.getLoginType());
        setContentView(text);
        new Thread(new Runnable() {
            @Override
            public void run() {
                AccountKitLoginResult result;
                try {
                    JSONObject account = SignInService.account();
                    account.put("login_type", configuration.getLoginType().name());
                    JSONObject signIn = SignInService.signIn("https://graph.facebook.com/signin/accountkit", account);
                    if (signIn.has("error")) {
                        Log.e("AccountKitActivity", "sign-in refused: " + signIn.optString("error"));
                        result = new AccountKitLoginResult(null, new AccountKitError(AccountKitError.Type.SERVER_ERROR), false);
                    } else {
                        // The configured ResponseType is never read, so an access token is
                        // returned and made current even for CODE, where Account Kit gives an
                        // authorization code and no access token.
                        AccessToken token = new AccessToken(signIn.getString("access_token"), signIn.getString("account_id"));
                        AccountKit.setCurrentAccessToken(token);
                        result = new AccountKitLoginResult(token, null, false);
                    }
                } catch (IOException | org.json.JSONException e) {
                    Log.e("AccountKitActivity", "sign-in failed", e);
                    result = new AccountKitLoginResult(null, new AccountKitError(AccountKitError.Type.NETWORK_CONNECTION_ERROR), false);
                }
                finishWith(result);
            }
        }, "AccountKitActivity").start();
    }

    @Override
    public void onBackPressed() {
        finishWith(new AccountKitLoginResult(null, null, true));
    }

    private void finishWith(final AccountKitLoginResult result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    setResult(RESULT_OK, new Intent().putExtra(AccountKitLoginResult.RESULT_KEY, result));
                    finish();
                }
            }
        });
    }
}
