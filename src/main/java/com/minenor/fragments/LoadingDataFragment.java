/*
 * Runs the sign-in request for the login screen and routes its outcome. onCreateView picks the
 * path. The classic path sends the credentials stored in preferences. The Facebook path either
 * reuses stored profile data or fetches id, name and email from the Graph API. Both end in
 * requestLollipopLoginGivenUserData, which POSTs the map through the shared Volley queue and hands
 * a reply to LoginInteractor, which reports back through the LoginPresenter callbacks. Failures
 * toast, then pop back to MainLoginFragment, either at once when the fragment is resumed or on the
 * next onResume. Because the instance is retained, its flags survive view recreation and guard
 * against starting a second login.
 */
package com.minenor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.LoggedInActivity;
import com.minenor.managers.UserManager;
import com.minenor.util.Functions;
import com.minenor.util.InsecureJsonObjectRequest;
import com.minenor.util.LollipopSingleton;
import com.minenor.util.PreferencesHelper;
import com.minenor.util.VolleyErrorHelper;
import com.minenor.v2.interactor.login.LoginInteractor;
import com.minenor.v2.interfaces.presenter.LoginPresenter;

import hugo.weaving.DebugLog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Serves as its own LoginPresenter, so LoginInteractor reports success, failure and network errors
 * straight back to this fragment.
 */
public class LoadingDataFragment extends Fragment implements LoginPresenter{

    public static final String TAG = "LoadingDataFragment";
    /**
     * True between onResume and onPause. It decides whether a pending pop back to the login screen
     * can run now or must wait for onResume.
     */
    private  boolean isVisible = false;
    /**
     * False means a failed login has left a pop pending. onResume performs it and sets the flag
     * back to true.
     */
    private boolean notPopTimeToLogin = true; //hacer el popBackStack justo cuando se regrese al Fragment
    private boolean facebookLoginInProgress = false;//Hay un getDataAndContinue en proceso
    /**
     * Read from the "AccountKitLogin" argument on each view creation. It turns an
     * EMAIL_NOT_REGISTERED error into the sign-up screen instead of a toast.
     */
    private boolean accountKitLogin = false;
    /**
     * Set when a login starts and cleared only by savePopBackStack or the sign-up redirect. A
     * recreated view therefore skips sending a second request.
     */
    private boolean loginInProgress = false;//el login que empezó onCreateView sigue en curso (la instancia se retiene al girar)


    @DebugLog
    public LoadingDataFragment() {
        Crashlytics.log(Log.DEBUG, "FUCK", "--->inside new LoadingDataFragment()");
    }


    @DebugLog
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps loginInProgress, the tracker and the other flags across
        // rotation, so the check below can tell that a login is already running.
        setRetainInstance(true);
        View myView = inflater.inflate(R.layout.fragment_loading_data, container, false);
        boolean fragmentIsForFacebookLogin;

