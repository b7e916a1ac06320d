/*
 * Chooses, per build flavor, how the roulette screen behaves: which page-change listeners it gets,
 * whether an Appodeal interstitial is shown, and whether a settings header with gender and
 * location pickers appears. Each public method reads the flavor from MyApplication and switches on
 * it. MEETWO flavors keep the header and skip ads; LOLLIPOP, LOLLIPOP_VIP, XRAY and LAMBDA get ads
 * and no header; any other flavor takes the default branch and gets both. Ad decisions read the
 * subscription state, stored preferences, LoggedInActivity's foreground state and current page,
 * and QBManager's swipe counter, which showInterstitial resets before each attempt.
 */
package com.minenor.strategies.fragments;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appodeal.ads.Appodeal;
import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.LoggedInActivity;
import com.minenor.dialogs.ChangeContinentsDialog;
import com.minenor.dialogs.ChangeGenderDialog;
import com.minenor.fragments.RouletteExternalFragment;
import com.minenor.managers.BillingManager;
import com.minenor.managers.CreditsManager;
import com.minenor.managers.QBManager;
import com.minenor.strategies.consts.Flavor;
import com.minenor.util.PreferencesHelper;

public class RouletteFragmentStrategy {

    /**
     * Crashlytics log tag shared by every ad-decision log line in this class.
     */
    private static final String TAG_APPODEAL = "APPODEAL";


    /**
     * Every flavor, listed or not, lands on the same branch, so each call returns a new
     * ExternalCallManagerOnPageChangeListener instance.
     */
    public static ViewPager.OnPageChangeListener getExternalPageChangeListener() {
        Flavor flavor = MyApplication.getFlavor();
        switch (flavor) {
            case MEETWO:
            case MEETWO_VIP:
            case LOLLIPOP:
            case LOLLIPOP_VIP:
            case LAMBDA:
            case XRAY:
            default:
                return new RouletteExternalFragment.ExternalCallManagerOnPageChangeListener();
        }
    }

    /**
     * As with the external listener, every flavor reaches the one branch, so each call returns a
     * new InternalCallManagerOnPageChangeListener.
     */
    public static ViewPager.OnPageChangeListener getInternalPageChangeListener() {
        Flavor flavor = MyApplication.getFlavor();
        switch (flavor) {
            case MEETWO:
            case MEETWO_VIP:
            case LOLLIPOP:
            case LOLLIPOP_VIP:
            case LAMBDA:
            case XRAY:
            default:
                return new RouletteExternalFragment.InternalCallManagerOnPageChangeListener();
        }
    }

    /**
     * Both branches only break, so this call has no effect for any flavor.
     */
    public static void reportChangeGenderFilter() {
        Flavor flavor = MyApplication.getFlavor();

        switch (flavor) {
            case LOLLIPOP:
            case LOLLIPOP_VIP:
            case LAMBDA:
            case XRAY:
                break;
            case MEETWO:
            case MEETWO_VIP:
            default:
                break;
        }
    }

    /**
     * Shows roulette ads if needed for this flavor
     * @param activity
     *          The activity which owns this fragment
     * @return true if the interstitial was shown
     */
    public static boolean showRouletteInterstitialIfNeeded(Activity activity) {
        Flavor flavor = MyApplication.getFlavor();

        // default sits among the ad flavors, so only MEETWO and MEETWO_VIP reach the branch
        // returning false; every branch returns, so no return is needed after the switch.
        switch (flavor) {
            case LOLLIPOP:
            case LOLLIPOP_VIP:
            case XRAY:
            case LAMBDA:
            default:
                // All of these must hold: a non-null activity, LoggedInActivity in the foreground
                // on page index 2, no subscription of any kind, the "sexy" preference false, and a
                // swipe count at least the stored "swipes" threshold. With no stored threshold it
                // is 5, so a count of 4 keeps the ad hidden and 5 allows it.
                if (activity != null && LoggedInActivity.isActivityInForeground()
                        && LoggedInActivity.INSTANCE.getCurrentItem() == 2
                        && !BillingManager.getInstance().isSubscribedByAnyMean()
                        && !PreferencesHelper.readBoolean(MyApplication.getContext(), "sexy", false)
                        && (QBManager.getInstance().getCurrentSwipeCount() >= PreferencesHelper.readInteger(MyApplication.getContext(), "swipes", 5))) {
                    return showInterstitial(activity, false);
                } else {
                    // Logs each condition on its own line; the checks are read again here, so
                    // their values can differ from the ones the if used, and any exception while
                    // reading them is logged rather than thrown.
                    try {
                        Crashlytics.log(Log.DEBUG, TAG_APPODEAL, "--->Roulette interstitial not shown - Subscribed flag OK:" + !BillingManager.getInstance().isSubscribedByAnyMean());
                        Crashlytics.log(Log.DEBUG, TAG_APPODEAL, "--->Roulette interstitial not shown - Sexy flag OK:" + !PreferencesHelper.readBoolean(MyApplication.getContext(), "sexy", false));
                        Crashlytics.log(Log.DEBUG, TAG_APPODEAL, "--->Roulette interstitial not shown - mainThreeViewPager flag OK:" + (LoggedInActivity.INSTANCE.getCurrentItem() == 2));
                        Crashlytics.log(Log.DEBUG, TAG_APPODEAL, "--->Roulette interstitial not shown - activityInForeground flag OK:" + LoggedInActivity.isActivityInForeground());
                        Crashlytics.log(Log.DEBUG, TAG_APPODEAL, "--->Roulette interstitial not shown - swipeCount (" + QBManager.getInstance().getCurrentSwipeCount() + ") flag OK:" + (QBManager.getInstance().getCurrentSwipeCount() >= PreferencesHelper.readInteger(MyApplication.getContext(), "swipes", 5)));
                    }catch (Exception e){
                        Crashlytics.log(Log.ERROR, TAG_APPODEAL, "--->Roulette interstitial not shown (Ex):" + e.getMessage());
                    }
                    return false;
                }
            case MEETWO:
            case MEETWO_VIP:
            return false;
        }
    }

