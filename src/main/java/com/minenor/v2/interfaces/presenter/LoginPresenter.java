package com.minenor.v2.interfaces.presenter;

import android.content.Intent;

/**
 * Callbacks of the login interactors (Facebook, Google, backend login).
 */
public interface LoginPresenter {

    void onLoginSuccessListener();

    void onLoginFailedListener();

    void onNetworkErrorListener();

    /** The sign-in provider's user data is in SessionManager. */
    void onGetDataSuccess();

    void onGetDataFailed();

    void startActivityResultListener(int requestCode, int resultCode, Intent data);
}
