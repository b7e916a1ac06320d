/*
 * Wraps one BillingProcessor. Screens start it with initBillingProcessor or a purchase call,
 * forward activity results through handleActivityResult and release it when done. Store callbacks
 * send subscription ids to storeSubscription and all other products to topUp; each posts the
 * receipt to the backend on an AsyncTask and updates preferences on success. A vip check asked for
 * before the processor is ready waits in pendingVipCheck until onBillingInitialized.
 * purchaseActivity ties an asynchronous result back to the screen that started the purchase.
 */
package com.minenor.managers;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.BillingProcessor;
import com.android.vending.billing.BillingProcessor.Purchase;
import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.strategies.managers.BillingManagerStrategy;
import com.minenor.util.PreferencesHelper;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Store purchases of credits and subscriptions, and the user's subscription flags (in-app
 * purchase or Facebook share), kept in the preferences.
 */
public class BillingManager implements BillingProcessor.IBillingHandler {
    private static final String TAG = "BILLING";
    private static final String KEY_IN_APP = "subscribedByInAppPurchase";
    private static final String KEY_FB_SHARE = "subscribedByFacebookShare";

    private static BillingManager instance = null;

    private BillingProcessor billingProcessor;
    // The screen that started the purchase: a subscription picker returns 2017 when done.
    private Activity purchaseActivity;
    // The server's vip flag, checked against the store once billing is ready.
    private Boolean pendingVipCheck;

    private BillingManager() { }

    public static BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    public void initBillingProcessor(Activity activity) {
        // Only one processor exists at a time, so a call while one exists does nothing. The
        // application context is passed so the processor does not hold the activity.
        if (billingProcessor == null) {
            billingProcessor = new BillingProcessor(activity.getApplicationContext(), this);
            billingProcessor.initialize();
        }
    }

    public void releaseBillingProcessor() {
        if (billingProcessor != null) {
            // Nulling it lets a later init build a fresh processor, and dropping purchaseActivity
            // stops the finished screen from being kept.
            billingProcessor.release();
            billingProcessor = null;
        }
        purchaseActivity = null;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when no processor exists, so the caller handles the result itself.
        return billingProcessor != null && billingProcessor.handleActivityResult(requestCode, resultCode, data);
    }

    public boolean isSubscribedByInAppPurchase() {
        return PreferencesHelper.readBoolean(MyApplication.getContext(), KEY_IN_APP, false);
    }

    public boolean isSubscribedByAnyMean() {
        // True when either flag is stored; both read as false when absent.
        return isSubscribedByInAppPurchase() || PreferencesHelper.readBoolean(MyApplication.getContext(), KEY_FB_SHARE, false);
    }

    public void setSubscribedByInAppPurchase(boolean subscribed) {
        PreferencesHelper.writeBoolean(MyApplication.getContext(), KEY_IN_APP, subscribed);
    }

    public void setSubscribedByFacebookShare(boolean subscribed) {
        PreferencesHelper.writeBoolean(MyApplication.getContext(), KEY_FB_SHARE, subscribed);
    }

    /**
     * Matches the server's vip flag with the subscriptions the store says the user owns: one the
     * server does not know is sent to it, a vip the store does not back is removed.
     */
    public void verifyAllSubscriptionsIds(boolean vipOnServer) {
        // Stored first so that, if billing is not ready yet, onBillingInitialized runs the check
        // later with this value. A second call made before then replaces the first.
        pendingVipCheck = vipOnServer;
        if (billingProcessor != null) {
            checkSubscriptions();
        }
    }

    public void purchaseSubscription(Activity activity, String subscriptionId) {
        initBillingProcessor(activity);
        purchaseActivity = activity;
        // initBillingProcessor has just made sure billingProcessor is set.
        billingProcessor.subscribe(activity, subscriptionId);
    }

    public void purchaseProduct(Activity activity, String productId) {
        initBillingProcessor(activity);
        purchaseActivity = activity;
        billingProcessor.purchase(activity, productId);
    }

