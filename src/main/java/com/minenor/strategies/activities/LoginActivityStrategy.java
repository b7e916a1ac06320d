/*
 * Routes app start either to a login screen or straight into the app, based on the build flavor
 * and on the auth type saved in preferences. For the LOLLIPOP and XRAY flavors, startActivity asks
 * needLogin for one of three codes. It then opens LoginActivity, shows the loading fragment for a
 * saved classic login, or starts a Facebook login. The Facebook flow keeps its CallbackManager and
 * callback in static fields, so the hosting activity must forward its results to onActivityResult
 * after prepareFBLogin has run.
 */
package com.minenor.strategies.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.LoginActivity;
import com.minenor.fragments.LoadingDataFragment;
import com.minenor.managers.UserManager;
import com.minenor.strategies.Strategy;
import com.minenor.strategies.consts.Flavor;
import com.minenor.util.Functions;
import com.minenor.util.PreferencesHelper;
import com.minenor.v2.view.activities.LoginActivityV2;

import hugo.weaving.DebugLog;

import java.util.Arrays;

public class LoginActivityStrategy implements Strategy {

    private static final String TAG = LoginActivityStrategy.class.getSimpleName();
    /**
     * Created by prepareFBLogin and read by onActivityResult; it is null until a Facebook login
     * has been prepared and is replaced on each new attempt.
     */
    private static CallbackManager mCallbackManager;
    private static FacebookCallback<LoginResult> mFacebookCallBack;

    private final static int NEED_LOGIN = 0;
    private final static int CLASSIC_LOGIN = 1;
    private final static int FB_LOGIN = 2;

    /**
     * The extras are copied onto whichever login activity is opened, and the current activity is
     * finished in those branches. A flavor not listed in either group falls through with no
     * action.
     */
    public static void startActivity(final Bundle extras, AppCompatActivity activity) {
        Flavor actualFlavor = MyApplication.getFlavor();
        switch (actualFlavor) {
            case LOLLIPOP:
            case LOLLIPOP_VIP:
            case XRAY:
                switch (needLogin(activity)) {
                    case NEED_LOGIN:
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtras(extras);
                        activity.startActivity(intent);
                        activity.finish();
                        break;
                    case CLASSIC_LOGIN:
                        startClassicApp(activity);
                        break;
                    case FB_LOGIN:
                        prepareFBLogin(activity);
                        break;
                }
                break;
            case MEETWO:
            case MEETWO_VIP:
            case FUNSIES:
            case LAMBDA:
                Intent intentV2 = new Intent(activity, LoginActivityV2.class);
                intentV2.putExtras(extras);
                activity.startActivity(intentV2);
                activity.finish();
                break;
        }
    }

    /**
     * Returns FB_LOGIN when a user exists with auth_type auth_facebook, and CLASSIC_LOGIN when
     * auth_type is auth_classic and a non-empty password is stored. A stored user matching neither
     * case, such as auth_classic with an empty password, is logged out as a side effect before
     * NEED_LOGIN is returned.
     */
    private static int needLogin(AppCompatActivity activity) {
        // check user login
        if (UserManager.isUser()) {
            if (PreferencesHelper.readString(MyApplication.getInstance(), "auth_type", "").equals("auth_facebook")) {
                return FB_LOGIN;
            } else if ("auth_classic".equals(PreferencesHelper.readString(MyApplication.getInstance(), "auth_type", ""))) {
                if (!PreferencesHelper.readString(MyApplication.getInstance(), "password", "").isEmpty()) {
                    return CLASSIC_LOGIN;
                }
            }
            MyApplication.logout();
        }
        return NEED_LOGIN;
    }

    /**
     * Shows LoadingDataFragment with auth_type auth_classic. A fragment already attached under
     * that tag is reused with its existing arguments; only a newly created one gets the bundle.
     * The entry goes on the back stack, and commitAllowingStateLoss lets it run even after the
     * activity state is saved.
     */
    private static void startClassicApp(final AppCompatActivity activity) {
        Crashlytics.log(Log.DEBUG, TAG, "--->checkFieldsForClassicLogin");
        Functions.hideKeyboard(activity);
        Fragment frag = activity.getSupportFragmentManager().findFragmentByTag("LoadingDataFragment");
        if (frag == null) {
            frag = new LoadingDataFragment();
            Bundle b = new Bundle();
            b.putString("auth_type", "auth_classic");
            frag.setArguments(b);
        }
        FragmentManager mFragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.fragment_container, frag, "LoadingDataFragment").addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * The callback is registered before logInWithReadPermissions, so the result that the SDK
     * reports through mCallbackManager has a listener.
     */
    private static void prepareFBLogin(final AppCompatActivity activity) {
        mCallbackManager = CallbackManager.Factory.create();
        mFacebookCallBack = new FacebookCallback<LoginResult>() {
            @Override
            @DebugLog
            public void onSuccess(LoginResult loginResult) {
                // The token is written to preferences before the loading fragment is started.
                PreferencesHelper.writeString(activity, "fb_access_token", loginResult.getAccessToken().getToken());
                startFBLogin(activity);
            }

            @Override
            @DebugLog
            public void onCancel() {
                Crashlytics.log(Log.DEBUG, TAG, "--->LoginActivityStrategy cancel");
                Toast.makeText(activity, "Login attempt canceled", Toast.LENGTH_SHORT).show();
            }

            @Override
            @DebugLog
            public void onError(FacebookException e) {
                Crashlytics.log(Log.ERROR, TAG, "--->LoginActivityStrategy mFacebookCallBack FacebookException " + e.toString());
                Toast.makeText(activity, e.toString(), Toast.LENGTH_SHORT).show();

            }
        };

        LoginManager.getInstance().registerCallback(mCallbackManager, mFacebookCallBack);
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email", "user_friends"));
    }

    /**
     * Uses the same tag reuse as startClassicApp, but with auth_type auth_facebook, a plain commit
     * and no back stack entry.
     */
    private static void startFBLogin(AppCompatActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("LoadingDataFragment");
        if (f == null) {
            f = new LoadingDataFragment();
            Bundle args = new Bundle();
            args.putString("auth_type", "auth_facebook");
            f.setArguments(args);
        }
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, f, "LoadingDataFragment").commit();
    }

    /**
     * Must be called from the hosting activity's onActivityResult so the manager can pass the
     * result to the registered callback. Before prepareFBLogin has run the manager is null and the
     * call is ignored.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
