/*
 * Shows an email field and a recover button for password reset. On click it lowercases and trims
 * the email, checks it against Android's email pattern, and either shows an error toast or hands
 * the email to UserManager.requestRecoverPasswordEmail.
 */
package com.minenor.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.minenor.R;
import com.minenor.managers.UserManager;

import java.util.Locale;

/**
 * The type Forgot password fragment.
 */
public class ForgotPasswordFragment extends Fragment {

    /**
     * The Tag for the fragment.
     */
    public static final String TAG = "ForgetPassword";

    private EditText editTextEmail;
    private AppCompatButton buttonRecover;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.fragment_forget_password, container, false);
        editTextEmail = myView.findViewById(R.id.editTextEmail);
        buttonRecover = myView.findViewById(R.id.buttonRecover);

        buttonRecover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that arrive after the fragment has left its activity do nothing, since
                // the toast and the request both need the activity.
                if (getActivity() != null) {
                    String email = editTextEmail.getText().toString().trim().toLowerCase(Locale.getDefault());

                    // Empty and malformed input share one message, so the user sees the same
                    // invalid-email toast for both.
                    if (email == null || email.isEmpty() ||   !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        Toast.makeText(getActivity(), R.string.msg_email_invalid, Toast.LENGTH_LONG).show();
                    } else {
                        UserManager.getInstance().requestRecoverPasswordEmail(getActivity(), email);
                    }

                }

            }
        });
        return myView;
    }


}
