/*
 * Shows or hides the roulette filter's country and gender controls according to the build flavor.
 */
package com.minenor.strategies.activities;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.minenor.MyApplication;
import com.minenor.strategies.Strategy;
import com.minenor.strategies.consts.Flavor;
import com.minenor.util.GenderSelector;

public class RouletteFiltersActivityStrategy implements Strategy {

    /**
     * The country filter is visible for the LOLLIPOP and MEETWO flavors, while XRAY, FUNSIES and
     * LAMBDA hide both the spinner and its label. In the visible case the label keeps whatever
     * visibility it already had.
     */
    public static void showFilterByCountry(Spinner countries, TextView country_text) {
        final Flavor actualFlavor = MyApplication.getFlavor();
        switch (actualFlavor) {
            case LOLLIPOP:
            case LOLLIPOP_VIP:
            case MEETWO:
            case MEETWO_VIP:
                //Comportamiento por defecto
                countries.setVisibility(View.VISIBLE);
                break;
            case XRAY:
            case FUNSIES:
            case LAMBDA:
                countries.setVisibility(View.GONE);
                country_text.setVisibility(View.GONE);
                break;

        }
    }

    /**
     * Visible for the MEETWO flavors and FUNSIES, and invisible for the other listed flavors.
     */
    public static void showGenderSelector(GenderSelector gender){
        final Flavor actualFlavor = MyApplication.getFlavor();
        switch (actualFlavor) {
            case MEETWO:
            case MEETWO_VIP:
            case FUNSIES:
                //comportamiento por defecto
                gender.setVisibility(View.VISIBLE);
                break;
            case XRAY:
            case LAMBDA:
            case LOLLIPOP:
            case LOLLIPOP_VIP:

                // INVISIBLE rather than GONE keeps the selector's space in the layout.
                gender.setVisibility(View.INVISIBLE);

                break;
        }
    }


}
