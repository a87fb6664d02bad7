// Stand-in for Google Play Billing (com.android.billingclient.api), which no reachable registry
// holds: only the members this library calls. PlayStore beside it plays the store behind it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A connection to the store. Every answer comes later, on the main looper; calls made before the
 * connection is set up are answered SERVICE_DISCONNECTED.
 */
public final class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with a null listener and without enablePendingPurchases, whereas Play
         * Billing's build throws IllegalArgumentException in either case.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Always connects with OK and never calls onBillingServiceDisconnected, unlike Play
        // Billing, whose setup can fail and whose connection can drop.
        handler.post(() -> {
            connected = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    /** The store sells no subscriptions. */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(connected ? BillingResponseCode.FEATURE_NOT_SUPPORTED : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = SkuType.INAPP.equals(params.type) ? PlayStore.products(params.skus) : new ArrayList<>();
        handler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> found = SkuType.INAPP.equals(skuType) ? PlayStore.owned() : new ArrayList<>();
        handler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), found));
    }

    /**
     * Sells the product: an owned one is answered ITEM_ALREADY_OWNED; unpaid, the flow ends without
     * payment (USER_CANCELED); paid, the player owns a new signed purchase. The answer goes to the
     * PurchasesUpdatedListener.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        // The activity is ignored and no purchase screen opens, unlike Play Billing, which shows
        // its screen over that activity.
        String sku = params.skuDetails.getSku();
        int code;
        List<Purchase> bought = null;
        if (PlayStore.owns(sku)) {
            code = BillingResponseCode.ITEM_ALREADY_OWNED;
        } else if (!PlayStore.isPaid()) {
            code = BillingResponseCode.USER_CANCELED;
        } else {
            code = BillingResponseCode.OK;
            bought = Collections.singletonList(PlayStore.own(context.getPackageName(), sku));
        }
        List<Purchase> purchases = bought;
        handler.post(() -> listener.onPurchasesUpdated(new BillingResult(code), purchases));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean consumed = connected && PlayStore.consume(params.purchaseToken);
        handler.post(() -> responseListener.onConsumeResponse(ownedResult(consumed), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // No acknowledged state is kept on the purchase, whereas Play Billing marks it
        // acknowledged (Purchase.isAcknowledged).
        boolean known = connected && PlayStore.isOwnedToken(params.purchaseToken);
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(ownedResult(known)));
    }

    private BillingResult result(int code) {
        return new BillingResult(connected ? code : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private BillingResult ownedResult(boolean owned) {
        return result(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
    }
}
