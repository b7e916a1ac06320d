/*
 * Shows the current roulette gender preference in a GenderSelector and applies a new choice as
 * soon as the user changes it. Each change is sent to RouletteSettingsManager. On success, the
 * value is written to the local "desiredGender" preference and the dialog closes. On error, the
 * dialog closes with a toast and nothing is stored locally.
 */
package com.minenor.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.managers.RouletteSettingsManager;
import com.minenor.util.GenderSelector;
import com.minenor.util.PreferencesHelper;

public class ChangeGenderDialog extends DialogFragment {

    @BindView(R.id.img_cabecera_dialog)
    ImageView cabecera;

    @BindView(R.id.gender_selector)
    GenderSelector genderSelector;


    public ChangeGenderDialog() {
    }

    public static ChangeGenderDialog newInstance() {
        return new ChangeGenderDialog();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int dialogLayout = R.layout.dialog_change_gender;
        int dialogDrawable = R.drawable.banner_gender;

        View mView = inflater.inflate(dialogLayout, container);
        ButterKnife.bind(this, mView);


        Glide.with(mView.getContext())
                .load(dialogDrawable)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(cabecera);

        initGenderSelector();

        return mView;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    private void initGenderSelector() {

        // The starting value comes from RouletteSettingsManager, not from the local preference
        // written below.
        String gender = RouletteSettingsManager.getInstance().getPreferenceGender();
        // Set before the listener is added, so the initial value cannot reach the listener and
        // send a request.
        genderSelector.setGender(gender);

        genderSelector.addOnChangeListener(new GenderSelector.OnChangeGender() {
            @Override
            public void onChange(final String gender) {

                RouletteSettingsManager.getInstance().setPreferenceGender(gender,new  RouletteSettingsManager.onAction() {
                    @Override
                    public void onSuccess() {

                        PreferencesHelper.writeString(MyApplication.getContext(), "desiredGender", gender);

                        dismiss();

                    }

                    @Override
                    public void onError() {
                        // The toast uses the application context, so it still shows after the
                        // dialog has been dismissed.
                        dismiss();
                        Toast.makeText(MyApplication.getContext(), R.string.error_change_gender, Toast.LENGTH_SHORT).show();
                    }
                });


            }
        });

    }

}
