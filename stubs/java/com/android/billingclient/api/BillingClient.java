// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing is not served here).
// Answers come on the main thread after the call. Its store sells nothing and holds no purchase: product
// queries answer BILLING_UNAVAILABLE, a purchase flow ends USER_CANCELED, the purchase query finds none.
// Only a test (a class of this package under src/test) may put another Store in place.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    static Store store = new Store();

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        BillingResult result = store.setup();
        ready = result.getResponseCode() == BillingResponseCode.OK;
        main.post(() -> stateListener.onBillingSetupFinished(result));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        BillingResult result = store.productDetails(params.productIds, details);
        main.post(() -> responseListener.onProductDetailsResponse(result, details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> purchases = new ArrayList<>();
        BillingResult result = store.purchase(params.productDetails, purchases);
        main.post(() -> listener.onPurchasesUpdated(result, purchases.isEmpty() ? null : purchases));
        return BillingResult.of(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        BillingResult result = store.purchases(purchases);
        main.post(() -> responseListener.onQueryPurchasesResponse(result, purchases));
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

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}

/** The store's answers; a test of this package may subclass it and set BillingClient.store. */
class Store {
    BillingResult setup() {
        return BillingResult.of(BillingClient.BillingResponseCode.OK);
    }

    BillingResult productDetails(List<String> productIds, List<ProductDetails> out) {
        return BillingResult.of(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
    }

    BillingResult purchase(ProductDetails product, List<Purchase> out) {
        return BillingResult.of(BillingClient.BillingResponseCode.USER_CANCELED);
    }

    BillingResult purchases(List<Purchase> out) {
        return BillingResult.of(BillingClient.BillingResponseCode.OK);
    }
}
