/*
 * Sends the session user to the app's auth server and finishes the login from its reply.
 * loginToServer posts the user from SessionManager through AuthHttp with this object as listener.
 * The success callback passes the reply to handleAuthResponse, and each error callback maps to a
 * presenter failure. handleAuthResponse rejects replies with a login_fail message, no session
 * token or no user object; otherwise it stores the token, builds the Me model, updates billing
 * flags, saves the user and logs into QuickBlox. The presenter hears of success only when the
 * QuickBlox login succeeds.
 */
package com.minenor.v2.interactor.login;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.google.gson.Gson;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.kotlin.base.data.User;
import com.minenor.managers.BillingManager;
import com.minenor.managers.QBManager;
import com.minenor.managers.RequestManager;
import com.minenor.managers.UserManager;
import com.minenor.qb.QBResRequestExecutor;
import com.minenor.repository.UserRepository;
import com.minenor.repository.entity.Me;
import com.minenor.strategies.managers.QBStrategy;
import com.minenor.threads.LoginQBThread;
import com.minenor.util.PreferencesHelper;
import com.minenor.v2.backend.SessionManager;
import com.minenor.v2.backend.auth.AuthHttp;
import com.minenor.v2.backend.auth.AuthListener;
import com.minenor.v2.interfaces.presenter.LoginPresenter;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

