/*
 * Nothing here binds to a billing service, so setup never fails and nothing is ever owned.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the in-app billing helper (a billing service, not rebuilt). It answers unpaid:
 * setup succeeds, a purchase flow ends as not bought, the inventory owns nothing, so a consume
 * fails. Results arrive on the main thread, as the helper's own do.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** What the store holds as owned for this app. */
    protected final Inventory mInventory = new Inventory();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSetupDone = false;

    public IabHelper(Context context, String base64PublicKey, boolean debug) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mSetupDone = true;
        post(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void dispose() {
        mSetupDone = false;
    }

    /**
     * Always returns false, unlike the helper, which claims results for its own purchase request
     * code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        post(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), mInventory));
    }

    /**
     * Opens no purchase screen, and every call ends as user-canceled with a null Purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
        post(() -> listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Not bought: " + sku), null));
    }

    /**
     * Before setup this reports item-not-owned, where the helper throws IllegalStateException.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final boolean owned = mSetupDone && mInventory.getPurchase(purchase.getSku()) != null;
        if (owned) mInventory.erasePurchase(purchase.getSku());
        post(() -> listener.onConsumeFinished(purchase, owned
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku())));
    }

    protected void post(Runnable result) {
        mHandler.post(result);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
