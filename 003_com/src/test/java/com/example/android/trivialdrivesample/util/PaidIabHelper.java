package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;

/** Test-only: the billing stand-in set to paid, so a purchase flow buys the item. */
public class PaidIabHelper extends IabHelper {
    public PaidIabHelper(Context context) {
        super(context, "test", true);
    }

    @Override
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        Purchase purchase = new Purchase(sku, "order-" + sku);
        mInventory.addPurchase(purchase);
        post(() -> listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase));
    }
}
