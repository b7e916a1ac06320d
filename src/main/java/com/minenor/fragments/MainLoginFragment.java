/*
 * Login screen offering Facebook login and Account Kit phone or email login; every successful path
 * swaps the fragment container to the fragment tagged "LoadingDataFragment" with an "auth_type"
 * argument. onCreateView registers the Facebook callback, starts a profile tracker, clears any
 * Account Kit session, and resumes a stored session when preference "p_status" is true. Results
 * from both SDKs come back through onActivityResult: each one goes to the Facebook callback
 * manager, and those with APP_REQUEST_CODE are read as Account Kit results. An Account Kit success
 * fetches the account, writes email, password and phone preferences, then opens the loading screen
 * flagged as an Account Kit login.
 */
package com.minenor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.LoginActivity;
import com.minenor.util.Functions;
import com.minenor.util.PreferencesHelper;

import hugo.weaving.DebugLog;

import java.util.Arrays;

public class MainLoginFragment extends Fragment implements View.OnClickListener {

    public final static String  TAG = MainLoginFragment.class.getSimpleName();
    private static final long   TWENTY_MINUTES_MILLI = 1200000L;
    /**
     * Request code given to startActivityForResult for AccountKitActivity and compared in
     * onActivityResult; both sides read this one static field, so the two stay matched.
     */
    public static int           APP_REQUEST_CODE = 99;
    static String               paisUsuario = null;
    private static boolean      quickBlockOffline = false;

    private LoginActivity       activity;
    private CallbackManager     mCallbackManager;
    private ProfileTracker      mProfileTracker;
    /**
     * Set only by updateUIForFacebookLogin; checkFieldsForClassicLogin declares a local of the
     * same name that shadows it.
     */
    private Fragment            loadingDataFragment;
    private Button              facebookLoginButton;
    private Button              phoneButton;
    private Button              emailButton;

    private boolean             existeSesionConFacebook = false;
    private boolean             logueoPorShared = false;

    //----------------------------------------------------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyApplication.getInstance().reportNewScreenToAnalytics("Login -> Inicio");
        View myview = inflater.inflate(R.layout.fragment_login_main, container, false);

        facebookLoginButton = myview.findViewById(R.id.facebook_login_button_in_main_login_fragment);
        phoneButton = myview.findViewById(R.id.phoneNumber);
        emailButton = myview.findViewById(R.id.email);

        facebookLoginButton.setOnClickListener(this);
        phoneButton.setOnClickListener(this);
        emailButton.setOnClickListener(this);

