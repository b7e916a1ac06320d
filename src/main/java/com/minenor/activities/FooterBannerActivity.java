/*
 * Base activity that manages an ad footer banner and full-screen ads. On each start it
 * re-evaluates the banner: SDK setup runs once per instance, then the banner is hidden on the
 * logged-in activity's roulette tab or for subscribers, and shown otherwise. Interstitial,
 * rewarded and non-skippable video events share one callback object. Showing any of these ads
 * stops roulette pairing and clears the call fragment. Closing one either returns to the
 * remembered tab when the opponent is private or requests the next pairing. A static flag reports
 * whether a full-screen ad is up.
 */
package com.minenor.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.NonSkippableVideoCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.appodeal.ads.utils.Log;
import com.crashlytics.android.Crashlytics;
import com.minenor.R;
import com.minenor.managers.BillingManager;
import com.minenor.managers.QBManager;
import com.minenor.managers.RouletteManager;
import com.minenor.util.Functions;
import com.minenor.util.PreferencesHelper;

import hugo.weaving.DebugLog;

public class FooterBannerActivity extends LollipopActivity {

    private static final String TAG_APPODEAL = "APPODEAL";

    /**
     * Per instance, so each activity object configures the SDK on its first start only.
     */
    boolean appodealInitialized = false;

    /**
     * Tab to return to after an ad closes over a private opponent; reset to -1 once it has been
     * used.
     */
    public static int prevTab = -1;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any failure here is swallowed, so screen-capture setup cannot stop the activity from
            // being created.
            Functions.canScreenCapture(this, PreferencesHelper.readBoolean(this, "sexy", false));
        } catch (Exception ignore) {
        }

    }

    @DebugLog
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so a change of tab or subscription since the last visit updates the
        // banner.
        showOrHideFooterBanner();
    }

    @DebugLog
    private void initAppodealIfNeeded() {
        if (!appodealInitialized) {
			Appodeal.disableLocationPermissionCheck();
			// Configuration comes before initialize; the banner is placed in footer_banner_view of
			// the current layout.
			Appodeal.setBannerViewId(R.id.footer_banner_view);
			Crashlytics.log(android.util.Log.DEBUG, TAG_APPODEAL, "setTesting(false);");
            Appodeal.setTesting(false);
            Appodeal.initialize(this, getString(R.string.appodeal_app_key), 391);

            Appodeal.setLogLevel(Log.LogLevel.none);
            Appodeal.cache(this, 256, 5);

            InterstitialCallbacks fullADSCallbacks = new InterstitialCallbacks();
            Appodeal.setInterstitialCallbacks(fullADSCallbacks);
            Appodeal.setNonSkippableVideoCallbacks(fullADSCallbacks);
            Appodeal.setRewardedVideoCallbacks(fullADSCallbacks);

            Crashlytics.log(android.util.Log.DEBUG, TAG_APPODEAL, "--->Appodeal inited");
            // Set last, so if any step above throws, the next start runs the whole setup again.
            appodealInitialized = true;
        }
    }

    @DebugLog
    public void showOrHideFooterBanner() {
        // Setup must come before the show and hide calls below.
        initAppodealIfNeeded();
        // tab 2 is the roulette tab, where the banner is never shown
        if(this instanceof LoggedInActivity && ((LoggedInActivity)this).getCurrentItem() == 2) {
            hideFooterBanner(getClass().getSimpleName() + " onStart() (TAB_ROULETTE)");
        } else if(BillingManager.getInstance().isSubscribedByAnyMean()) {
            Appodeal.hide(this, Appodeal.BANNER_VIEW);
        } else {
            Appodeal.show(this, Appodeal.BANNER_VIEW);
        }
    }

    @DebugLog
    public void hideFooterBanner(String source){
        Crashlytics.log(android.util.Log.DEBUG, TAG_APPODEAL, "--->Appodeal banner force hide (" + source + ")");
        Appodeal.hide(this, Appodeal.BANNER_VIEW);
    }

    /**
     * Static so other code can check for a full-screen ad without holding an activity; written
     * only by the ad callbacks.
     */
    private static boolean onInterstitial = false;

    public static boolean isOnInterstitial() {
        return onInterstitial;
    }

    private class InterstitialCallbacks implements com.appodeal.ads.InterstitialCallbacks, RewardedVideoCallbacks, NonSkippableVideoCallbacks {

        @Override
        @DebugLog
        public void onInterstitialLoaded(boolean isPrecache) {
            Crashlytics.log(android.util.Log.DEBUG, TAG_APPODEAL, "--->onInterstitialLoaded");
        }

        @Override
        @DebugLog
        public void onInterstitialFailedToLoad() {
            Crashlytics.log(android.util.Log.DEBUG, TAG_APPODEAL, "--->onInterstitialFailedToLoad");
        }

        @Override
        @DebugLog
        public void onInterstitialShown() {
            Crashlytics.log(android.util.Log.DEBUG, TAG_APPODEAL, "--->onInterstitialShown");
            // Posted to the UI thread because it touches the call fragment;
            // LoggedInActivity.INSTANCE must be set when an ad shows.
            LoggedInActivity.INSTANCE.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    QBManager.getInstance().stopPairing();
                    LoggedInActivity.INSTANCE.getRouletteExternalFragment().getCallFragment().clearFragmentCall();
                }
            });
            // Set immediately, before the posted work has run.
            onInterstitial = true;
        }

        @Override
        @DebugLog
        public void onInterstitialClicked() {
            Crashlytics.log(android.util.Log.DEBUG, TAG_APPODEAL, "--->onInterstitialClicked");
        }

        @Override
        @DebugLog
        public void onInterstitialClosed() {
            Crashlytics.log(android.util.Log.DEBUG, TAG_APPODEAL, "--->onInterstitialClosed");
            onInterstitial = false;
            // For a private opponent, return to the saved tab instead of pairing again; otherwise
            // pairing resumes with the post-ads reason.
            if(QBManager.getInstance().isCurrentOpponentPrivate()) {
                LoggedInActivity.INSTANCE.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoggedInActivity.INSTANCE.setCurrentItem(prevTab);
                        prevTab = -1;
                    }
                });
            } else {
                QBManager.getInstance().nextPairing(RouletteManager.HANGUP_REASON.POST_ADS);
            }
        }

        @Override
        public void onNonSkippableVideoLoaded() {

        }

        @Override
        public void onNonSkippableVideoFailedToLoad() {

        }

        /**
         * Both video kinds reuse the interstitial handlers, so they pause and resume pairing the
         * same way.
         */
        @Override
        public void onNonSkippableVideoShown() {
            onInterstitialShown();
        }

        @Override
        public void onNonSkippableVideoFinished() {

        }

        @Override
        public void onNonSkippableVideoClosed(boolean finished) {
            onInterstitialClosed();
        }

        @Override
        public void onRewardedVideoLoaded() {

        }

        @Override
        public void onRewardedVideoFailedToLoad() {

        }

        @Override
        public void onRewardedVideoShown() {
            onInterstitialShown();
        }

        @Override
        public void onRewardedVideoFinished(int amount, String name) {

        }

        @Override
        public void onRewardedVideoClosed(boolean finished) {
            onInterstitialClosed();
        }
    }
}
