// Stand-in for the Appodeal ad SDK (no ad network here). Banner / MREC: show() makes the view with
// the id set for it visible with a plain "Ad" placeholder in it; hide() hides it. Interstitial /
// video: show() plays a shown-and-closed ad through the registered callbacks on the main looper.
package com.appodeal.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Appodeal {

    public static final int INTERSTITIAL = 3;
    public static final int BANNER_VIEW = 64;
    public static final int NON_SKIPPABLE_VIDEO = 128;
    public static final int MREC = 256;

    private static final String TAG = "Appodeal";

    private static boolean initialized;
    private static int bannerViewId;
    private static int mrecViewId;
    private static InterstitialCallbacks interstitialCallbacks;
    private static NonSkippableVideoCallbacks nonSkippableVideoCallbacks;

    /**
     * Only sets a flag that show() checks; the real SDK uses the app key to start its ad networks.
     */
    public static void initialize(Activity activity, String appKey, int adTypes) {
        Log.d(TAG, "initialize " + appKey + " types " + adTypes);
        initialized = true;
    }

    public static void disableLocationPermissionCheck() {
    }

    public static void setTesting(boolean testing) {
    }

    public static void setLogLevel(com.appodeal.ads.utils.Log.LogLevel logLevel) {
    }

    /**
     * Ignores every argument; in the real SDK this starts loading ads.
     */
    public static void cache(Activity activity, int adTypes, int count) {
    }

    public static void setBannerViewId(int id) {
        bannerViewId = id;
    }

    public static void setMrecViewId(int id) {
        mrecViewId = id;
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static void setNonSkippableVideoCallbacks(NonSkippableVideoCallbacks callbacks) {
        nonSkippableVideoCallbacks = callbacks;
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        // the stand-in plays non-skippable videos only
    }

    public static boolean show(Activity activity, int adTypes) {
        if (!initialized || activity == null) {
            return false;
        }
        if ((adTypes & (BANNER_VIEW | MREC)) != 0) {
            View view = activity.findViewById((adTypes & MREC) != 0 ? mrecViewId : bannerViewId);
            if (view == null) {
                return false;
            }
            if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() == 0) {
                TextView placeholder = new TextView(activity);
                placeholder.setText("Ad");
                placeholder.setGravity(Gravity.CENTER);
                placeholder.setTextColor(Color.BLACK);
                placeholder.setBackgroundColor(Color.LTGRAY);
                ((ViewGroup) view).addView(placeholder, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            view.setVisibility(View.VISIBLE);
            return true;
        }
        Handler main = new Handler(Looper.getMainLooper());
        // The stub never calls onInterstitialLoaded or onInterstitialFailedToLoad, which the real
        // SDK reports as ads load; it only posts shown and then closed.
        if ((adTypes & INTERSTITIAL) != 0 && interstitialCallbacks != null) {
            final InterstitialCallbacks callbacks = interstitialCallbacks;
            main.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onInterstitialShown();
                }
            });
            main.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onInterstitialClosed();
                }
            });
            return true;
        }
        if ((adTypes & NON_SKIPPABLE_VIDEO) != 0 && nonSkippableVideoCallbacks != null) {
            final NonSkippableVideoCallbacks callbacks = nonSkippableVideoCallbacks;
            main.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onNonSkippableVideoShown();
                }
            });
            main.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onNonSkippableVideoFinished();
                    callbacks.onNonSkippableVideoClosed(true);
                }
            });
            return true;
        }
        return false;
    }

    public static void hide(Activity activity, int adTypes) {
        if (activity == null) {
            return;
        }
        View view = activity.findViewById((adTypes & MREC) != 0 ? mrecViewId : bannerViewId);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
