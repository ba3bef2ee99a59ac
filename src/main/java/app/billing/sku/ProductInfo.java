package app.billing.sku;

import com.android.billingclient.api.ProductDetails;

/** A VIP product as the pay pages show and buy it: the store's product with its first price. */
public abstract class ProductInfo {
    public abstract String getFormattedPrice();

    public abstract long getPriceAmountMicros();

    public abstract String getPriceCurrencyCode();

    public abstract String getProductId();

    /** The price charged once a free trial is over. */
    public abstract String getOfferPrice();

    public abstract boolean isFree();

    public abstract ProductDetails getProductDetails();

    public String getSkuId() {
        return getProductId();
    }

    public String getPrice() {
        return getFormattedPrice();
    }

    public String getCurrency() {
        return getPriceCurrencyCode();
    }

    public String getRecurringPrice() {
        return getOfferPrice();
    }
}
