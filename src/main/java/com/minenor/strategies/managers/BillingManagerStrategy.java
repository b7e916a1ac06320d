package com.minenor.strategies.managers;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.managers.BillingManager;
import com.minenor.strategies.consts.Flavor;

import java.util.Locale;

public class BillingManagerStrategy {

    /**
     * Flavors that sell credits and charge them for actions (those that show the buy-credits item).
     */
    public static boolean mustConsume() {
        Flavor flavor = MyApplication.getFlavor();

        switch (flavor) {
            case MEETWO:
            case MEETWO_VIP:
            case FUNSIES:
                return true;
        }
        return false;
    }

    /**
     * Store ids of the flavor's subscriptions: index 0 is one month, 1 six months, 2 twelve months.
     */
    public static String[] getSuscriptionIds() {
        String flavor = MyApplication.getFlavor().name().toLowerCase(Locale.US);
        return new String[]{flavor + "_vip_1_month", flavor + "_vip_6_months", flavor + "_vip_12_months"};
    }

    public static void purchaseCredits(Activity activity, String creditsItem) {
        if (mustConsume()) {
            BillingManager.getInstance().purchaseProduct(activity, creditsItem);
        } else {
            Crashlytics.log(Log.DEBUG, "BILLING", "--->purchaseCredits no credits in flavor " + MyApplication.getFlavor());
        }
    }
}
