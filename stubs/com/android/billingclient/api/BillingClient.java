// Stand-in for the Play billing client (com.android.billingclient, 3.x API as the app calls it),
// a billing service that can't be had here. It answers on the main thread after each call returns,
// like the real client. Connection and item details succeed; a purchase flow answers unpaid
// (USER_CANCELED) unless a test's own call to payNextFlow() made the next one pay.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** Bought and not yet consumed purchases, kept for the process as the store keeps them for the account. */
    private static final List<Purchase> unconsumed = new ArrayList<>();
    private static boolean payNextFlow;

    /** For tests only: the next purchase flow pays. */
    public static void payNextFlow() {
        payNextFlow = true;
    }

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even without a listener or enablePendingPurchases, unlike the Play client, which
         * throws in both cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(unconsumed));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if (sku != null && !sku.isEmpty()) {
                details.add(new SkuDetails(sku, params.getType()));
            }
        }
        mainHandler.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /**
     * Answers at once without a purchase screen, unlike the Play client, which shows the store's
     * dialog.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (payNextFlow) {
            payNextFlow = false;
            Purchase purchase = new Purchase(params.getSkuDetails().getSku(), UUID.randomUUID().toString());
            unconsumed.add(purchase);
            mainHandler.post(() -> listener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase)));
        } else {
            mainHandler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        String token = params.getPurchaseToken();
        boolean owned = unconsumed.removeIf(p -> p.getPurchaseToken().equals(token));
        int code = owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> consumeListener.onConsumeResponse(new BillingResult(code), token));
    }
}
