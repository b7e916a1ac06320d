/*
 * Logs a user in against the backend: it turns a User into form parameters, posts them with a
 * TokenizedJsonObjectRequest on the shared Volley queue, and reports the result through an
 * AuthListener. Name, email, provider id, device id and the fixed device type are always sent;
 * location, gender, birthdate and photo are sent only when they are not null. The call returns at
 * once, and the listener is called later. On success the whole JSON response goes to
 * onLoginSuccess; on error a server code chooses between onProviderError and onNetworkError.
 */
package com.minenor.v2.backend.auth;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.kotlin.base.data.User;
import com.minenor.util.Functions;
import com.minenor.util.LollipopSingleton;
import com.minenor.util.TokenizedJsonObjectRequest;
import com.minenor.util.VolleyErrorHelper;

import hugo.weaving.DebugLog;

import java.util.HashMap;

import org.json.JSONObject;

public class AuthHttp {

    public static final String TAG = AuthHttp.class.getSimpleName();


    @DebugLog
    public void login(User user, final AuthListener authListener){
        HashMap<String, String> userDataHashMap = new HashMap<String, String>();
        userDataHashMap.put("name", user.getName());
        userDataHashMap.put("email", user.getEmail());
        userDataHashMap.put("provider_id", user.getProvider_id());
        if(user.getLocation() != null)
            userDataHashMap.put("nameCountry", user.getLocation());
        // The device id is built from the application context, so login does not need an activity.
        userDataHashMap.put("device_id", Functions.generateDeviceId(MyApplication.getContext()));
        userDataHashMap.put("device", "android");


        if(user.getGender() != null){
            userDataHashMap.put("gender", user.getGender());
        }
        if(user.getBirthdate() != null){
            userDataHashMap.put("birthdate", user.getBirthdate());
        }
        if(user.getPhoto() != null){
            userDataHashMap.put("photo", user.getPhoto());
        }
        // Only the field names are logged, the values hold credentials
        Crashlytics.log(Log.INFO, TAG, "--->Login URL: https://api.sweets-backend.example/api/access-auth/ // Data: " + userDataHashMap.keySet().toString());
        TokenizedJsonObjectRequest loginJSONObjectRequest = new TokenizedJsonObjectRequest(Request.Method.POST,
                "https://api.sweets-backend.example/api/access-auth/", userDataHashMap,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Credits are read only to be logged: a missing user object or credits
                            // key throws, the exception is caught and logged, and success is still
                            // reported below.
                            final String credit = response.getJSONObject("user").getString("credits");
                            Crashlytics.log(Log.INFO, "USERDATA", " AUTHHTTP --->onResponse " + credit);
                        }catch (Exception e){
                            Crashlytics.log(Log.INFO, "USERDATA", " AUTHHTTP --->onResponse " + e.getMessage());
                        }

                        Crashlytics.log(Log.INFO, TAG, "--->onResponse " + response.toString());
                        authListener.onLoginSuccess(response);

                    }
                }, new Response.ErrorListener() {
            @Override
            @DebugLog
            public void onErrorResponse(VolleyError error) {
                // Starts as an empty string, and a null message is replaced by one, because a
                // switch on a null String throws; an unreadable error therefore reaches the
                // default case.
                String errorCode = "";
                try {
                    errorCode = VolleyErrorHelper.getMessage(error);
                    errorCode = errorCode != null ? errorCode : "";
                }catch (Exception e){
                    // Unreadable error: treated as a network error below
                }
                Crashlytics.log(Log.ERROR, "MARLOW", error.toString());
                Crashlytics.log(Log.ERROR, "FUCK", "--->    Logueo en servidor (FRAG) onErrorResponse->" + errorCode);

                error.printStackTrace();

                // The first two cases have no break, so INVALID_PASSWORD, EMAIL_NOT_REGISTERED and
                // INVALID_PROVIDER_ID all call onProviderError; any other code, including "",
                // counts as a network error.
                switch (errorCode){
                    case "INVALID_PASSWORD":

                    case "EMAIL_NOT_REGISTERED":

                    case "INVALID_PROVIDER_ID":
                        authListener.onProviderError();
                        break;
                    default:
                        authListener.onNetworkError();
                        break;
                }
            }
        });
        LollipopSingleton.getInstance(MyApplication.getInstance()).addToRequestQueue(loginJSONObjectRequest);

    }

    public void register(User user, AuthListener authListener){

    }
}
