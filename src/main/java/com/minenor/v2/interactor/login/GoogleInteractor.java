/*
 * Signs a user in with Google and builds the session user from the account and the People API.
 * googleLoginIn connects a GoogleApiClient; once connected, onConnected hands the sign-in intent
 * to the presenter, and the activity result comes back through receiveStartActivityForResultData.
 * A successful result keeps the account and posts its server auth code to the OAuth token
 * endpoint. The access token from that reply goes to AccessPersonAsyncTask, which fetches genders,
 * photos and birthdays in the background and stores the user in SessionManager. onPostExecute then
 * signs out of Google and reports success or failure by whether SessionManager holds a user.
 */
package com.minenor.v2.interactor.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.gson.Gson;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.util.PreferencesHelper;
import com.minenor.v2.backend.SessionManager;
import com.minenor.v2.interfaces.presenter.LoginPresenter;
import com.minenor.v2.model.User;
import com.minenor.v2.view.activities.LoginActivityV2;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own GoogleApiClient, so a connection starts sign-in and a connection failure
 * becomes a network error for the presenter.
 */
public class GoogleInteractor implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {
    private String TAG = GoogleInteractor.class.getSimpleName();
    private LoginPresenter loginPresenter;
    private GoogleSignInOptions gso;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set from the sign-in result and read later by getAccessToken and getPersonData, so it must
     * be set before either of them runs.
     */
    private GoogleSignInAccount account;

    public GoogleInteractor(LoginPresenter loginPresenter) {
        this.loginPresenter = loginPresenter;
    }

    /**
     * Builds a new options object and client on every call and connects it; nothing further
     * happens until onConnected or onConnectionFailed fires.
     */
    private void initializeGoogleApi() {

        // The web client id from resources is used for both the ID token and the server auth code;
        // that code is what getAccessToken later trades for an access token.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(MyApplication.getInstance().getResources().getString(R.string.default_web_client_id))
                .requestServerAuthCode(MyApplication.getInstance().getResources().getString(R.string.default_web_client_id))
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"))
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.me"))
                .requestScopes(new Scope("https://www.googleapis.com/auth/userinfo.email"))
                .requestScopes(new Scope("https://www.googleapis.com/auth/userinfo.profile"))
                .requestEmail()
                .requestProfile()
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(MyApplication.getInstance())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addOnConnectionFailedListener(this)
                .addConnectionCallbacks(this).build();

        // Connecting is asynchronous; the sign-in intent is only built in onConnected.
        mGoogleApiClient.connect();
    }

    public void googleLoginIn(){

        initializeGoogleApi();
    }


