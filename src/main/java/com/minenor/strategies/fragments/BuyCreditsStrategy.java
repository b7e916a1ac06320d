/*
 * Hides the buy-credits row for the flavors that sell no credits and leaves it untouched for the
 * MEETWO pair.
 */
package com.minenor.strategies.fragments;

import android.view.View;
import android.widget.LinearLayout;

import com.minenor.MyApplication;
import com.minenor.strategies.consts.Flavor;

public class BuyCreditsStrategy {

    public static void changeVisibilityBuyCreditsItem(LinearLayout buyCreditsItem) {
        Flavor flavor = MyApplication.getFlavor();

        // Flavors not listed here fall out of the switch, so the item keeps the visibility the
        // layout gave it.
        switch (flavor) {
            case MEETWO:
            case MEETWO_VIP:
                break;
            case LOLLIPOP:
            case LOLLIPOP_VIP:
            case LAMBDA:
            case XRAY:
                buyCreditsItem.setVisibility(View.GONE);
        }
    }
}
