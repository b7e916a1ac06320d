/*
 * Offers two ways to update the app: its Play Store page or a direct APK download, picked with a
 * radio group inside a non-cancelable dialog. Checking the APK option hides the picker and shows
 * an alert panel (showAlertApk). Cancel re-checks the Play option and restores the picker
 * (hideAlertApk). Both the ok and download buttons read the current radio selection, open the
 * matching link with an ACTION_VIEW intent and then end the process. None of the shown handlers
 * dismisses the dialog itself.
 */
package com.minenor.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.minenor.R;

public class UpdateAppDialogFragment extends DialogFragment implements View.OnClickListener {
    private RadioGroup radio_group;
    private RadioButton googlePlayRadioButton;
    private RadioButton apkRadioButton;
    private View mView;
    private TextView updatetittle;
    private LinearLayout text_alert;
    private LinearLayout button_alert;
    private AppCompatButton btn_ok;
    private AppCompatButton btn_download;
    private AppCompatButton btn_cancel;
    private LinearLayout radioGroupLayout;

    public UpdateAppDialogFragment() {
    }

    public static UpdateAppDialogFragment newInstance() {
        return new UpdateAppDialogFragment();
    }

 @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the view becomes the builder's content at the end of
        // this method. All the lookups below depend on ids in that layout.
        mView = View.inflate(getActivity(), R.layout.dialog_update_app, null);

        googlePlayRadioButton = mView.findViewById(R.id.radiobutton_google_play_update_dialog);
        apkRadioButton = mView.findViewById(R.id.radiobutton_apk_update_dialog);
        updatetittle = mView.findViewById(R.id.updatetittle);
        radioGroupLayout =  mView.findViewById(R.id.radiogroup_layout_update_app_dialog);
        text_alert=mView.findViewById(R.id.text_alert);
        button_alert=mView.findViewById(R.id.button_alert);

        btn_ok = mView.findViewById(R.id.btn_ok);
        btn_download = mView.findViewById(R.id.btn_download);
        btn_cancel = mView.findViewById(R.id.btn_cancel);

     radio_group = mView.findViewById(R.id.radio_group);
     // Only the APK branch changes the UI. The cancel handler re-checks the Play button, which
     // lands here again and only logs.
     radio_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {


//   *Play Store

                 if (checkedId == googlePlayRadioButton.getId()) {
                     Crashlytics.log(Log.DEBUG,"FUCK","--->PLAY");


                 }

//  *APK / Store

                 else if (checkedId   == apkRadioButton.getId()) {
                      Crashlytics.log(Log.DEBUG, "FUCK", "--->Store");
                     showAlertApk();
                 }

         }
     });



        // The ok and download buttons are routed to the same method, so the radio selection, not
        // the button, decides what is opened.
        btn_ok.setOnClickListener(this);
        btn_download.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Back presses and outside taps cannot close the dialog, so the buttons are the only way
        // to act on it.
        return builder.setView(mView)
                .setCancelable(false)
                .create();
    }

    /**
     * Swaps the picker, download button and title for the alert text and its buttons. hideAlertApk
     * reverses exactly these five views.
     */
    public void showAlertApk(){
        radioGroupLayout.setVisibility(View.GONE);
        btn_download.setVisibility(View.GONE);
        button_alert.setVisibility(View.VISIBLE);
        text_alert.setVisibility(View.VISIBLE);
        updatetittle.setVisibility(View.GONE);


    }

    /**
     * Restores the picker state that showAlertApk hid, so the two must list the same views.
     */
    public void hideAlertApk(){
        radioGroupLayout.setVisibility(View.VISIBLE);
        btn_download.setVisibility(View.VISIBLE);
        text_alert.setVisibility(View.GONE);
        button_alert.setVisibility(View.GONE);
        updatetittle.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The alert panel only appears once APK is checked, and the picker is hidden
            // meanwhile, so ok here always takes the APK branch.
            case R.id.btn_ok:
                downloadAccordingToSelection();
                break;

            case R.id.btn_download:
                downloadAccordingToSelection();
                break;

            case R.id.btn_cancel:
                // Re-checks Play before restoring the picker so that it reopens with Play selected
                // rather than APK.
                googlePlayRadioButton.setChecked(true);
                hideAlertApk();
                break;

            default:
                break;
        }
    }

    /**
     * If no radio button is checked, getCheckedRadioButtonId returns -1, neither branch matches,
     * and nothing happens.
     */
    private void downloadAccordingToSelection() {
        if (radio_group.getCheckedRadioButtonId() == googlePlayRadioButton.getId()) {
            try {
                String googlePlayURL = "market://details?id=" + getActivity().getPackageName();
                Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW);
                googlePlayIntent.setData(Uri.parse(googlePlayURL));
                startActivity(googlePlayIntent);
                // The process ends right after the intent is handed off. The exit is skipped only
                // if startActivity throws.
                System.exit(0);
            } catch (ActivityNotFoundException e) {
                // With no app to handle the market URI, the user gets a toast and the dialog stays
                // open.
                Toast.makeText(getActivity(), getActivity().getString(R.string.no_play_store_found), Toast.LENGTH_SHORT).show();
                Crashlytics.log(Log.ERROR,"FUCK","--->Play Store ActivityNotFoundException");
            }
        } else if (radio_group.getCheckedRadioButtonId() == apkRadioButton.getId()) {

            String url = "https://downloads.example/release-app.apk";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
            System.exit(0);
        }
    }









}