    public void receiveStartActivityForResultData(int requestCode,
                                                 int resultCode,
                                                 Intent data) {
        Crashlytics.log(Log.DEBUG,TAG,"--->receiveStartActivityForResultData requestCode:"+requestCode);
        // The code must match the request code passed to the presenter in onConnected. Results
        // with other codes are ignored here.
        if (requestCode == LoginActivityV2.GOOGLE_SIGN_IN_REQUEST) {
            Crashlytics.log(Log.DEBUG,TAG,"--->receiveStartActivityForResultData request code success");
            // Unpacks the sign-in outcome carried by the returned intent; when sign-in did not
            // succeed, isSuccess is false and no account is kept.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                Crashlytics.log(Log.DEBUG,TAG,"--->receiveStartActivityForResultData result success");
                account = result.getSignInAccount();
                getAccessToken();

            } else {
                // Failure at this step is reported as a login failure, while token and profile
                // failures later report onGetDataFailed.
                Crashlytics.log(Log.DEBUG,TAG,"--->FAILEDDD: "+requestCode+"   "+result.getStatus());
                Crashlytics.log(Log.DEBUG,TAG,"--->receiveStartActivityForResultData result failed");
                if (loginPresenter != null) {
                    loginPresenter.onLoginFailedListener();
                }
            }
        }
    }

    /**
     * Exchanges the server auth code for an access token with an authorization_code grant. The
     * request is queued on OkHttp, so this method returns at once and the callbacks below run
     * later on an OkHttp thread.
     */
    private void getAccessToken() {
        // Space-separated scope list sent with the token exchange; unlike the sign-in options it
        // also names the birthday read scope, which the People request for birthdays relies on.
        String scopes=" https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.me https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/user.birthday.read";
        Crashlytics.log(Log.DEBUG,TAG,"--->getAccessToken   "+account.getPhotoUrl());
        // Client id and client secret come from string resources, and redirect_uri is sent empty.
        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("scope", ""+scopes)
                .add("grant_type", "authorization_code")
                .add("client_id", MyApplication.getContext().getString(R.string.default_web_client_id))
                .add("client_secret", MyApplication.getContext().getString(R.string.login_v2_google_client_secret))
                .add("redirect_uri", "")
                .add("code", account.getServerAuthCode());

        OkHttpClient client = new OkHttpClient();

        RequestBody requestBody = formBuilder.build();

        Request request = new Request.Builder()
                .url("https://www.googleapis.com/oauth2/v4/token")
                .post(requestBody)
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Crashlytics.log(Log.DEBUG,TAG,"--->onFailure: "+e);
                loginPresenter.onGetDataFailed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // A non-2xx status or an unparsable body reports onGetDataFailed; only a parsed
                // body moves on to the profile fetch.
                if(response.isSuccessful()){
                    String jsonData = response.body().string();
                    try {
                        JSONObject tokenResponse = new JSONObject(jsonData);
                        Crashlytics.log(Log.DEBUG,TAG,"--->onResponse access_token received");
                        AccessPersonAsyncTask accessPersonAsyncTask = new AccessPersonAsyncTask();
                        // optString yields an empty string when access_token is absent, and that
                        // empty token is still passed on to the task.
                        accessPersonAsyncTask.execute(tokenResponse.optString("access_token"));
                    } catch (JSONException e) {
                        Crashlytics.log(Log.DEBUG,TAG,"--->onResponse: " + e);
                        loginPresenter.onGetDataFailed();
                    }
                }else{
                    Crashlytics.log(Log.DEBUG,TAG,"--->onResponse: " +response.isSuccessful());
                    loginPresenter.onGetDataFailed();
                }
            }
        });
    }

    /**
     * Runs on the AsyncTask's background thread and blocks on the People API call. A user is
     * written into SessionManager only when every step succeeds; on any failure the user stays
     * null, which onPostExecute turns into onGetDataFailed.
     */
    private void getPersonData(String accessToken) {

        Response response=null;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://people.googleapis.com/v1/people/me?personFields=genders,photos,birthdays")
                .addHeader("Authorization","Bearer "+accessToken)
                .build();
        try {
            // An IOException leaves response null, so the block below is skipped and no user is
            // stored.
            response = client.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (response != null) {
            try {
                JSONObject jsonObject = new JSONObject(response.body().string());
                Crashlytics.log(Log.DEBUG,TAG,"--->getPerson response: "+jsonObject.toString(5));
                User sessionUser = new User();
                // Name, email, id and photo come from the signed-in account, not from the People
                // response, which only supplies gender and birthday.
                sessionUser.setName(account.getGivenName()+" "+account.getFamilyName());
                sessionUser.setEmail(account.getEmail());
                sessionUser.setProviderId(account.getId());
                sessionUser.setProvider("google");
                if(account.getPhotoUrl() != null){
                    sessionUser.setPhoto(account.getPhotoUrl().toString());
                }
                sessionUser.setNameCountry(PreferencesHelper.readString(MyApplication.getContext(), "location", null));
                sessionUser.setIdPush(PreferencesHelper.readString(MyApplication.getContext(), "device_id", null));
                sessionUser.setAccessToken(accessToken);

                // Only the first gender entry is read, and a value of other leaves gender unset.
                if(jsonObject.optJSONArray("genders") != null){
                    Crashlytics.log(Log.DEBUG,TAG,"--->getPerson genders");
                    JSONArray genders = jsonObject.getJSONArray("genders");
                    if(genders.optJSONObject(0) != null) {
                        if (genders.optJSONObject(0).optString("value") != null) {
                            Crashlytics.log(Log.DEBUG, TAG, "--->getPerson value");
                            if(!genders.optJSONObject(0).getString("value").equals("other")){
                                sessionUser.setGender(genders.optJSONObject(0).getString("value"));
                            }
                        }
                    }
                }

                if(jsonObject.optJSONArray("birthdays") != null){
                    Crashlytics.log(Log.DEBUG,TAG,"--->getPerson birthdays");
                    JSONArray birthdays = jsonObject.getJSONArray("birthdays");
                    // Use the first entry that has a complete date
                    for (int j = 0; j < birthdays.length(); j++) {

                        if(birthdays.getJSONObject(j).optJSONObject("date")!=null){
                            Crashlytics.log(Log.DEBUG, TAG, "--->getPerson date");
                            JSONObject date = birthdays.getJSONObject(j).optJSONObject("date");
                            // optInt gives 0 for a missing part, so a date needs non-zero day,
                            // month and year. For example day 5, month 3, year 1990 gives 1990-3-5
                            // with no zero padding, while an entry with only day and month has
                            // year 0 and is passed over for the next one.
                            int day = date.optInt("day");
                            int month = date.optInt("month");
                            int year = date.optInt("year");
                            if(day != 0 && month != 0 && year !=0){
                                sessionUser.setBirthday(year+"-"+month+"-"+day);
                                break;
                            }
                        }
                    }
                }

                // Converts the v2 model User into the kotlin data User by serializing to JSON and
                // parsing it back, so only fields whose JSON names match carry over; provider, id,
                // token, push id and location are then set again on the result.
                com.minenor.kotlin.base.data.User user = new Gson().fromJson(new Gson().toJson(sessionUser).toString(),
                        com.minenor.kotlin.base.data.User.class);
                user.setProvider("google");
                user.setProvider_id(account.getId());
                user.setAccessToken(accessToken);
                user.setPush(PreferencesHelper.readString(MyApplication.getContext(), "device_id", null));
                user.setLocation(PreferencesHelper.readString(MyApplication.getContext(), "location", null));
                // This is the write that onPostExecute checks for.
                SessionManager.getInstance().setUser(user);

            } catch (JSONException | IOException e) {
                Crashlytics.log(Log.DEBUG,TAG,"--->getPersonData FAILED" +e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Signs out with the client from the latest connection; the result callback ignores the
     * returned status.
     */
    private void logOutGmail() {

        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                new ResultCallback<com.google.android.gms.common.api.Status>() {
                    @Override
                    public void onResult(@NonNull com.google.android.gms.common.api.Status status) {
                    }
                });
    }

    /**
     * A client that cannot connect never reaches sign-in, so the presenter gets a network error
     * instead.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Crashlytics.log(Log.DEBUG,TAG,"--->onConnectionFailed ");
        if (loginPresenter != null)
            loginPresenter.onNetworkErrorListener();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Crashlytics.log(Log.DEBUG,TAG,"--->onConnected ");
        // Sign-in only starts once the client connects. The presenter launches the intent, and its
        // result comes back through receiveStartActivityForResultData.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        if (loginPresenter != null)
            loginPresenter.startActivityResultListener(LoginActivityV2.GOOGLE_SIGN_IN_REQUEST,0,signInIntent);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logged; no presenter call is made.
        Log.d(TAG, "--->onConnectionSuspended ");
    }

    /**
     * Moves the blocking People request off the main thread and reports back on it. The access
     * token is its only argument.
     */
    private class AccessPersonAsyncTask extends AsyncTask<String, Void, String> {

        public AccessPersonAsyncTask() {
            super();
        }

        /**
         * Runs on the main thread after getPersonData returns. It signs out of Google and, when a
         * presenter is attached, reports whether the session user could be built.
         */
        @Override
        protected void onPostExecute(String s) {
            if (loginPresenter != null) {
                logOutGmail();
                if (SessionManager.getInstance().getUser() == null) {
                    loginPresenter.onGetDataFailed();
                } else {
                    loginPresenter.onGetDataSuccess();
                }
            }
        }

        @Override
        protected String doInBackground(String  ... accessToken) {
            // Clears the session user first, so the check in onPostExecute reflects only this
            // attempt and a user left from an earlier login cannot count as success.
            SessionManager.getInstance().setUser(null);
            getPersonData(accessToken[0]);
            return "";
        }
    }
}