import hugo.weaving.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginInteractor implements AuthListener {

    private static final String TAG = LoginInteractor.class.getSimpleName();
    private LoginPresenter loginPresenter;

    public LoginInteractor(LoginPresenter loginPresenter) {
        this.loginPresenter = loginPresenter;
    }

    /**
     * Expects SessionManager to hold a user, such as the one the Facebook or Google flow stores
     * before this is called.
     */
    public void loginToServer() {
        new AuthHttp().login(SessionManager.getInstance().getUser(), this);
    }

    @DebugLog
    public void handleAuthResponse(JSONObject authResponseJsonObject) {

        // optString returns an empty string for a missing key, so only a non-empty login_fail ends
        // the login here, whatever else the reply holds.
        if (! authResponseJsonObject.optString("login_fail").isEmpty()) {
            Toast.makeText(MyApplication.getContext(), R.string.msg_invalid_credentials, Toast.LENGTH_SHORT).show();

            Answers.getInstance().logLogin(new LoginEvent()
                    .putCustomAttribute("msg", authResponseJsonObject.optString("login_fail", "null login_fail message"))
                    .putCustomAttribute("json", authResponseJsonObject.toString())
                    .putMethod("handleAuthResponse")
                    .putSuccess(false));

            loginPresenter.onLoginFailedListener();

        } else {
            // A reply without login_fail but with an empty or missing session_token is also a
            // failure, reported the same way with a generic error toast.
            String newSessionToken = authResponseJsonObject.optString("session_token");
            if (newSessionToken.isEmpty()) {
                Toast.makeText(MyApplication.getContext(), R.string.error_during_operation, Toast.LENGTH_SHORT).show();

                Answers.getInstance().logLogin(new LoginEvent()
                        .putCustomAttribute("msg", "No newSessionToken provided")
                        .putCustomAttribute("json", authResponseJsonObject.toString())
                        .putMethod("handleAuthResponse")
                        .putSuccess(false));

                loginPresenter.onLoginFailedListener();

            } else {
                // Lollipop - session token
                RequestManager.getInstance().setSessionToken(newSessionToken);

                // The user object is kept as raw JSON for the QuickBlox login, separately from the
                // Me model parsed below.
                final JSONObject userJsonObject = authResponseJsonObject.optJSONObject("user");
                if (userJsonObject == null) {
                    Toast.makeText(MyApplication.getContext(), R.string.error_during_operation, Toast.LENGTH_SHORT).show();

                    Answers.getInstance().logLogin(new LoginEvent()
                            .putCustomAttribute("msg", "Empty response.get(\"user\")")
                            .putCustomAttribute("json", authResponseJsonObject.toString())
                            .putMethod("handleAuthResponse")
                            .putSuccess(false));

                    loginPresenter.onLoginFailedListener();

                } else {

                    // Me is parsed from the whole reply, not only from the user object.
                    Me me = new Gson().fromJson(authResponseJsonObject.toString(),Me.class);

                    // Any exception in this block is only logged and skips its remaining steps;
                    // for example a missing credits key stops the credits update, but the login
                    // still continues below.
                    try {
                        User localOldUser = UserRepository.INSTANCE.readUser();
                        me.getUser().setLocation(localOldUser.getLocation());
                        me.getUser().setProvider_id(me.getUser().getProvider());
                        userJsonObject.put("credits", authResponseJsonObject.getString("credits"));
                        me.getUser().setCredits(authResponseJsonObject.getInt("credits"));
                    }catch (Exception e){
                        Crashlytics.log(Log.DEBUG,"USERDATA"," PUTTING VALUE CREDITS EXCEPCION ---> "+e.getMessage());
                    }
                    // VIP drives the in-app subscription flag and ads-free the Facebook-share
                    // flag. The sexy check runs afterwards and forces the in-app flag on, so
                    // swapping the order would let a false VIP value clear it again.
                    BillingManager.getInstance().setSubscribedByInAppPurchase(me.getUser().getVip());
                    BillingManager.getInstance().setSubscribedByFacebookShare(me.getUser().getAdsFree());
                    BillingManager.getInstance().verifyAllSubscriptionsIds(me.getUser().getVip());
                    if(me.getUser().getSexy()){
                        BillingManager.getInstance().setSubscribedByInAppPurchase(true);
                    }

                    Answers.getInstance().logLogin(new LoginEvent()
                            .putCustomAttribute("_id", me.getUser().getId())
                            .putMethod("handleAuthResponse")
                            .putSuccess(true));

                    // Lollipop - user object into preferences
                    UserManager.getInstance().saveNewLollipopSessionPreferences(me.getUser());

                    // QB - login into quickblox
                    loginIntoQB(userJsonObject);
                }
            }
        }
    }

    @DebugLog
    private void loginIntoQB(final JSONObject userJsonObject) {
        QBManager.getInstance().loginQB(userJsonObject.optString("id_quickblox"),
                userJsonObject.optString("_id"),
                new LoginQBThread.QBLoginResult() {
                    @DebugLog
                    @Override
                    public void onSuccess(int userQbId) {
                        // The QuickBlox id returned is written back into the user JSON, then the
                        // location is sent and the presenter told of success. A JSON error here
                        // becomes a failure with a toast.
                        try {
                            userJsonObject.put("id_quickblox", userQbId);
                            UserManager.getInstance().sendUserLocation();
                            loginPresenter.onLoginSuccessListener();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(MyApplication.getContext(), MyApplication.getContext().getString(R.string.could_not_connect_to_server), Toast.LENGTH_LONG).show();
                            loginPresenter.onLoginFailedListener();
                        }
                    }

                    @DebugLog
                    @Override
                    public void onFail() {
                        loginPresenter.onLoginFailedListener();
                    }
                }).start();
    }

    @DebugLog
    private void signUpFBUserToQb(final String userMongoId) {

        QBResRequestExecutor requestExecutor = MyApplication.getInstance().getQbResRequestExecutor();
        QBUser user = new QBUser();
        user.setLogin(QBStrategy.getProperQBLoginFromMongoId(userMongoId));
        user.setPassword(QBStrategy.getProperQBPasswordFromMongoId(userMongoId));
        requestExecutor.signUpNewUser(user, new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(final QBUser qbUser, Bundle bundle) {
                // Save new quickblox user id to user's properties
                String qb_id = Integer.toString(qbUser.getId());
                PreferencesHelper.writeString(MyApplication.getContext(), "id_quickblox", qb_id);

                RequestManager.getInstance().updateQbId(userMongoId, qb_id);
            }

            @Override
            public void onError(QBResponseException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The raw server reply goes straight to handleAuthResponse, which decides between success and
     * failure.
     */
    @Override
    public void onLoginSuccess(JSONObject jsonObject) {

        handleAuthResponse(jsonObject);
    }

    @Override
    public void onLoginFailed() {
        loginPresenter.onLoginFailedListener();
    }

    @Override
    public void onEmailError() {
        loginPresenter.onLoginFailedListener();
    }

    @Override
    public void onProviderError() {
        loginPresenter.onLoginFailedListener();
    }

    /**
     * Only network errors get onNetworkErrorListener; each of the other error callbacks reports
     * onLoginFailedListener.
     */
    @Override
    public void onNetworkError() {
        loginPresenter.onNetworkErrorListener();
    }

    @Override
    public void onPasswordError() {
        loginPresenter.onLoginFailedListener();
    }

    @Override
    public void onUserError() {
        loginPresenter.onLoginFailedListener();
    }
}