        // Only an "auth_type" argument equal to "auth_facebook" selects Facebook. No arguments, or
        // any other value, falls through to the classic login built from preferences.
        if (getArguments() != null && getArguments().getString("auth_type") != null && getArguments().getString("auth_type").equals("auth_facebook")) {
            fragmentIsForFacebookLogin = true;
        } else {
            fragmentIsForFacebookLogin = false;
        }
        accountKitLogin = getArguments() != null && getArguments().getBoolean("AccountKitLogin", false);
        if (loginInProgress) {
            Crashlytics.log(Log.DEBUG, "FUCK", "--->LoadingDataFragment view recreated, login already in progress");
        } else if (fragmentIsForFacebookLogin) {
            // When no Facebook access token exists, this branch only logs. No request is sent and
            // loginInProgress stays false.
            if (isFacebookAPILoggedIn()) {
                Crashlytics.log(Log.DEBUG, "FUCK", "--->LoadingDataFragment PREF_LOLLIPOP_SESSION OPEN->AUTH_NOT_CLASSIC isFacebookAPILoggedIn TRUE");
                loginInProgress = true;
                // The tracker must be assigned before the updateUI call below, because updateUI
                // ignores every call while mProfileTracker is null.
                mProfileTracker = new ProfileTracker() {
                    @DebugLog
                    @Override
                    protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
                        Crashlytics.log(Log.DEBUG, "FUCK", "--->LoadingDataFragment qwdqdqwdqdq");
                        // A profile that arrives with no access token and no earlier pre-login
                        // (p_status false) triggers a Facebook logout. updateUI still runs
                        // afterwards either way.
                        if (null != newProfile && !isFacebookAPILoggedIn() && !PreferencesHelper.readBoolean(getActivity(), "p_status", false)) {
                            com.facebook.login.LoginManager.getInstance().logOut();
                            Crashlytics.log(Log.DEBUG, "FUCK",
                                    "--->onCurrentProfileChanged: Sesion de facebook iniciada sin shared. PREF:" + PreferencesHelper.readBoolean(getActivity(), "p_status", false));
                        }
                        updateUI("LoadingDataFragment mProfileTracker isFacebookAPILoggedIn TRUE onCurrentProfileChanged");
                    }
                };
                // Starts the login straight away rather than waiting for a profile change. A later
                // profile change calls updateUI again, and getDataAndContinue's flag drops a Graph
                // call made while one is pending.
                updateUI("LoadingDataFragment onCreateView isFacebookAPILoggedIn TRUE");
            } else {
                Crashlytics.log(Log.DEBUG, "FUCK", "--->LoadingDataFragment PREF_LOLLIPOP_SESSION OPEN->AUTH_NOT_CLASSIC isFacebookAPILoggedIn FALSE");
            }
        } else {
            Crashlytics.log(Log.DEBUG, "FUCK", "--->LoadingDataFragment PREF_IS_LOLLIPOP_SESSION_OPEN->AUTH_CLASSIC");
            loginInProgress = true;
            checkFieldsForClassicLogin();
        }

        return myView;

    }


    ProfileTracker mProfileTracker;



    /**
     * Needs both an attached activity and a tracker, so it is a no-op on the classic path. The
     * reason string is passed in by each caller but not read here.
     */
    @DebugLog
    private void updateUI(String reason) {
        if (getActivity() == null) {
            Crashlytics.log(Log.DEBUG, "FUCK", "--->LoadingDataFragment updateUI() NO CONTEXT");
        } else {
            if (mProfileTracker != null) {
                Crashlytics.log(Log.DEBUG, "FUCK", "--->updateUI() LoadingDataFragment profile != null");
                // Both a true p_status and a non-empty stored provider_id are needed to skip the
                // Graph call. Clearing either one, as an INVALID_PROVIDER_ID error does with
                // p_status, forces a fresh fetch next time.
                if ((PreferencesHelper.readBoolean(getActivity(), "p_status", false))//ya hubo prelogueo
                        && !PreferencesHelper.readString(getActivity(), "provider_id", "").isEmpty()) {

                    Crashlytics.log(Log.DEBUG, "FUCK", "--->updateUI() LoadingDataFragment YES PRELOGUEO, NADA DE GET DATA");
                    String userName = PreferencesHelper.readString(getActivity(), "name", "");
                    String userEmail = PreferencesHelper.readString(getActivity(), "email", "");
                    String providerId = PreferencesHelper.readString(getActivity(), "provider_id", "");
                    String urlAvatar = "https://graph.facebook.com/" + providerId + "/picture?type=normal&width=300&height=300";

                    UserManager.getInstance().setLoginType("auth_facebook");

                    final HashMap<String, String> userDataHashMap = new HashMap<>();
                    userDataHashMap.put("name", userName);
                    userDataHashMap.put("email", userEmail);
                    userDataHashMap.put("provider_id", providerId);
                    userDataHashMap.put("photo", urlAvatar);
                    // Location and device id fall back to null here. They are passed on as null
                    // map values if never stored.
                    userDataHashMap.put("nameCountry", PreferencesHelper.readString(getActivity(), "location", null));
                    userDataHashMap.put("device_id", PreferencesHelper.readString(getActivity(), "device_id", null));
                    userDataHashMap.put("fb_access_token", PreferencesHelper.readString(getActivity(), "fb_access_token", ""));
                    requestLollipopLoginGivenUserData(userDataHashMap);
                } else {
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->updateUI() LoadingDataFragment NO EXISTE PRELOGUEO, GET DATA");
                    getDataAndContinue();//va a requestLollipopLoginGivenUserData()
                }
            } else {
                Crashlytics.log(Log.DEBUG, "FUCK", "--->updateUI() IGNORED  LoadingDataFragment profile == null");
            }
        }
    }

    /**
     * When the SDK is not yet initialized, it initializes it and returns false without reading the
     * token. Only a later call can then report a stored token as logged in.
     */
    @DebugLog
    public boolean isFacebookAPILoggedIn() {
        boolean logged = false;
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getActivity());
        } else {
            AccessToken loggedIn = com.facebook.AccessToken.getCurrentAccessToken();
            if (loggedIn != null) {
                logged = true;
            }
        }
        return logged;
    }

    /**
     * Builds the classic payload entirely from preferences. The login type is set first so that
     * savePopBackStack later knows to wipe the stored password and email.
     */
    @DebugLog
    private void checkFieldsForClassicLogin() {
        Crashlytics.log(Log.DEBUG, "FUCK", "--->LoadingDataFragment checkFieldsForClassicLogin");
        UserManager.getInstance().setLoginType("auth_classic");
        final HashMap<String, String> userDataHashMap = new HashMap<>();
        userDataHashMap.put("login", "true");
        // A missing password is stored as a null value under "password".
        // requestLollipopLoginGivenUserData then labels the registration "Facebook", not "Manual".
        String password = PreferencesHelper.readString(getActivity(), "password", null);
        userDataHashMap.put("password", password);

        String email = PreferencesHelper.readString(getActivity(), "email", null);
        userDataHashMap.put("email", email);

        userDataHashMap.put("nameCountry", PreferencesHelper.readString(getActivity(), "location", null));
        userDataHashMap.put("device_id", PreferencesHelper.readString(getActivity(), "device_id", ""));
        String phone = PreferencesHelper.readString(getActivity(), "phone", "");
        userDataHashMap.put("phone", phone);
        userDataHashMap.put("provider", "ak");
        // A stored phone wins over e-mail. With phone "555" the e-mail key is dropped, while with
        // phone "" both e-mail and the empty phone are sent.
        if (!"".equals(PreferencesHelper.readString(getActivity(), "phone", "")))
            userDataHashMap.remove("email");


        requestLollipopLoginGivenUserData(userDataHashMap);
    }


    /**
     * Common end point of every login path. It mutates the caller's map by adding "device".
     * Nothing is sent when the fragment has no activity.
     */
    @DebugLog
    private void requestLollipopLoginGivenUserData(final HashMap<String, String> userDataHashMapParam) {
        Crashlytics.log(Log.DEBUG, "FLORIT", "--->LoadingDataFragment requestLollipopLoginGivenUserData IN");

        if (getActivity() == null) {
            Crashlytics.log(Log.ERROR, "FUCK", "--->LoadingDataFragment requestLollipopLoginGivenUserData NO CONTEXT");
        } else {
            userDataHashMapParam.put("device", "android");
            final String registrationMethod;
            // The label is used only for the registration analytics below. For example, a
            // Graph-built map has no "password" key, so it reports "Facebook".
            if (userDataHashMapParam.containsKey("password") &&
                    userDataHashMapParam.get("password") != null) {
                registrationMethod = "Manual";
            } else {
                registrationMethod = "Facebook";
            }
            InsecureJsonObjectRequest loginJSONObjectRequest;
            String url = "https://api.candyapp.example/service/access-auth/";
            loginJSONObjectRequest = new InsecureJsonObjectRequest(Request.Method.POST, url, userDataHashMapParam,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (getActivity() == null) {
                                Crashlytics.log(Log.ERROR, "FUCK", "--->LoadingDataFragment requestLollipopLoginGivenUserData onResponse NO CONTEXT");
                            } else {
                                // Resets the pending-pop flag before handing off. A failure
                                // reported later through onLoginFailedListener sets it again.
                                notPopTimeToLogin = true;//no hacer popBackStack hasta regresar a este fragment
                                // Only a "new_user" value of exactly the string "true" logs the
                                // completed registration to Google Analytics and Facebook App
                                // Events. Any exception there is logged and does not stop the
                                // login.
                                if (response.optString("new_user").equals("true")) {
                                    try {
                                        Tracker mTracker = MyApplication.getInstance().getTracker(MyApplication.TrackerName.APP_TRACKER);
                                        mTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("Registration")
                                                .setAction("Complete Registration")
                                                .setLabel(registrationMethod)
                                                .build());
                                        AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
                                        Bundle params = new Bundle();
                                        params.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, registrationMethod);
                                        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, params);
                                    } catch (Exception e) {
                                        Crashlytics.log(Log.ERROR, "FUCK", "--->Registry onResponse (TRACKERS)->" + e);
                                    }
                                }
                                // A fresh interactor handles each reply. It reports back through
                                // the LoginPresenter methods below, with this fragment as the
                                // presenter.
                                new LoginInteractor(LoadingDataFragment.this).handleAuthResponse(response);
                            }
                        }
                    }, new Response.ErrorListener() {
                @DebugLog
                @Override
                public void onErrorResponse(VolleyError error) {
                    String volleyErrorReadableMessage;
                    try {
                        // The message is normalized to "" when the helper returns null or throws.
                        // That way the switch and equals calls below never see null.
                        volleyErrorReadableMessage = VolleyErrorHelper.getMessage(error);
                        if (volleyErrorReadableMessage == null) {
                            volleyErrorReadableMessage = "";
                        }
                    } catch (Exception ex) {
                        volleyErrorReadableMessage = "";
                    }
                    Crashlytics.log(Log.ERROR, "FUCK", "--->Logueo en servidor (FRAG) onErrorResponse->" + volleyErrorReadableMessage);
                    error.printStackTrace();
                    if (LoadingDataFragment.this.getActivity() != null) {
                        // Only for Account Kit logins does an unknown account lead to
                        // SignUpFirstFragment. The early return skips both the toast and the pop
                        // to the login screen. commitAllowingStateLoss lets the replace go through
                        // even if state was already saved.
                        if (accountKitLogin && volleyErrorReadableMessage.equals("EMAIL_NOT_REGISTERED")) {
                            // A phone or e-mail Account Kit gave that the backend does not know yet: sign up first
                            loginInProgress = false;
                            LoadingDataFragment.this.getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SignUpFirstFragment(), SignUpFirstFragment.TAG).addToBackStack(null).commitAllowingStateLoss();
                            return;
                        }
                        switch (volleyErrorReadableMessage) {
                            case "INVALID_PASSWORD":
                            case "EMAIL_NOT_REGISTERED":
                                Toast.makeText(LoadingDataFragment.this.getActivity(), LoadingDataFragment.this.getActivity().getResources().getString(R.string.msg_invalid_credentials), Toast.LENGTH_LONG).show();
                                break;
                            case "INVALID_PROVIDER_ID":
                                Toast.makeText(LoadingDataFragment.this.getActivity(), LoadingDataFragment.this.getActivity().getResources().getString(R.string.could_not_connect_to_server), Toast.LENGTH_LONG).show();
                                // Clearing p_status stops updateUI from reusing the stored
                                // provider id. The next Facebook attempt fetches fresh Graph data.
                                PreferencesHelper.writeBoolean(LoadingDataFragment.this.getActivity(), "p_status", false);
                                break;
                            default:
                                Toast.makeText(LoadingDataFragment.this.getActivity(), LoadingDataFragment.this.getActivity().getResources().getString(R.string.could_not_connect_to_server), Toast.LENGTH_LONG).show();
                                break;
                        }
                        Crashlytics.log(Log.DEBUG, "FUCK", "--->LoadingDataFragment requestLollipopLoginGivenUserData  notPopTimeToLogin: " + notPopTimeToLogin);
                        // Runs after every non-redirect error. The pop happens now if the fragment
                        // is resumed, otherwise on its next onResume.
                        savePopBackStackIfNeeded();//si debe hacer popBackStack() (el usuario ya regresó aquí)
                    }
                }
            }
            );
            // Queued on the application-wide request queue rather than one tied to this fragment.
            // The listeners can therefore fire after it is detached, which is why each one
            // re-checks getActivity().
            LollipopSingleton.getInstance(MyApplication.getInstance()).addToRequestQueue(loginJSONObjectRequest);

        }
    }

    @Override
    public void onPause() {
        isVisible = false;
        super.onPause();
    }

    @DebugLog
    @Override
    public void onResume() {
        Crashlytics.log(Log.DEBUG, "FUCK", "--->LoadingDataFragment onResume" + "  notPopTimeToLogin: " + notPopTimeToLogin);
        super.onResume();
        // Completes a pop deferred while the fragment was paused. The flag is reset first so a
        // later resume does not pop twice.
        if (!notPopTimeToLogin) {
            notPopTimeToLogin = true;
            Crashlytics.log(Log.DEBUG, "FUCK", "--->LoadingDataFragment onResume  popBackStack()");
            savePopBackStack();
        }
        isVisible = true;
    }

    /**
     * Ends a failed login. It clears loginInProgress, pops only when the last non-null fragment is
     * still this type, and for classic logins deletes the stored password and email. It resets
     * p_status and then shows MainLoginFragment.
     */
    @DebugLog
    public void savePopBackStack() {
        Crashlytics.log(Log.DEBUG, "FUCK", "--->LoadingDataFragment savePopBackStack in process");
        loginInProgress = false;
        if (getActivity() != null) {
            Crashlytics.log(Log.DEBUG, "FUCK", "--->LoadingDataFragment time to popBackStack");
            if (getActivity().getSupportFragmentManager().getFragments() != null
                    && (Functions.getLastNotNullElementFromList(getActivity().getSupportFragmentManager().getFragments())) instanceof LoadingDataFragment) {
                getActivity().getSupportFragmentManager().popBackStack();
                Crashlytics.log(Log.DEBUG, "FUCK", "--->LoadingDataFragment popBackStack fine");
            } else {
                Crashlytics.log(Log.DEBUG, "FUCK", "--->LoadingDataFragment popBackStack Bad");
            }
            // The login type is read from the UserManager singleton, so it reflects whichever path
            // last called setLoginType.
            if (UserManager.getInstance().getLoginType().equals("auth_classic")) {
                Crashlytics.log(Log.DEBUG, "FUCK", "--->LoadingDataFragment DeletePreferen ");
                PreferencesHelper.deleteKey(getActivity(), "password");
                PreferencesHelper.deleteKey(getActivity(), "email");
            }
            PreferencesHelper.writeBoolean(getActivity(), "p_status", false);
            goBackToMainLoginFragment();
            Crashlytics.log(Log.DEBUG, "FUCK", "--->LoadingDataFragment fragment call fine");
        }
    }

    @DebugLog
    private void goBackToMainLoginFragment() {
        if (getActivity() != null) {
            // Reuses a MainLoginFragment still registered under its tag, and creates one only when
            // none is found. Either way it replaces the container content.
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(MainLoginFragment.TAG);
            if (fragment == null) {
                fragment = new MainLoginFragment();
            }
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            // Uses plain commit, so the transaction still runs only when state has not been saved.
            // savePopBackStack's callers reach it from onResume or while isVisible is true.
            transaction.replace(R.id.fragment_container, fragment, MainLoginFragment.TAG).commit();
        }
    }

    /**
     * Marks a pop as pending and performs it at once if the fragment is resumed. Since the flag
     * was just set to false, the outcome here depends only on isVisible.
     */
    private void savePopBackStackIfNeeded() {
        notPopTimeToLogin = false;
        if (isVisible && !notPopTimeToLogin) {
            notPopTimeToLogin = true;
            Crashlytics.log(Log.DEBUG, "FUCK", "--->LoadingDataFragment requestLollipopLoginGivenUserData  popBackStack()");
            savePopBackStack();//si ya venía siendo tiempo de hacer popBackStack, ahora si hacerlo
        }
    }

    //usando fb
    @DebugLog
    private void getDataAndContinue() {
        // Stops a second Graph "me" request while one is pending. The flag is cleared only in the
        // completion callback.
        if (facebookLoginInProgress) {
            Crashlytics.log(Log.DEBUG, "FUCK", "--->" + this.getClass().getSimpleName() + " getDataAndContinue IGNORED");
        } else {
            Crashlytics.log(Log.DEBUG, "FUCK", "--->" + this.getClass().getSimpleName() + " getDataAndContinue OK");
            AccessToken token = AccessToken.getCurrentAccessToken();
            // With no current access token, nothing is sent and the flag stays false.
            if (token != null) {
                GraphRequest request = GraphRequest.newMeRequest(
                        token,
                        new GraphRequest.GraphJSONObjectCallback() {
                            @DebugLog
                            @Override
                            public void onCompleted(
                                    JSONObject user,
                                    GraphResponse graphResponseParam) {
                                // Cleared before any other check, so an error or a detached
                                // fragment still allows a later retry.
                                facebookLoginInProgress = false;//end

                                FacebookRequestError error = graphResponseParam.getError();

                                if (error == null) {
                                    Crashlytics.log(Log.DEBUG, "FUCK", "--->GraphRequest onCompleted --> " + user.toString() + "graph:" + graphResponseParam.toString());
                                } else {
                                    Crashlytics.log(Log.DEBUG, "FUCK", "--->GraphRequest onCompleted --> error: " + error.toString());
                                }
                                if (isAdded()) {
                                    // A null user, as when the Graph response carries an error, is
                                    // only logged. No login request follows and no pop happens.
                                    if (user != null) {
                                        Crashlytics.log(Log.DEBUG, "FUCK", "--->DOS" + " getDataAndContinue onCompleted OK");
                                        String userId = user.optString("id");
                                        String userName = user.optString("name");
                                        String userEmail = user.optString("email");
                                        // Unlike the stored-data path in updateUI, this avatar
                                        // link uses the versioned Graph path with the id just
                                        // returned.
                                        String urlAvatar = "https://graph.facebook.com/v2.8/" + userId + "/picture?type=normal&width=300&height=300";
                                        UserManager.getInstance().setLoginType("auth_facebook");

                                        final HashMap<String, String> userDataHashMap = new HashMap<>();
                                        userDataHashMap.put("name", userName);
                                        userDataHashMap.put("email", userEmail);
                                        userDataHashMap.put("provider_id", user.optString("id"));
                                        userDataHashMap.put("photo", urlAvatar);
                                        userDataHashMap.put("nameCountry", PreferencesHelper.readString(getActivity(), "location", null));
                                        userDataHashMap.put("device_id", PreferencesHelper.readString(getActivity(), "device_id", null));
                                        // The access token is read from preferences, not from the
                                        // AccessToken used for this request.
                                        userDataHashMap.put("fb_access_token", PreferencesHelper.readString(getActivity(), "fb_access_token", ""));
                                        Crashlytics.log("--->FACEBOOK LOGIN USER DATA TO SERVER: " + userDataHashMap.keySet().toString());
                                        requestLollipopLoginGivenUserData(userDataHashMap);//ENVIAR AL SERVIDOR
                                    } else {
                                        Crashlytics.log(Log.DEBUG, "FUCK", "--->DOS getDataAndContinue onCompleted RARO (user == null)");
                                    }
                                } else {
                                    Crashlytics.log(Log.ERROR, "FUCK", "--->DOS getDataAndContinue LoadingDataFragment" + " onCompleted NO CONTEXT");
                                }

                            }
                        });
                Bundle parameters = new Bundle();
                // Asks only for id, name and email. An e-mail the account does not expose comes
                // back as "" through optString.
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                // The flag is set just before the async call, so a second call made before
                // completion is ignored.
                facebookLoginInProgress = true;//start
                request.executeAsync();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops profile updates so the tracker no longer calls updateUI after the fragment is
        // gone.
        if (mProfileTracker != null) {
            mProfileTracker.stopTracking();
            mProfileTracker = null;
        }
        super.onDestroy();
    }

    /**
     * Starts LoggedInActivity and then closes the host activity, but only while the fragment is
     * still attached and not being removed. An IllegalStateException from an unattached fragment
     * is logged and swallowed.
     */
    @Override
    public void onLoginSuccessListener() {
        try {
            Intent intent = new Intent(MyApplication.getContext(), LoggedInActivity.class);
            startActivity(intent);
            if(getActivity()==null || !isAdded() || isRemoving())
                return;
            getActivity().finish();
        } catch (IllegalStateException e) {
            Crashlytics.log(Log.DEBUG, "FUCK", e.toString());
        }
    }

    @Override
    public void onLoginFailedListener() {
        // The toast is posted to the UI thread. The pending-pop handling below runs even without
        // an activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MyApplication.getContext(), R.string.msg_invalid_credentials, Toast.LENGTH_SHORT).show();
                }
            });
        }
        savePopBackStackIfNeeded();//si debe hacer popBackStack() (el usuario ya regresó aquí)
    }

    /**
     * No action is taken when data loads successfully.
     */
    @Override
    public void onGetDataSuccess() {

    }

    @Override
    public void onGetDataFailed() {
        onLoginFailedListener();
    }

    @Override
    public void startActivityResultListener(int requestCode, int resultCode, Intent data) {

    }
    @Override
    public void onNetworkErrorListener() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    Toast.makeText(MyApplication.getContext(), R.string.could_not_connect_to_server, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