    /**
     * Shows private call ads if needed for this flavor
     * @param activity
     *          The activity which owns this fragment
     * @return true if the interstitial was shown
     */
    public static boolean showPrivateCallInterstitialIfNeeded(Activity activity) {
        Flavor flavor = MyApplication.getFlavor();

        switch (flavor) {
            case LOLLIPOP:
            case LOLLIPOP_VIP:
            case XRAY:
            case LAMBDA:
            default:
                // Same test as the roulette ad minus the page index and swipe threshold, so a
                // private call can show an ad on any page without prior swipes.
                if (activity != null && LoggedInActivity.isActivityInForeground()
                        && !BillingManager.getInstance().isSubscribedByAnyMean()
                        && !PreferencesHelper.readBoolean(MyApplication.getContext(), "sexy", false)
                        ) {
                    // Passing true only changes the label in the failure log; the swipe counter is
                    // still reset.
                    return showInterstitial(activity,true);
                } else {
                    try {
                        Crashlytics.log(Log.DEBUG, TAG_APPODEAL, "--->Private interstitial not shown - Subscribed flag OK:" + !BillingManager.getInstance().isSubscribedByAnyMean());
                        Crashlytics.log(Log.DEBUG, TAG_APPODEAL, "--->Private interstitial not shown - Sexy flag OK:" + !PreferencesHelper.readBoolean(MyApplication.getContext(), "sexy", false));
                        Crashlytics.log(Log.DEBUG, TAG_APPODEAL, "--->Private interstitial not shown - activityInForeground flag OK:" + LoggedInActivity.isActivityInForeground());
                    }catch (Exception e){
                        Crashlytics.log(Log.ERROR, TAG_APPODEAL, "--->Private interstitial not shown (Ex):" + e.getMessage());
                    }
                    return false;
                }
            case MEETWO:
            case MEETWO_VIP:
                return false;
        }
    }


    /**
     * Resets the swipe counter before trying, so the roulette threshold starts over even when
     * Appodeal shows nothing. Returns what Appodeal.show reports, or false when it throws; only in
     * that case is the attempt logged, with a Private or Roulette label.
     */
    private static boolean showInterstitial(Activity activity,boolean privateCall) {
        QBManager.getInstance().resetSwipe();
        boolean value = false;
        try{
            // Appodeal ad type mask
            value = Appodeal.show(activity, Appodeal.INTERSTITIAL | Appodeal.NON_SKIPPABLE_VIDEO);
        }catch (Exception e){
            Crashlytics.log(Log.DEBUG, TAG_APPODEAL, "--->" + (privateCall?"Private":"Roulette") + " interstitial shown? " + value);
        }
        return value;
    }

