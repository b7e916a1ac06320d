/*
 * Shows the email and password login form and checks the input. On a valid submit it saves the
 * credentials to preferences and swaps in a LoadingDataFragment to carry on the login. It can also
 * swap to the sign-up or forgot-password screens. All navigation replaces the content of
 * R.id.fragment_container in the activity's support fragment manager, reusing a fragment already
 * registered under the same tag.
 */
package com.minenor.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.util.Functions;
import com.minenor.util.PreferencesHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The type Classic login fragment.
 */
public class ClassicLoginFragment extends Fragment implements View.OnClickListener {

    /**
     * The constant TAG.
     */
    public static final String TAG = "ClassicLoginFragment";

    /**
     * Holds ISO language codes, compared against Locale.getLanguage() to decide whether the
     * password field should be right-aligned. Hebrew and Yiddish appear under both old and new
     * codes ("iw"/"he", "ji"/"yi") because Java may report either form.
     */
    private static final Set<String> RTL;

    private TextView forgot_password, textRegister;
    private EditText editTextEmail;
    private EditText editTextPassword;
    private Button buttonLoginClasic;

    /**
     * Reused by every navigation branch in onClick and checkFieldsForClassicLogin, so it only
     * holds the most recent target.
     */
    private Fragment fragment;


    static {
        Set<String> lang = new HashSet<>();
        lang.add("ar");
        lang.add("dv");
        lang.add("fa");
        lang.add("ha");
        lang.add("he");
        lang.add("iw");
        lang.add("ji");
        lang.add("ps");
        lang.add("ur");
        lang.add("yi");

        RTL = Collections.unmodifiableSet(lang);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View myView = inflater.inflate(R.layout.fragment_classic_login, container, false);
        MyApplication.getInstance().reportNewScreenToAnalytics("Login -> Login Manual");
        forgot_password = myView.findViewById(R.id.forgot_password_textview_classic_login);
        textRegister = myView.findViewById(R.id.create_account_textview_classic_login);
        buttonLoginClasic = myView.findViewById(R.id.buttonLoginClasic);

        textRegister.setOnClickListener(this);
        forgot_password.setOnClickListener(this);
        buttonLoginClasic.setOnClickListener(this);
        Crashlytics.log(Log.DEBUG, "FUCK", "--->CLASSICLOGINFRAG USER_LOCAITON->" + PreferencesHelper.readString(getActivity(), "location", null));
        editTextEmail = myView.findViewById(R.id.email_login);
        editTextPassword = myView.findViewById(R.id.password_login);
        // The password field's keyboard action submits the form, so the user can log in without
        // tapping the button.
        editTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the NEXT action is consumed, and any other action returns false so the
                // system handles it as usual.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->ClassicLoginFragment actionId: " + actionId);
                    buttonLoginClasic.performClick();
                    handled = true;
                }
                return handled;
            }
        });
        Locale currentLocale = getResources().getConfiguration().locale;
        // Right-aligns only when both checks hold. For a device set to "ar" whose resources fall
        // back to the English strings, the language string is "English", so the gravity is left
        // unchanged.
        if (isGivenLocaleRTL(currentLocale)) {

            if (!getResources().getString(R.string.language).equalsIgnoreCase("English")) {
                Crashlytics.log(Log.INFO, "FUCK", "--->APP SHOWN IN RTL");
                editTextPassword.setGravity(Gravity.END);
            }
        }
        return myView;
    }

    /**
     * Reads the given Locale's language code. For example, "fa" gives true and "en" gives false.
     */
    public static boolean isGivenLocaleRTL(Locale localeParam) {
        return RTL.contains(localeParam.getLanguage());
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonLoginClasic:
                checkFieldsForClassicLogin();
                break;
            case R.id.create_account_textview_classic_login:

                // Looks up an existing fragment by tag before building a new one, and the same tag
                // is used when it is added below.
                fragment = getActivity().getSupportFragmentManager().findFragmentByTag("SignUpFragment");

                if (fragment == null) {
                    fragment = new SignUpFirstFragment();
                }

                // Adding to the back stack under TAG makes Back return to this login form.
                // commitAllowingStateLoss lets the commit go through even after the activity has
                // saved its state.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, fragment, "SignUpFragment").addToBackStack(TAG).commitAllowingStateLoss();
                break;
            case R.id.forgot_password_textview_classic_login:
                fragment = getActivity().getSupportFragmentManager().findFragmentByTag("ForgetPassword");
                if (fragment == null) {
                    fragment = new ForgotPasswordFragment();
                }

                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, fragment, "ForgetPassword").addToBackStack(TAG).commitAllowingStateLoss();

                break;
            default:
                break;
        }
    }

    private void checkFieldsForClassicLogin(){
        // The email is trimmed and lowercased with the default locale before it is checked and
        // stored, while the password is used exactly as typed.
        String email = editTextEmail.getText().toString().trim().toLowerCase(Locale.getDefault());
        String password = editTextPassword.getText().toString();
        // Checks run in this order and only the first failure shows a toast. For example, an empty
        // email never reaches the pattern check.
        if (email.isEmpty()) {
            Toast.makeText(getActivity(), R.string.msg_email_empty, Toast.LENGTH_SHORT).show();
        } else if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(getActivity(), R.string.msg_email_invalid, Toast.LENGTH_SHORT).show();
        } else if (password.isEmpty()) {
            Toast.makeText(getActivity(), R.string.msg_password_empty, Toast.LENGTH_SHORT).show();
        }else {

            Functions.hideKeyboard(getActivity());
            // The preferences are written before navigation, so LoadingDataFragment can read the
            // auth type, email and hashed password once it starts.
            PreferencesHelper.writeString(getActivity(), "auth_type", "auth_classic");

            // Stores the output of Functions.sha1 for the password, not the typed text.
            String crypted_password = Functions.sha1(password);
            PreferencesHelper.writeString(getActivity(), "password", crypted_password);
            PreferencesHelper.writeString(getActivity(), "email", email);

            // A LoadingDataFragment that already exists keeps its own arguments, because the
            // auth_type bundle is only attached when a new one is created here.
            fragment = getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDataFragment");
            if (fragment == null) {
                fragment = new LoadingDataFragment();
                Bundle bundle = new Bundle();
                bundle.putString("auth_type", "auth_classic");
                fragment.setArguments(bundle);
            }
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment, "LoadingDataFragment").addToBackStack(null).commitAllowingStateLoss();
        }
    }


}
