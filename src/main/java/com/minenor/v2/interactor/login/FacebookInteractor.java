/*
 * Signs a user in with the Facebook SDK and turns the profile into the app's session user.
 * facebookLoginIn registers this object as the login callback and opens the Facebook login. The
 * host activity's result is passed to receiveStartActivityForResultData, which routes it through
 * the callback manager to onSuccess, onCancel or onError. On success a Graph "me" request fetches
 * the profile, and its callback builds a User, stores it in SessionManager and reports
 * onGetDataSuccess. Every failure path reports onGetDataFailed to the presenter instead.
 */
package com.minenor.v2.interactor.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.minenor.MyApplication;
import com.minenor.kotlin.base.data.User;
import com.minenor.util.PreferencesHelper;
import com.minenor.v2.backend.SessionManager;
import com.minenor.v2.interfaces.presenter.LoginPresenter;

import hugo.weaving.DebugLog;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Acts as the login callback itself, so the three overrides at the end receive the outcome of each
 * login started by facebookLoginIn.
 */
public class FacebookInteractor implements FacebookCallback<LoginResult> {

    public static final String TAG = FacebookInteractor.class.getSimpleName();
    private LoginPresenter loginPresenter;
    /**
     * Null until facebookLoginIn runs, and replaced on each login, so results are routed through
     * the manager of the latest attempt.
     */
    private CallbackManager mCallbackManager;
    private LoginManager loginManager;


    /**
     * Only the presenter and the shared LoginManager are kept here; no login starts until
     * facebookLoginIn is called.
     */
    public FacebookInteractor(LoginPresenter loginPresenter) {
        this.loginPresenter = loginPresenter;

        loginManager = LoginManager.getInstance();

    }

    private void logOutFacebook() {
        loginManager.logOut();
    }

    /**
     * Creates a fresh CallbackManager on every login and registers this object on it.
     * receiveStartActivityForResultData depends on it, so this must run first.
     */
    public void facebookLoginIn(Activity context) {
        mCallbackManager = CallbackManager.Factory.create();
        loginManager.registerCallback(mCallbackManager,this);
        loginManager.logInWithReadPermissions(context, Arrays.asList("email", "public_profile"));
    }

    public void receiveStartActivityForResultData(int requestCode,
                                                 int resultCode,
                                                 Intent data) {
        // The null check only guards the log line; a null intent is still handed to the callback
        // manager below.
        if (data != null)
            Crashlytics.log(Log.DEBUG,"LOGIN_FACE", " ---> "+"requestCode: "+requestCode+" resultCode: "+resultCode+" data: "+data.toString());

        // Dispatches the result to the FacebookCallback registered on this manager, which ends in
        // onSuccess, onCancel or onError.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the current token once into a final local, so the asynchronous Graph callback still
     * has it after onSuccess logs out. With no token the presenter is told at once that fetching
     * data failed.
     */
    @DebugLog
    private void getDataAndContinue() {

        final AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken != null) {
            GraphRequest request = GraphRequest.newMeRequest(
                    accessToken,
                    new GraphRequest.GraphJSONObjectCallback() {
                        @DebugLog
                        @Override
                        public void onCompleted(JSONObject user, GraphResponse graphResponseParam) {

                            // Graph errors are only logged; the outcome below depends solely on
                            // whether a user JSON object came back.
                            final FacebookRequestError error = graphResponseParam.getError();

                            if(error == null){

                                Crashlytics.log(Log.DEBUG,TAG,"--->GraphRequest onCompleted --> " + user.toString()+"graph:"+graphResponseParam.toString());
                            }else{

                                Crashlytics.log(Log.DEBUG, TAG,"--->GraphRequest onCompleted --> "+"error: "+error.toString());
                            }

                            if(user != null) {

                                Crashlytics.log(Log.DEBUG,TAG,"--->DOS getDataAndContinue onCompleted OK");
                                // The picture address is built from the Facebook profile id and
                                // asks for a 300 by 300 image.
                                String photourl = "https://graph.facebook.com/v2.8/"+user.optString("id")+"/picture?type=normal&width=300&height=300";;

                                // Gson fills the fields whose names match the Graph JSON;
                                // provider, token, push id, location, photo and gender are then
                                // set explicitly.
                                User me = new Gson().fromJson(user.toString(), User.class);
                                me.setProvider("facebook");
                                me.setProvider_id(user.optString("id"));
                                me.setAccessToken(accessToken.getToken());
                                // Push id and location come from preferences and are null when
                                // those keys were never stored.
                                me.setPush(PreferencesHelper.readString(MyApplication.getContext(), "device_id", null));
                                me.setLocation(PreferencesHelper.readString(MyApplication.getContext(), "location", null));
                                me.setPhoto(photourl);
                                me.setGender(user.optString("gender"));
                                // The user is stored before the presenter is told of success, so
                                // it is already in SessionManager when onGetDataSuccess runs.
                                SessionManager.getInstance().setUser(me);
                                if (loginPresenter != null) {
                                    loginPresenter.onGetDataSuccess();
                                }
                            }else{

                                if (loginPresenter != null) {
                                    loginPresenter.onGetDataFailed();
                                }
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            // Limits the Graph response to these five fields.
            parameters.putString("fields", "id,name,email,gender,birthday");
            request.setParameters(parameters);
            // The request completes later, so getDataAndContinue returns before any user exists.
            request.executeAsync();
        }else{

            if (loginPresenter != null) {
                loginPresenter.onGetDataFailed();
            }
        }
    }

    @Override
    public void onSuccess(LoginResult loginResult) {

        Crashlytics.log(Log.DEBUG,TAG,"--->facebook:onSuccess:" + loginResult);
        getDataAndContinue();
        // Logs out right after starting the profile request; that request already holds the token
        // read in getDataAndContinue.
        logOutFacebook();
    }

    @Override
    public void onCancel() {

        // Cancelling is reported to the presenter the same way as a failed data fetch.
        Crashlytics.log(Log.DEBUG,TAG,"--->facebook:onCancel");
        if (loginPresenter != null) {
            loginPresenter.onGetDataFailed();
        }
    }

    @Override
    public void onError(FacebookException error) {
        // Errors are also reported as a failed data fetch, before the exception is logged.
        if (loginPresenter != null) {
            loginPresenter.onGetDataFailed();
        }
        Crashlytics.log(Log.DEBUG,"--->facebook:onError",error.toString());
    }
}