    /**
     * Returns null for LOLLIPOP, LOLLIPOP_VIP, XRAY and LAMBDA; MEETWO flavors and any unlisted
     * flavor get the listener from initRouletteHeader, which can itself be null.
     */
    public static CreditsManager.CreditListener initRouletteHeaderIfNeeded(View rootView,
                                                                           final FragmentManager fragmentManager) {
        Flavor flavor = MyApplication.getFlavor();

        switch (flavor) {
            case LOLLIPOP:
            case LOLLIPOP_VIP:
            case XRAY:
            case LAMBDA:
                break;
            case MEETWO:
            case MEETWO_VIP:
            default:
                return initRouletteHeader(rootView, fragmentManager);
        }
        return null;
    }

    /**
     * Shows and wires the header only when rootView holds settingsHeaderLayout and QBManager
     * reports neither a call with a private opponent nor a private call. In every other case
     * nothing is touched and null is returned, so callers must accept a null listener.
     */
    private static CreditsManager.CreditListener initRouletteHeader(View rootView,
                                                                   final FragmentManager fragmentManager) {
        LinearLayout settingsHeader, genderSettings, ubicationSettings;

        if (rootView != null)
            settingsHeader = (LinearLayout)rootView.findViewById(R.id.settingsHeaderLayout);
        else
            settingsHeader = null;

        if (settingsHeader != null && !(QBManager.getInstance().isCall() && QBManager.getInstance().isCurrentOpponentPrivate()) && !QBManager.getInstance().getPrivateCall()) {
            settingsHeader.setVisibility(View.VISIBLE);

            genderSettings = (LinearLayout)rootView.findViewById(R.id.genreSettingsHeader);
            ubicationSettings = (LinearLayout)rootView.findViewById(R.id.ubicationSettingsHeader);
            // Declared final so the anonymous listener below can capture it.
            final TextView coins_count = (TextView) rootView.findViewById(R.id.credits_count);


            // Only onConsume acts, writing the remaining credit count into the header; the other
            // callbacks are left empty.
            CreditsManager.CreditListener listener = new CreditsManager.CreditListener() {

                @Override
                public void onCheckSuccess(String access_token) {

                }

                @Override
                public void onCheckFailed() {

                }

                @Override
                public void onConsume(int remaining_credits) {
                    Crashlytics.log(Log.DEBUG, "USERDATA", " Creditos RouletteExternalFragmentStrategy OnConsume ---> " + remaining_credits);
                    // Concatenating with an empty string passes text; TextView.setText(int) would
                    // treat the number as a string resource id.
                    coins_count.setText(""+remaining_credits);
                }

                @Override
                public void consumeFail() {
                    
                }
            };


            genderSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChangeGenderDialog fragment = ChangeGenderDialog.newInstance();
                    fragment.show(fragmentManager, "changeGenderSettingsDialog");
                }
            });

            ubicationSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChangeContinentsDialog fragment = ChangeContinentsDialog.newInstance();
                    fragment.show(fragmentManager, "changeUbicationSettingsDialog");
                }
            });
            return listener;
        }else{
            return null;
        }
    }

    /**
     * Same flavor split as initRouletteHeaderIfNeeded: LOLLIPOP, LOLLIPOP_VIP, XRAY and LAMBDA
     * leave the header alone.
     */
    public static void showOrHideRouletteHeaderIfNeeded(View rootView) {
        Flavor flavor = MyApplication.getFlavor();

        switch (flavor) {
            case LOLLIPOP:
            case LOLLIPOP_VIP:
            case XRAY:
            case LAMBDA:
                break;
            case MEETWO:
            case MEETWO_VIP:
            default:
                showOrHideRouletteHeader(rootView);
                break;
        }
    }

    /**
     * Does nothing when rootView is null or has no settingsHeaderLayout.
     */
    private static void showOrHideRouletteHeader(View rootView) {
        LinearLayout settingsHeader;

        if(rootView != null){
            settingsHeader = (LinearLayout)rootView.findViewById(R.id.settingsHeaderLayout);

            if(settingsHeader != null){
                // && binds tighter than ||, so the header hides when a call runs with a private
                // opponent or a private call is flagged; e.g. isCall true with a public opponent
                // and no private call leaves it visible. This is the inverse of the test in
                // initRouletteHeader.
                if ((QBManager.getInstance().isCall() && QBManager.getInstance().isCurrentOpponentPrivate() || QBManager.getInstance().getPrivateCall())) {
                    Crashlytics.log(Log.DEBUG, "USERDATA"," ROULETTEEXTERNALFRAGMENTSTRATEGY ---> VISIBLE FALSE ");
                    settingsHeader .setVisibility(View.GONE);
                } else {
                    Crashlytics.log(Log.DEBUG, "USERDATA"," ROULETTEEXTERNALFRAGMENTSTRATEGY ---> VISIBLE TRUE ");
                    settingsHeader.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
