/*
 * Lets the user pick preferred continents with five toggles, pre-filled from the local
 * "desiredRegions" preference, and sends the choice to RouletteSettingsManager when the send
 * button is pressed. The choice is built as a comma-joined string in the fixed order of
 * CONTINENTS_ARRAY; an empty choice only shows a toast. When the server succeeds, the string is
 * saved locally and the dialog closes. On error, a toast is shown and the dialog closes without
 * saving.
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
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.managers.RouletteSettingsManager;
import com.minenor.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class ChangeContinentsDialog extends DialogFragment {


    @BindView(R.id.img_cabecera_dialog)
    ImageView cabecera;

    @BindView(R.id.checkBoxAmerica)
    ToggleButton americaToggleButton;
    @BindView(R.id.checkBoxAsia)
    ToggleButton asiaToggleButton;
    @BindView(R.id.checkBoxEurope)
    ToggleButton europeToggleButton;
    @BindView(R.id.checkBoxAfrica)
    ToggleButton africaToggleButton;
    @BindView(R.id.checkBoxOceania)
    ToggleButton oceaniaToggleButton;

    /**
     * Order must match the boolean array built in save: index i in both refers to the same
     * continent.
     */
    final String [] CONTINENTS_ARRAY={"Africa","America","Asia","Europe","Oceania"};


    public ChangeContinentsDialog() {
    }

    public static ChangeContinentsDialog newInstance() {
        return new ChangeContinentsDialog();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int dialogLayout = R.layout.dialog_change_prefered_continents;
        int dialogDrawable = R.drawable.default_dialog_header;

        View mView = inflater.inflate(dialogLayout, container);
        ButterKnife.bind(this, mView);

        Glide.with(mView.getContext())
                .load(dialogDrawable)
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(cabecera);

        initContinentsToggle();



        return mView;

    }

    private void initContinentsToggle() {

        String desiredContinentsString = PreferencesHelper.readString(MyApplication.getContext(), "desiredRegions", "");
        ArrayList<String> continentes = new ArrayList<>(CONTINENTS_ARRAY.length);
        // Splitting "" gives [""], so with no stored value no name matches and all toggles start
        // unchecked. A leading comma, as save writes, likewise gives an empty first item that
        // matches nothing.
        continentes.addAll(Arrays.asList(desiredContinentsString.split(",")));

        africaToggleButton.setChecked(continentes.contains("Africa"));
        americaToggleButton.setChecked(continentes.contains("America"));
        asiaToggleButton.setChecked(continentes.contains("Asia"));
        europeToggleButton.setChecked(continentes.contains("Europe"));
        oceaniaToggleButton.setChecked(continentes.contains("Oceania"));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    @OnClick(R.id.btn_send_continents)
    public void save(View view){

        boolean [] continentsSelectionArray = new boolean[] { africaToggleButton.isChecked(), americaToggleButton.isChecked(),
                asiaToggleButton.isChecked(), europeToggleButton.isChecked(), oceaniaToggleButton.isChecked() };

        // Each selected name is appended with a leading comma, so selecting Africa and Asia gives
        // ",Africa,Asia". The string stays empty only when nothing is selected.
        String selectedContinentsCSV ="";

        for(int i=0;i<CONTINENTS_ARRAY.length;i++) {
            if (continentsSelectionArray[i]) {
                selectedContinentsCSV = selectedContinentsCSV.concat("," + CONTINENTS_ARRAY[i]);
            }
        }

        if(selectedContinentsCSV.isEmpty()){
            Toast.makeText(MyApplication.getContext(), getResources().getString(R.string.select_at_least_one_continent), Toast.LENGTH_LONG).show();
        } else {

            // A final copy is needed so the anonymous callback can capture the string.
            final String continents = selectedContinentsCSV;
            RouletteSettingsManager.getInstance().setPreferenceUbication(selectedContinentsCSV, new RouletteSettingsManager.onAction() {
                @Override
                public void onSuccess() {

                    // Written only after the server confirms, so the local value that
                    // initContinentsToggle reads next time matches what was accepted.
                    PreferencesHelper.writeString(MyApplication.getContext(), "desiredRegions", continents);

                    dismiss();

                }

                @Override
                public void onError() {
                    Toast.makeText(MyApplication.getContext(), R.string.error_change_continents, Toast.LENGTH_SHORT).show();
                    // Closes on error too, leaving the stored preference unchanged.
                    dismiss();
                }
            });

        }


    }

}
