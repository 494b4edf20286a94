package com.example.android.trivialdrivesample.util;

/** Stand-in for the billing helper's purchase record. */
public class Purchase {
    private final String mSku;
    private final String mOrderId;

    /**
     * Takes SKU and order id, not JSON.
     */
    public Purchase(String sku, String orderId) {
        mSku = sku;
        mOrderId = orderId;
    }

    public String getSku() {
        return mSku;
    }

    public String toAllString() {
        return "Purchase(sku:" + mSku + ", orderId:" + mOrderId + ")";
    }
}
