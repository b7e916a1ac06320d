package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the store's in-app billing service (Google Play In-app Billing). There is no store
 * here: a purchase starts nothing and ends as the store ends one that did not happen (billing
 * unavailable), and the user owns no products or subscriptions. Only test code may swap
 * {@link #store} for one that answers paid.
 */
public class BillingProcessor {

    public static final int PURCHASE_FLOW_REQUEST_CODE = 32459;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** The store's answers. */
    public static Store store = new Store();

    private final IBillingHandler handler;

    public BillingProcessor(Context context, IBillingHandler handler) {
        this.handler = handler;
    }

    public void initialize() {
        handler.onBillingInitialized();
    }

    public boolean purchase(Activity activity, String productId) {
        return startPurchase(productId, false);
    }

    public boolean subscribe(Activity activity, String productId) {
        return startPurchase(productId, true);
    }

    private boolean startPurchase(String productId, boolean subscription) {
        Purchase purchase = store.purchase(productId, subscription);
        if (purchase == null) {
            handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
            return false;
        }
        handler.onProductPurchased(productId, purchase);
        return true;
    }

    /** No store screen is ever started, so there is no result to read; the request code is claimed. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == PURCHASE_FLOW_REQUEST_CODE;
    }

    public List<Purchase> listOwned(boolean subscriptions) {
        return store.owned(subscriptions);
    }

    public boolean consumePurchase(String productId) {
        return store.consume(productId);
    }

    public void release() {
    }

    public interface IBillingHandler {
        void onProductPurchased(String productId, Purchase purchase);

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    /** The store side: sells nothing, owns nothing. */
    public static class Store {
        public Purchase purchase(String productId, boolean subscription) {
            return null;
        }

        public List<Purchase> owned(boolean subscriptions) {
            return Collections.emptyList();
        }

        public boolean consume(String productId) {
            return false;
        }
    }

    /** A completed purchase as the store reports it: its data (JSON) and signature. */
    public static class Purchase {
        public final String productId;
        public final String purchaseData;
        public final String signature;

        public Purchase(String productId, String purchaseData, String signature) {
            this.productId = productId;
            this.purchaseData = purchaseData;
            this.signature = signature;
        }
    }
}
