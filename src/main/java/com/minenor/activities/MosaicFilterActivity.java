/*
 * Collects a filter for the mosaic from the user: a gender and ranges for age, height and weight,
 * each with an unknown toggle. onCreate finds the widgets and attaches seek bar listeners that
 * copy every new range into string fields and refresh the range labels. It then restores the
 * stored filter into the widgets and starts listening to the gender selector. Saving reads those
 * fields, so they must be filled by the listeners first; subscribers save at once, others pass
 * through the purchase screen and save in onActivityResult.
 */
package com.minenor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.managers.BillingManager;
import com.minenor.managers.MosaicManager;
import com.minenor.strategies.activities.MosaicFilterActivityStrategy;
import com.minenor.util.GenderSelector;

import java.util.Locale;

public class MosaicFilterActivity extends FooterBannerActivity {

    public static final String TAG = "MosaicFilterActivity";

    @BindView(R.id.gender_selector) GenderSelector genderSelector;

    /**
     * Set only by the gender selector listener, so it stays null until the user changes the
     * selection after onCreate.
     */
    private String gender;
    /**
     * The six range strings below stay null until their seek bar reports a value, and are passed
     * as they are to the filter builders.
     */
    private String gteAge;
    private String ltAge;
    private String gteHeight;
    private String ltHeight;
    private String gteWeight;
    private String ltWeight;

    private CrystalRangeSeekbar ageSeekBar;
    private CrystalRangeSeekbar heightSeekBar;
    private CrystalRangeSeekbar weightSeekBar;

    private TextView txRangeAge;
    private TextView txRangeHeight;
    private TextView txRangeWeight;

    private ToggleButton ckBoxUnknownHeight;
    private ToggleButton ckBoxUnknownWeight;
    private ToggleButton ckBoxUnknownAge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mosaic_filter);
        ButterKnife.bind(this);

        initToolbar();
        ageSeekBar = findViewById(R.id.ageSeekBar);
        weightSeekBar = findViewById(R.id.weightSeekBar);
        heightSeekBar = findViewById(R.id.heightSeekBar);

        txRangeAge = findViewById(R.id.txRangeAge);
        txRangeWeight =  findViewById(R.id.txRangeWeight);
        txRangeHeight = findViewById(R.id.txRangeHeight);

        ckBoxUnknownHeight = findViewById(R.id.ckBoxUnknownHeight);
        ckBoxUnknownWeight = findViewById(R.id.ckBoxUnknownWeight);
        ckBoxUnknownAge = findViewById(R.id.ckBoxUnknownAge);

        // Age bounds are kept as the plain text of the reported numbers, so the label shows
        // exactly what is saved.
        ageSeekBar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                gteAge = String.valueOf(minValue);
                ltAge = String.valueOf(maxValue );
                txRangeAge.setText( gteAge + " - " + ltAge );
            }
        });
        heightSeekBar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                // Height is stored in the seek bar's own unit as a float string, e.g. 175 becomes
                // "175.0", while the label divides by 100 and shows "1.75".
                gteHeight = String.valueOf(minValue.floatValue());
                ltHeight = String.valueOf(maxValue.floatValue());
                // Locale.CANADA gives a dot as the decimal separator whatever the device locale,
                // e.g. 162 and 190 show "1.62 - 1.90 mts".
                txRangeHeight.setText(String.format(Locale.CANADA,"%.2f", (minValue.floatValue() / 100))
                        + " - "
                        + String.format(Locale.CANADA,"%.2f", (maxValue.floatValue() / 100))
                        + " mts");
            }
        });
        weightSeekBar.setOnRangeSeekbarChangeListener(new OnRangeSeekbarChangeListener() {
            @Override
            public void valueChanged(Number minValue, Number maxValue) {
                // Weight keeps one decimal both in the saved string and on the label, e.g. 72.36
                // becomes "72.4".
                gteWeight = String.format(Locale.CANADA,"%.1f",minValue.floatValue());
                ltWeight = String.format(Locale.CANADA,"%.1f", maxValue.floatValue());
                txRangeWeight.setText(gteWeight + " - " + ltWeight + " Kg");
            }
        } );
        // Reset here so a save made before any gender change passes null for gender.
        gender = null;

        // Runs after the seek bar listeners are attached, so any values it sets on the bars can
        // reach the range fields and labels.
        MosaicFilterActivityStrategy.loadProperDataFromJsonFilter(ageSeekBar, heightSeekBar, weightSeekBar, ckBoxUnknownAge, ckBoxUnknownHeight, ckBoxUnknownWeight, genderSelector);

        // Registered only after the stored filter has been loaded into the selector.
        genderSelector.addOnChangeListener(new GenderSelector.OnChangeGender() {
            @Override
            public void onChange(String selectedGender) {
                gender = selectedGender;
            }
        });

        MosaicFilterActivityStrategy.showOrHideGenderSelectionButtons(genderSelector);
    }

    @OnClick(R.id.acbSaveFilter)
    void sendInfoFilter() {

        Crashlytics.log(Log.DEBUG, TAG, "--->onActivityResult Height: " + gteHeight + "   " + ltHeight);

        // Subscribers save the filter, see a confirmation and close; others are sent to the
        // purchase screen instead.
        if(BillingManager.getInstance().isSubscribedByInAppPurchase()){
            MosaicFilterActivityStrategy.makeProperJsonFilter(ckBoxUnknownAge.isChecked(), gteAge, ltAge,
                    ckBoxUnknownHeight.isChecked(), gteHeight, ltHeight,
                    ckBoxUnknownWeight.isChecked(), gteWeight, ltWeight,
                    gender);
            Toast.makeText(this, MyApplication.getInstance().getResources().getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The extra asks the purchase screen for the subscription path, and 2017 is the
            // request code for this launch.
            Intent i = new Intent(this, RemoveAdsActivity.class);
            i.putExtra("isBecomeVip", true);
            startActivityForResult(i, 2017);
        }
    }

    private void initToolbar() {
        final Toolbar mToolbar = findViewById(R.id.mToolbar);

        // A failure to install the toolbar is logged and swallowed, so the screen still opens
        // without an action bar.
        try {
            setSupportActionBar(mToolbar);
        } catch (Throwable e) {
            Crashlytics.log(Log.ERROR, "FUCK", "--->MENUBUILDER ERROR");
        }

        // The action bar can still be null after the try block, so the up button is enabled only
        // when it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            Crashlytics.log(Log.ERROR, "FUCK", "--->ACTIONBAR NULO WTF");
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Saves only when the returned result code is 2017; any other result leaves the screen
        // open with nothing saved.
        if(resultCode == 2017) {
            Crashlytics.log(Log.DEBUG, "REMOVE_ADS", "--->onActivityResult resultCode:" + resultCode);
            // Builds the filter from the current widget states and range fields, the same inputs
            // the subscriber path passes to the strategy.
            MosaicManager.getInstance().makeJsonFilter(ckBoxUnknownAge.isChecked(), gteAge, ltAge,
                    ckBoxUnknownHeight.isChecked(), gteHeight, ltHeight,
                    ckBoxUnknownWeight.isChecked(), gteWeight, ltWeight,
                    gender );
            Toast.makeText( this, MyApplication.getInstance().getResources().getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
