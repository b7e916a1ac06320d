/*
 * Disables both buttons on a tap and starts one provider's sign-in. Activity results are routed by
 * request code and a Facebook flag, and provider data success chains into the backend login. The
 * outcome either opens the next screen and finishes this one, or shows a toast and re-enables the
 * buttons. UI changes go through runOnUiThread, so the presenter callbacks may come from any
 * thread.
 */
package com.minenor.v2.view.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.minenor.R;
import com.minenor.activities.LoggedInActivity;
import com.minenor.util.PreferencesHelper;
import com.minenor.v2.interactor.login.FacebookInteractor;
import com.minenor.v2.interactor.login.GoogleInteractor;
import com.minenor.v2.interactor.login.LoginInteractor;
import com.minenor.v2.interfaces.presenter.LoginPresenter;

/**
 * Login screen of the MEETWO, MEETWO_VIP, FUNSIES and LAMBDA flavors: Facebook or Google. The
 * interactors fill SessionManager with the provider's user, LoginInteractor logs it into the
 * backend and on success LoggedInActivity opens. Interactors may call back off the main thread.
 */
public class LoginActivityV2 extends AppCompatActivity implements LoginPresenter, View.OnClickListener {

    private static final String TAG = LoginActivityV2.class.getSimpleName();
    // GoogleInteractor asks for and checks this request code
    public static final int GOOGLE_SIGN_IN_REQUEST = 9001;

    private FacebookInteractor facebookInteractor;
    private GoogleInteractor googleInteractor;
    private LoginInteractor loginInteractor;
    /**
     * Set on the Facebook tap and never cleared, so from then on every result other than Google's
     * goes to the Facebook interactor.
     */
    private boolean facebookLoginStarted = false;
    private Button facebookButton;
    private Button googleButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As LoginActivity: keep the country the splash found
        String location = getIntent().getStringExtra("location");
        // With no location extra, the stored value is left as it is.
        if (location != null && !location.isEmpty()) {
            PreferencesHelper.writeString(this, "location", location);
        }
        setContentView(R.layout.activity_login_v2);
        facebookButton = (Button) findViewById(R.id.login_v2_facebook_button);
        googleButton = (Button) findViewById(R.id.login_v2_google_button);
        facebookButton.setOnClickListener(this);
        googleButton.setOnClickListener(this);

        facebookInteractor = new FacebookInteractor(this);
        googleInteractor = new GoogleInteractor(this);
        loginInteractor = new LoginInteractor(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons stay disabled for the whole attempt, so a second tap cannot start a
        // parallel sign-in; only showError turns them back on.
        setButtonsEnabled(false);
        if (v.getId() == R.id.login_v2_facebook_button) {
            Crashlytics.log(Log.DEBUG, TAG, "--->facebook login");
            facebookLoginStarted = true;
            facebookInteractor.facebookLoginIn(this);
        } else {
            Crashlytics.log(Log.DEBUG, TAG, "--->google login");
            googleInteractor.googleLoginIn();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Google request code is checked first, so it wins even after a Facebook attempt.
        if (requestCode == GOOGLE_SIGN_IN_REQUEST) {
            googleInteractor.receiveStartActivityForResultData(requestCode, resultCode, data);
        } else if (facebookLoginStarted) {
            facebookInteractor.receiveStartActivityForResultData(requestCode, resultCode, data);
        }
    }

    private void setButtonsEnabled(final boolean enabled) {
        // runOnUiThread runs at once on the main thread and posts from other threads, so this can
        // be called from any interactor callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                facebookButton.setEnabled(enabled);
                googleButton.setEnabled(enabled);
            }
        });
    }

    @Override
    public void startActivityResultListener(int requestCode, int resultCode, Intent data) {
        // The interactor supplies the intent to launch, and its result comes back through
        // onActivityResult with the same request code; resultCode is not used.
        startActivityForResult(data, requestCode);
    }

    @Override
    public void onGetDataSuccess() {
        Crashlytics.log(Log.DEBUG, TAG, "--->provider data received, login to server");
        // Runs on whichever thread the interactor called back on; nothing here switches threads.
        loginInteractor.loginToServer();
    }

    @Override
    public void onGetDataFailed() {
        // A provider data failure shows the same invalid-credentials message as a rejected backend
        // login.
        onLoginFailedListener();
    }

    @Override
    public void onLoginSuccessListener() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(LoginActivityV2.this, LoggedInActivity.class));
                // Finishing removes the login screen, so Back from the next screen does not return
                // here.
                finish();
            }
        });
    }

    @Override
    public void onLoginFailedListener() {
        showError(R.string.msg_invalid_credentials);
    }

    @Override
    public void onNetworkErrorListener() {
        showError(R.string.could_not_connect_to_server);
    }

    private void showError(final int message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoginActivityV2.this, message, Toast.LENGTH_SHORT).show();
                setButtonsEnabled(true);
            }
        });
    }
}
