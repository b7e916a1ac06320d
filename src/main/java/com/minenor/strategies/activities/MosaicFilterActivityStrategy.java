/*
 * Forwards the mosaic filter screen's load and save steps to MosaicManager, choosing the overload
 * by build flavor. Only MEETWO and MEETWO_VIP pass gender data; every other flavor uses the
 * variant without it. showOrHideGenderSelectionButtons matches that choice by hiding the gender
 * selector everywhere else.
 */
package com.minenor.strategies.activities;

import android.view.View;
import android.widget.ToggleButton;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.minenor.MyApplication;
import com.minenor.managers.MosaicManager;
import com.minenor.strategies.consts.Flavor;
import com.minenor.util.GenderSelector;

public class MosaicFilterActivityStrategy {


    /**
     * Hides the selector for every flavor except MEETWO and MEETWO_VIP; for those two, the
     * visibility is left as the layout set it.
     */
    public static void showOrHideGenderSelectionButtons(GenderSelector mGenderSelector) {

        Flavor actualFlavor = MyApplication.getFlavor();
        if (!actualFlavor.equals(Flavor.MEETWO) && !actualFlavor.equals(Flavor.MEETWO_VIP)) {
            mGenderSelector.setVisibility(View.GONE);
        }
    }


    /**
     * Restores the saved filter into the seek bars and toggles. The gender selector is filled only
     * for the MEETWO flavors, which are the flavors where it stays visible.
     */
    public static void loadProperDataFromJsonFilter(CrystalRangeSeekbar rsb_age,
                                                    CrystalRangeSeekbar rsb_height,
                                                    CrystalRangeSeekbar rsb_weight,
                                                    ToggleButton cb_age,
                                                    ToggleButton cb_height,
                                                    ToggleButton cb_weight,
                                                    GenderSelector mGenderSelector){

        Flavor actualFlavor = MyApplication.getFlavor();
        switch (actualFlavor) {
            case MEETWO:
            case MEETWO_VIP:
                MosaicManager.getInstance().loadDataFromJsonFilter(rsb_age, rsb_height, rsb_weight,
                        cb_age, cb_height, cb_weight, mGenderSelector);
                break;
            default:
                MosaicManager.getInstance().loadDataFromJsonFilter(rsb_age, rsb_height, rsb_weight,
                        cb_age, cb_height, cb_weight);
                break;
        }
    }


    /**
     * Builds the saved filter from each toggle's checked state and each seek bar's left and right
     * values, passed as strings. For flavors other than MEETWO and MEETWO_VIP the gender argument
     * is ignored, so a caller may pass any value there.
     */
    public static void makeProperJsonFilter(boolean cb_age_isChecked,
                                             String rsb_age_leftValue,
                                             String rsb_age_rightValue,
                                             boolean cb_height_isChecked,
                                             String rsb_height_leftValue,
                                             String rsb_height_rightValue,
                                             boolean cb_weight_isChecked,
                                             String rsb_weight_leftValue,
                                             String rsb_weight_rightValue,
                                             String gender) {


        Flavor actualFlavor = MyApplication.getFlavor();
        switch (actualFlavor) {
            case MEETWO:
            case MEETWO_VIP:
                MosaicManager.getInstance().makeJsonFilter(cb_age_isChecked, rsb_age_leftValue, rsb_age_rightValue,
                        cb_height_isChecked, rsb_height_leftValue, rsb_height_rightValue,
                        cb_weight_isChecked, rsb_weight_leftValue, rsb_weight_rightValue,gender);
                break;

            default:
                MosaicManager.getInstance().makeJsonFilter(cb_age_isChecked, rsb_age_leftValue, rsb_age_rightValue,
                        cb_height_isChecked, rsb_height_leftValue, rsb_height_rightValue,
                        cb_weight_isChecked, rsb_weight_leftValue, rsb_weight_rightValue);
                break;
        }
    }
}
