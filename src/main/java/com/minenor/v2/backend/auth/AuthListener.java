/*
 * Callbacks through which an auth request reports success, with the server's JSON, or a particular
 * kind of failure.
 */
package com.minenor.v2.backend.auth;

import org.json.JSONObject;

public interface AuthListener {

    void onLoginSuccess(JSONObject response);
    void onLoginFailed();
    void onEmailError();
    void onNetworkError();
    void onUserError();
    void onPasswordError();
    void onProviderError();

}
