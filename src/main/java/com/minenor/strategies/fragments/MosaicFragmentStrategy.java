package com.minenor.strategies.fragments;

import com.minenor.MyApplication;
import com.minenor.adapters.MosaicRecyclerViewAdapter;
import com.minenor.managers.BillingManager;
import com.minenor.strategies.consts.Flavor;

import hugo.weaving.DebugLog;

public class MosaicFragmentStrategy {

    /**
     * This is in order to show fake users when a non VIP users opens mosaic.
     *
     * @param adapterParam
     *          mosaic adapter
     */
    @DebugLog
    public static void showMosaicFooterIfNeeded(MosaicRecyclerViewAdapter adapterParam) {
        Flavor flavor = MyApplication.getFlavor();

        switch (flavor) {
            case MEETWO:
            case MEETWO_VIP:
            case LOLLIPOP:
            case LOLLIPOP_VIP:
            case LAMBDA:
                // Only an in-app purchase subscription counts here, not other ways of subscribing.
                // XRAY and unlisted flavors never get fake users.
                if (!BillingManager.getInstance().isSubscribedByInAppPurchase()) {
                    adapterParam.addFakeUsers();
                }
                break;
        }
    }

    /**
     * Returns if we should charge for a video call.
     * @param is_friend
     *            true if the user we're trying to video call is a friend
     * @return true if we should charge. false it not
     */
    public static boolean isVideoCallCoinsNeeded(boolean is_friend) {
        Flavor flavor = MyApplication.getFlavor();

        switch (flavor) {
            case LOLLIPOP:
            case LOLLIPOP_VIP:
            case LAMBDA:
                return false;
            case MEETWO:
            case MEETWO_VIP:
                // Calling a friend is free and any other call costs coins. Flavors not listed,
                // such as XRAY, fall through to false below.
                return !is_friend;
        }

        return false;
    }

}
