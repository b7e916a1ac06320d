/*
 * Shows a confirmation dialog for deleting the user's profile, with no title and a transparent
 * background. ButterKnife binds the accept button, deny button and logo after inflation. Accepting
 * starts a DeleteProfileTask that holds this fragment, and the task dismisses the dialog once its
 * result arrives. Denying simply dismisses.
 */
package com.minenor.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.minenor.R;

import hugo.weaving.DebugLog;

public class DeleteProfileDialog extends DialogFragment {
    @BindView(R.id.acceptButton)
    Button mAcceptButton;

    @BindView(R.id.denyButton)
    Button mDenyButton;

    @BindView(R.id.imageLogo)
    ImageView image_logo;

    View mView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.dialog_delete_profile, container);
        // Binding has to follow inflation, since it looks up acceptButton, denyButton and
        // imageLogo inside mView. The returned Unbinder is not kept.
        ButterKnife.bind(this,mView);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Removing the title and clearing the window background leaves only the layout's own
        // shapes visible.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @OnClick(R.id.acceptButton)
    void onAccept() {
        // The dialog stays open while the task runs; DeleteProfileTask dismisses it in
        // onPostExecute.
        runDeleteProfileTask();
    }

    @OnClick(R.id.denyButton)
    void onDeny() {
        dismiss();
    }

    private void runDeleteProfileTask() {
        DeleteProfileTask myTask = new DeleteProfileTask(this);
        myTask.execute();
    }

    @DebugLog
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

}
