/*
 * Stand-in for the Google Play billing sample's IabHelper (billing stand-in, no Google service).
 * It answers unpaid: setup succeeds, the inventory holds only purchases made and not consumed, and
 * a purchase flow fails unless a test's own call to setPurchase has paid for that sku; consuming
 * succeeds and removes the purchase. Results reach the listeners on the main looper.
 */
package com.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /** Skus that the user pays for at their next purchase flow; only setPurchase adds to it. */
    private static final Set<String> paidSkus = new HashSet<String>();
    /** Purchases made and not consumed, as the store keeps them for the user. */
    private static final List<Purchase> owned = new ArrayList<Purchase>();
    private static int orderCount;

    /**
     * The public key is ignored here, unlike the billing sample, which uses it to verify each
     * purchase's signature.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Test hook: the next purchase flow for sku is paid. Nothing in the program calls it. */
    public static synchronized void setPurchase(String sku) {
        paidSkus.add(sku);
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory;
        synchronized (IabHelper.class) {
            inventory = new Inventory(owned);
        }
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener) {
        Purchase purchase = null;
        synchronized (IabHelper.class) {
            if (paidSkus.remove(sku)) {
                purchase = new Purchase("GPA.0000-" + (++orderCount), sku, UUID.randomUUID().toString());
                owned.add(purchase);
            }
        }
        Log.d("IabHelper", "launchPurchaseFlow " + sku + (purchase == null ? " unpaid" : " paid " + purchase.getOrderId()));
        final Purchase paid = purchase;
        post(new Runnable() {
            public void run() {
                if (paid == null) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid: " + sku), null);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), paid);
                }
            }
        });
    }

    /** The purchase flow's result comes straight from the stand-in, never through an activity result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * This never throws IabAsyncInProgressException, though the sample throws it while another
     * asynchronous operation runs.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        final IabResult result = consume(purchase);
        post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener)
            throws IabAsyncInProgressException {
        final List<IabResult> results = new ArrayList<IabResult>();
        for (Purchase purchase : purchases) {
            results.add(consume(purchase));
        }
        post(new Runnable() {
            public void run() {
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    /**
     * This does nothing here, unlike the sample, which unbinds from the billing service.
     */
    public void dispose() throws IabAsyncInProgressException {
    }

    private static synchronized IabResult consume(Purchase purchase) {
        owned.remove(purchase);
        Log.d("IabHelper", "consume " + purchase.getSku() + " " + purchase.getOrderId());
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /** Thrown when another asynchronous operation is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
