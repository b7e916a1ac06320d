/*
 * Decides, on each resume of the settings screen, whether the become-VIP and version items show,
 * from the flavor and the in-app subscription state.
 */
package com.minenor.strategies.fragments;

import com.minenor.MyApplication;
import com.minenor.fragments.SettingsFragment;
import com.minenor.managers.BillingManager;
import com.minenor.strategies.consts.Flavor;

public class SettingsFragmentStrategy {

    /**
     * A flavor offers VIP unless it reports itself as lite.
     */
    private static boolean flavorHasVip() {
        Flavor flavor = MyApplication.getFlavor();
        return !flavor.isLite();
    }

    public static void onResume(SettingsFragment settingsFragment) {
        // A lite flavor hides the item even for an unsubscribed user.
        if (flavorHasVip() && !BillingManager.getInstance().isSubscribedByInAppPurchase()) {
            settingsFragment.showBecomeVipItem();
        } else {
            settingsFragment.hideBecomeVipItem();
        }

        // Only XRAY hides the version text; other flavors leave it as it is.
        if (MyApplication.getFlavor() == Flavor.XRAY) {
            settingsFragment.hideVersionText();
        }
    }

}
