package com.minenor.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.minenor.R;

/**
 * Told when a profile update is refused because the e-mail belongs to another account.
 */
public class EmailInUseDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.attention)
                .setMessage(R.string.email_in_use)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
