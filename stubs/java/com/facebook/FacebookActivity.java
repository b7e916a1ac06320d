// Stand-in for the Facebook login / share screen: signs in with this machine's sign-in account (system
// property signin.account) at the server that plays Facebook (stubs/server/routes/signin.js); for a share it
// then posts the link to the account's feed there. It finishes with the result for the caller's
// onActivityResult, which hands it to its CallbackManager.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.facebook.internal.SignInService;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;

public class FacebookActivity extends Activity {

    public static final int LOGIN_REQUEST_CODE = 0xface;
    public static final int SHARE_REQUEST_CODE = 0xface + 1;
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_LINK = "link";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_POST_ID = "post_id";
    public static final String EXTRA_ERROR = "error";
    private static final String SERVER = "https://graph.facebook.com/";

    public static Intent loginIntent(Context context, Collection<String> permissions) {
        return new Intent(context, FacebookActivity.class).putExtra(EXTRA_ACTION, "login")
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
    }

    public static Intent shareIntent(Context context, String link) {
        return new Intent(context, FacebookActivity.class).putExtra(EXTRA_ACTION, "share").putExtra(EXTRA_LINK, link);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Facebook");
        setContentView(text);
        final Intent request = getIntent();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent result = new Intent();
                int code;
                try {
                    JSONObject account = SignInService.account();
                    ArrayList<String> permissions = request.getStringArrayListExtra(EXTRA_PERMISSIONS);
                    account.put("permissions", permissions == null ? "" : TextUtils.join(",", permissions));
                    JSONObject signIn = SignInService.signIn(SERVER + "signin/facebook", account);
                    if (signIn.has("error")) {
                        throw new Exception(signIn.optString("error"));
                    }
                    result.putExtra(EXTRA_ACCESS_TOKEN, signIn.getString("access_token"));
                    result.putExtra(EXTRA_USER_ID, signIn.getString("user_id"));
                    // Every permission that was asked for is echoed back as granted, whereas in
                    // Facebook's SDK the user can decline some, and those come back as denied.
                    if (permissions != null) {
                        result.putStringArrayListExtra(EXTRA_PERMISSIONS, permissions);
                    }
                    if ("share".equals(request.getStringExtra(EXTRA_ACTION))) {
                        JSONObject post = new JSONObject().put("link", request.getStringExtra(EXTRA_LINK));
                        JSONObject answer = SignInService.request("POST", SERVER + "v2.8/me/feed?access_token="
                                + signIn.getString("access_token"), post.toString(), null);
                        if (!answer.has("id")) {
                            throw new Exception(answer.optString("error"));
                        }
                        result.putExtra(EXTRA_POST_ID, answer.getString("id"));
                    }
                    code = RESULT_OK;
                } catch (Exception e) {
                    Log.e("FacebookActivity", "sign-in failed", e);
                    result.putExtra(EXTRA_ERROR, e.getMessage() == null ? e.toString() : e.getMessage());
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
        }, "FacebookActivity").start();
    }
}