        //-----------------------------------------------------------------------------------------------------------------------
        mCallbackManager = CallbackManager.Factory.create();
        // mFacebookCallBack is a field initializer, so it already exists here; it only fires if
        // mCallbackManager receives the activity results forwarded in onActivityResult.
        LoginManager.getInstance().registerCallback(mCallbackManager, mFacebookCallBack);
        // Called on Facebook profile changes for as long as tracking runs, from startTracking
        // below until stopTracking in onDestroy.
        mProfileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
                // The callback can arrive while the fragment has no activity, and every branch
                // below needs one for preferences and fragment transactions.
                if (getActivity() != null) {
                    // A Facebook profile without a token or an open app session gets logged out
                    if ((newProfile == null) || isFacebookAPILoggedIn() || PreferencesHelper.readBoolean(getActivity(), "p_status", false)) {
                        Crashlytics.log(Log.DEBUG, TAG,"--->MainLoginFragment onCurrentProfileChanged: Normal. PREF:" + PreferencesHelper.readBoolean(getActivity(), "p_status", false));
                    } else {
                        LoginManager.getInstance().logOut();
                        Crashlytics.log(Log.DEBUG, TAG, "--->MainLoginFragment onCurrentProfileChanged: Sesion de facebook iniciada sin shared. PREF:" + PreferencesHelper.readBoolean(getActivity(), "p_status", false));
                    }
                    // Runs in both branches, including right after logOut and when newProfile is
                    // null, so any profile change seen while attached moves to the loading screen.
                    updateUIForFacebookLogin("MainLoginFragment onCreateView mProfileTracker onCurrentProfileChanged");
                }
            }
        };
        mProfileTracker.startTracking();

        //-----------------------------------------------------------------------------------------------------------------------
        AccountKit.logOut();
        // The Account Kit session is cleared each time the view is created, before the resume
        // checks below, so phone or email login starts from a new session.
        Crashlytics.log(Log.DEBUG, "ACCOUNT_KIT", "LOGOUT!");

        // Resume of a stored session. Example: p_status true, auth_type "auth_classic", password
        // "abc" opens the loading screen; password "" instead resets p_status; auth_type
        // "auth_facebook" restarts Facebook login; any other auth_type does nothing.
        if (getActivity() != null && PreferencesHelper.readBoolean(getActivity(), "p_status", false)) {
            Crashlytics.log(Log.DEBUG, TAG, "--->preferer PREF_IS_LOLLIPOP_SESSION_OPEN: " + PreferencesHelper.readBoolean(getActivity(), "p_status", false));
            Crashlytics.log(Log.DEBUG, TAG, "--->preferer PREF_CURRENT_AUTH_TYPE: " + PreferencesHelper.readString(getActivity(), "auth_type", ""));

            if (getActivity() != null && PreferencesHelper.readString(getActivity(), "auth_type", "").equals("auth_classic")) {
                if (!PreferencesHelper.readString(getActivity(), "password", "").equals("")) {
                    checkFieldsForClassicLogin();
                } else {
                    // Resetting the flag stops later view creations from retrying a classic resume
                    // that has no password.
                    PreferencesHelper.writeBoolean(getActivity(), "p_status", false);
                }
            } else if (getActivity() != null && PreferencesHelper.readString(getActivity(), "auth_type", "").equals("auth_facebook")) {
                // Starts the SDK login UI; its result returns through onActivityResult to
                // mFacebookCallBack.
                facebookLogin();
            }
        }
        return myview;
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    // Classic Login Methods
    //------------------------------------------------------------------------------------------------------------------------------------------------

    @DebugLog
    private void checkFieldsForClassicLogin() {
        Crashlytics.log(Log.DEBUG, TAG, "--->checkFieldsForClassicLogin");

        Functions.hideKeyboard(getActivity());
        // An existing tagged fragment is reused with its arguments untouched; "auth_classic" is
        // set only on a newly made one.
        Fragment loadingDataFragment = getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDataFragment");
        if (loadingDataFragment == null) {
            loadingDataFragment = new LoadingDataFragment();

            Bundle args = new Bundle();
            args.putString("auth_type", "auth_classic");
            loadingDataFragment.setArguments(args);
        }
        // Added to the back stack so Back returns to this screen; commitAllowingStateLoss lets the
        // transaction run even after the activity state has been saved.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, loadingDataFragment, "LoadingDataFragment").addToBackStack(null).commitAllowingStateLoss();
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    // Account Kit
    //------------------------------------------------------------------------------------------------------------------------------------------------

    private void goAccountKitLogin() {
        Functions.hideKeyboard(getActivity());
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDataFragment");
        // Account Kit logins are recorded as classic, so a later resume in onCreateView takes the
        // classic branch and relies on the stored password.
        PreferencesHelper.writeString(getActivity(), "auth_type", "auth_classic");
        if (fragment == null) {
            fragment = new LoadingDataFragment();
        }

        Bundle bundle = new Bundle();
        bundle.putString("auth_type", "auth_classic");
        // Unlike the classic path, arguments are set even on a reused fragment, so the loading
        // fragment can tell an Account Kit login from a stored classic one.
        bundle.putBoolean("AccountKitLogin" ,true);
        fragment.setArguments(bundle);

        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "LoadingDataFragment").addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        // Stops profile callbacks that could otherwise reach a destroyed fragment; nulling the
        // field keeps a repeated call harmless.
        if (mProfileTracker != null) {
            mProfileTracker.stopTracking();
            mProfileTracker = null;
        }
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    public boolean isFacebookAPILoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Checks only that a current token exists, not whether it has expired.
        return accessToken != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Crashlytics.log(Log.DEBUG, TAG,"--->MainLoginFragment onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded whatever the request code, so Facebook login results reach mFacebookCallBack;
        // Account Kit results are also passed on below.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == APP_REQUEST_CODE) { // confirm that this response matches your request
            doOnAccountKitActivityResult(data);
        }
    }

    private void doOnAccountKitActivityResult(Intent data) {

        // The result intent must be non-null here, since it is read without a check.
        AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
        String toastMessage;

        // Outcomes are tested in order: error, then cancel, then success; only a success that
        // carries an access token goes on to the account lookup, and a missing token shows a
        // connection toast.
        if (loginResult.getError() != null) {
            toastMessage = loginResult.getError().getErrorType().getMessage();
        } else if (loginResult.wasCancelled()) {
            Crashlytics.log(Log.DEBUG, "ACCOUNT_KIT", "ERROR CANCELED");
        } else {
            if (loginResult.getAccessToken() != null) {
                Crashlytics.log(Log.DEBUG, "ACCOUNT_KIT", "LOGIN RESULT SUCCESSFULL");
                verifyIfAccountKitIdExist();
            } else {
                Crashlytics.log(Log.DEBUG, "ACCOUNT_KIT", "ERROR");
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.could_not_connect_to_server), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void verifyIfAccountKitIdExist() {
        // Asynchronous: the callback runs later, once the SDK has fetched the current account.
        AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {

            public void onSuccess(final Account account) {
                Crashlytics.log(Log.DEBUG, "ACCOUNT_KIT", "success");

                // The account id is stored under "password"; being non-empty, it later lets
                // onCreateView resume through checkFieldsForClassicLogin.
                String pass = account.getId();
                String email = account.getEmail();
                // Stays "" when the account has no phone number, for example after an email login;
                // a null or empty email is likewise stored as "" below.
                String phone = "";

                if (account.getPhoneNumber() != null) {
                    phone = account.getPhoneNumber().toString();
                }

                Crashlytics.log(Log.DEBUG, "ACCOUNT_KIT", "AUTO LOGIN:" + email);

                // Application context is used so these writes don't need the fragment to be
                // attached when the callback arrives.
                PreferencesHelper.writeString(MyApplication.getContext(), "email", ((email != null && !email.isEmpty())? email : ""));
                PreferencesHelper.writeString(MyApplication.getContext(), "password", pass);
                PreferencesHelper.writeString(MyApplication.getContext(), "phone", phone);

                goAccountKitLogin();
            }

            @Override
            public void onError(final AccountKitError error) {
                Crashlytics.log(Log.DEBUG, "ACCOUNT_KIT", error.toString());
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.could_not_connect_to_server), Toast.LENGTH_LONG).show();
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------
    // FB Handler
    //------------------------------------------------------------------------------------------------------------------------------------------------

    private FacebookCallback<LoginResult> mFacebookCallBack = new FacebookCallback<LoginResult>() {
        @SuppressWarnings("all")
        @Override
        @DebugLog
        public void onSuccess(LoginResult loginResult) {
            // Saves the token string; the user id is only logged.
            PreferencesHelper.writeString(getActivity(), "fb_access_token", loginResult.getAccessToken().getToken());
            Crashlytics.log(Log.DEBUG, TAG, "--->FB user TOKEN ID" + loginResult.getAccessToken().getUserId());
            Crashlytics.log(Log.DEBUG, TAG, "--->FB user Auth Token received");
            // Opens the loading screen with auth_type "auth_facebook" when the fragment is new.
            updateUIForFacebookLogin("MainLoginFragment mFacebookCallBack onSuccess");
        }

        @Override @DebugLog
        public void onCancel() {
            Crashlytics.log(Log.DEBUG, TAG, "--->Cancel");
            Toast.makeText(getActivity(), "Login attempt canceled", Toast.LENGTH_SHORT).show();
        }

        @DebugLog
        @Override
        public void onError(FacebookException error) {
            Crashlytics.log(Log.ERROR, TAG, "--->MainLoginFragment mFacebookCallBack FacebookException " + error.toString());
            error.printStackTrace();
            Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_SHORT).show();
        }
    };

    @DebugLog
    private void updateUIForFacebookLogin(String reason) {
        Crashlytics.log(Log.DEBUG, TAG, "--->MainLoginFragment updateUIForFacebookLogin() REASON:" + reason);
        try {
            // Kept in the field, unlike the local used in checkFieldsForClassicLogin.
            loadingDataFragment = getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDataFragment");
            if (loadingDataFragment == null) {
                loadingDataFragment = new LoadingDataFragment();
                Bundle args = new Bundle();
                args.putString("auth_type", "auth_facebook");
                loadingDataFragment.setArguments(args);
                Crashlytics.log(Log.DEBUG, TAG, "--->" + this.getClass().getSimpleName() + " updateUIForFacebookLogin()-> creating loadingDataFragment");
            } else {
                Crashlytics.log(Log.DEBUG, TAG, "--->" + this.getClass().getSimpleName() + " updateUIForFacebookLogin()-> reusing loadingDataFragment");
            }

            // Plain commit with no back stack entry, unlike the classic path; if it throws, for
            // example after state is saved or with no activity, the catch logs it instead of
            // crashing.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, loadingDataFragment, "LoadingDataFragment").commit();
        }catch (Exception e){
            Crashlytics.log(Log.ERROR, TAG, "--->updateUIForFacebookLogin MainLoginFragment Exception->" + e.toString());
        }
    }

    @SuppressWarnings("all")
    private void facebookLogin() {
        Crashlytics.log(Log.DEBUG, TAG, "--->FB facebookLogin()");
        // Passing the fragment delivers the login result to this fragment's onActivityResult; the
        // "email" and "user_friends" read permissions are requested.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "user_friends"));
    }

    private void accountKitLogin(LoginType loginType){
        final Intent intent = new Intent(getActivity(), AccountKitActivity.class);
        // ResponseType.TOKEN makes the result carry an access token, which
        // doAccountKitActivityResult requires before fetching the account.
        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =  new AccountKitConfiguration.AccountKitConfigurationBuilder(loginType,AccountKitActivity.ResponseType.TOKEN);

        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
        // Started from the fragment so the result comes to this fragment's onActivityResult with
        // APP_REQUEST_CODE.
        this.startActivityForResult(intent, APP_REQUEST_CODE);
    }

    @Override
    public void onClick(View v) {
        // Clicks from views other than the three buttons fall through with no action.
        switch (v.getId()) {
            case R.id.facebook_login_button_in_main_login_fragment:
                facebookLogin();
                break;
            case R.id.phoneNumber:
                accountKitLogin(LoginType.PHONE);
                break;
            case R.id.email:
                accountKitLogin(LoginType.EMAIL);
                break;
        }
    }
}
