package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONException;

/**
 * Test-only switch of the billing stand-in: a store that lists the given products (id to USD micros)
 * and, when paid, sells them; otherwise its purchases end as the stand-in's do (cancelled).
 */
public final class TestStore extends Store {
    private final Map<String, Long> prices;
    private final boolean paid;

    private TestStore(Map<String, Long> prices, boolean paid) {
        this.prices = prices;
        this.paid = paid;
    }

    public static void install(Map<String, Long> prices, boolean paid) {
        BillingClient.store = new TestStore(prices, paid);
    }

    public static void reset() {
        BillingClient.store = new Store();
    }

    @Override
    BillingResult productDetails(List<String> productIds, List<ProductDetails> out) {
        for (String id : productIds) {
            Long micros = prices.get(id);
            if (micros == null) continue;
            ProductDetails.PricingPhase phase = new ProductDetails.PricingPhase(
                    String.format(Locale.US, "$%.2f", micros / 1e6), micros, "USD", ProductDetails.RecurrenceMode.INFINITE_RECURRING);
            out.add(new ProductDetails(id, Collections.singletonList(
                    new ProductDetails.SubscriptionOfferDetails("offer-" + id, Collections.emptyList(), Collections.singletonList(phase)))));
        }
        return BillingResult.of(BillingClient.BillingResponseCode.OK);
    }

    @Override
    BillingResult purchase(ProductDetails product, List<Purchase> out) {
        if (!paid) return super.purchase(product, out);
        try {
            out.add(new Purchase("{\"productIds\":[\"" + product.getProductId() + "\"],\"orderId\":\"GPA.1\",\"purchaseToken\":\"token-1\"}", ""));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return BillingResult.of(BillingClient.BillingResponseCode.OK);
    }
}
