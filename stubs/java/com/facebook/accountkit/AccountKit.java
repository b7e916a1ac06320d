// Stand-in for Account Kit: keeps the token of the last sign-in of ui/AccountKitActivity and asks the server
// that plays Account Kit (stubs/server/routes/signin.js) for its account; callbacks run on the main looper.
package com.facebook.accountkit;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.internal.SignInService;

import org.json.JSONObject;

public final class AccountKit {

    /**
     * Only a setter exists for this token here, whereas the SDK exposes it through
     * AccountKit.getCurrentAccessToken(), which this stub lacks.
     */
    private static AccessToken currentAccessToken;

    /** Set by the stand-in AccountKitActivity when a sign-in succeeds. */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public static synchronized void logOut() {
        currentAccessToken = null;
    }

    public static void getCurrentAccount(final AccountKitCallback<Account> callback) {
        final AccessToken token;
        synchronized (AccountKit.class) {
            token = currentAccessToken;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        if (token == null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED));
                }
            });
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Account account = null;
                AccountKitError error = new AccountKitError(AccountKitError.Type.NETWORK_CONNECTION_ERROR);
                try {
                    JSONObject me = SignInService.request("GET",
                            "https://graph.facebook.com/accountkit/v1.3/me?access_token=" + token.getToken(), null, null);
                    if (me.has("id")) {
                        JSONObject phone = me.optJSONObject("phone");
                        JSONObject email = me.optJSONObject("email");
                        account = new Account(me.getString("id"), phone == null ? null : new PhoneNumber(phone.optString("number")),
                                email == null ? null : email.optString("address"));
                    } else {
                        error = new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED);
                    }
                } catch (Exception e) {
                    Log.e("AccountKit", "getCurrentAccount failed", e);
                }
                final Account result = account;
                final AccountKitError resultError = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onError(resultError);
                        }
                    }
                });
            }
        }, "AccountKit").start();
    }
}
