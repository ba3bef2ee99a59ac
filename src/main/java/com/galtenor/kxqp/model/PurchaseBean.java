package com.galtenor.kxqp.model;

/** A purchase sent to the server for its order check. */
public class PurchaseBean {
    private String productId;
    private String purchaseToken;
    private int productType;

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }
}
