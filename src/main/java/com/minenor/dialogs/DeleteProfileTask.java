/*
 * Deletes the user's profile off the main thread through UserManager, then reports the outcome
 * through the dialog fragment it was given. A non-empty JSON reply opens a non-cancelable alert
 * whose OK button logs the user out of LoggedInActivity. An empty reply shows a connection-error
 * toast. In both cases the original fragment is dismissed, allowing state loss.
 */
package com.minenor.dialogs;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.LoggedInActivity;
import com.minenor.managers.UserManager;

import org.json.JSONObject;

class DeleteProfileTask extends AsyncTask<Void,Void,JSONObject> {

    DialogFragment dialog;

    public DeleteProfileTask(DialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        return UserManager.getInstance().deleteProfileForever();
    }

    @Override
    protected void onPostExecute(JSONObject res) {
        super.onPostExecute(res);
        // length() counts the reply's keys, so any key means success; for example, {} gives 0 and
        // leads to the toast. The reply is dereferenced directly, so it must not be null.
        if (res.length() > 0) {
            mostrarOkDialogoConfirmacionEmail();
        } else {
            if (dialog.getContext() != null)
                Toast.makeText(dialog.getContext(), R.string.could_not_connect_to_server, Toast.LENGTH_SHORT).show();
        }
        // Allowing state loss lets the dismiss go through even if the result arrives after the
        // host has saved its state.
        dialog.dismissAllowingStateLoss();
    }

    private void mostrarOkDialogoConfirmacionEmail(){
        // The cast requires the host activity to be a LoggedInActivity; any other host throws
        // ClassCastException here.
        final LoggedInActivity activity = (LoggedInActivity) dialog.getActivity();
        if (activity!=null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Being non-cancelable, this alert can only be left through OK, which logs out.
            builder.setMessage(MyApplication.getInstance().getResources().getString(R.string.dialog_confirmacion_email))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, final int id) {
                            if (activity != null){
                                activity.logOutOfLollipopNormalCase();
                            }
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

}