    private void checkSubscriptions() {
        // The parked Boolean is unboxed, so it must be non-null; both callers check or set it
        // before calling. It is cleared at once so the same check is not run twice.
        boolean vipOnServer = pendingVipCheck;
        pendingVipCheck = null;
        Purchase owned = null;
        // Of the owned purchases whose id is a known subscription id, the last one in the list is
        // kept.
        for (Purchase purchase : billingProcessor.listOwned(true)) {
            if (Arrays.asList(BillingManagerStrategy.getSuscriptionIds()).contains(purchase.productId)) {
                owned = purchase;
            }
        }
        Crashlytics.log(Log.DEBUG, TAG, "--->checkSubscriptions vip:" + vipOnServer + " owned:" + (owned != null));
        // Owned in the store but not vip on the server: the receipt is sent silently. Not owned
        // but vip on the server: the local in-app flag is cleared unless amISexy, and the server
        // is asked to remove the subscription, whose response is not read. When both sides agree,
        // nothing happens.
        if (owned != null && !vipOnServer) {
            storeSubscription(owned, true);
        } else if (owned == null && vipOnServer) {
            if (!UserManager.amISexy()) {
                setSubscribedByInAppPurchase(false);
            }
            new AsyncTask<Void, Void, JSONObject>() {
                @Override
                protected JSONObject doInBackground(Void... params) {
                    return RequestManager.getInstance().removeSuscription();
                }
            }.execute();
        }
    }

    @Override
    public void onBillingInitialized() {
        Crashlytics.log(Log.DEBUG, TAG, "--->onBillingInitialized");
        // Credit purchases left unconsumed (the app stopped before the top-up) are sent again.
        for (Purchase purchase : billingProcessor.listOwned(false)) {
            // With checkedWhenStart true, no toast is shown and purchaseActivity is left as it is.
            topUp(purchase, true);
        }
        if (pendingVipCheck != null) {
            checkSubscriptions();
        }
    }

    @Override
    public void onProductPurchased(String productId, Purchase purchase) {
        Crashlytics.log(Log.DEBUG, TAG, "--->onProductPurchased " + productId);
        // A subscription id decides the route, and any other product id is handled as a credit
        // pack.
        if (Arrays.asList(BillingManagerStrategy.getSuscriptionIds()).contains(productId)) {
            storeSubscription(purchase, false);
        } else {
            topUp(purchase, false);
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Crashlytics.log(Log.DEBUG, TAG, "--->onBillingError " + errorCode);
        purchaseActivity = null;
        // A cancel by the user closes quietly, while any other error shows the failure toast.
        if (errorCode != BillingProcessor.BILLING_RESPONSE_RESULT_USER_CANCELED) {
            showResult(false);
        }
    }

    private void storeSubscription(final Purchase purchase, final boolean checkedWhenStart) {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return RequestManager.getInstance().sendSuscriptionInfo(purchase.purchaseData, purchase.signature, checkedWhenStart);
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                // Success requires a body whose success field is "ok"; a null response counts as
                // failure.
                boolean ok = response != null && "ok".equals(response.optString("success"));
                Crashlytics.log(Log.DEBUG, "USER_VIP", "--->storeSubscription ok:" + ok);
                if (ok) {
                    setSubscribedByInAppPurchase(true);
                }
                // Checks made at startup stay silent. For a purchase the user started, success
                // finishes the starting screen with result code 2017, and the link is dropped in
                // either case.
                if (!checkedWhenStart) {
                    showResult(ok);
                    if (ok && purchaseActivity != null) {
                        purchaseActivity.setResult(2017);
                        purchaseActivity.finish();
                    }
                    purchaseActivity = null;
                }
            }
        }.execute();
    }

    private void topUp(final Purchase purchase, final boolean checkedWhenStart) {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return RequestManager.getInstance().sendPurchaseInfo(purchase.productId, purchase.purchaseData, checkedWhenStart);
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                // Success means the body holds creditsLeft. The stored credits are overwritten
                // with that server value, and only then is the purchase consumed, so an
                // unconfirmed purchase stays owned and is sent again at the next
                // onBillingInitialized.
                boolean ok = response.has("creditsLeft");
                Crashlytics.log(Log.DEBUG, "USERDATA", "--->topUp " + purchase.productId + " response:" + response);
                if (ok) {
                    PreferencesHelper.writeInteger(MyApplication.getContext(), "credits", response.optInt("creditsLeft"));
                    // If the processor was released while the request ran, the purchase stays
                    // unconsumed.
                    if (billingProcessor != null) {
                        billingProcessor.consumePurchase(purchase.productId);
                    }
                }
                if (!checkedWhenStart) {
                    showResult(ok);
                    purchaseActivity = null;
                }
            }
        }.execute();
    }

    private void showResult(boolean ok) {
        // Uses the application context, so the toast still shows after the purchase screen is
        // gone.
        Toast.makeText(MyApplication.getContext(), ok ? R.string.success : R.string.error_during_operation, Toast.LENGTH_SHORT).show();
    }
}
