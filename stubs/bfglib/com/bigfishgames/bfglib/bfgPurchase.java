// Stand-in for the publisher SDK's purchase service.
// The publisher SDK is not served by any package registry here. Nothing is ever paid: a product
// counts as paid only after a test calls markPaid. Results are posted synchronously through
// NSNotificationCenter.defaultCenter() with this service as sender.
package com.bigfishgames.bfglib;

import android.app.Activity;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class bfgPurchase {
    private static final String TAG = "bfgPurchase";

    public static final String NOTIFICATION_PURCHASE_STARTED = "NOTIFICATION_PURCHASE_STARTED";
    public static final String NOTIFICATION_PURCHASE_ASKUSER = "NOTIFICATION_PURCHASE_ASKUSER";
    public static final String NOTIFICATION_PURCHASE_SUCCEEDED = "NOTIFICATION_PURCHASE_SUCCEEDED";
    public static final String NOTIFICATION_PURCHASE_FAILED = "NOTIFICATION_PURCHASE_FAILED";
    public static final String NOTIFICATION_RESTORE_SUCCEEDED = "NOTIFICATION_RESTORE_SUCCEEDED";

    private static final String STORE_NAME = "stand-in store";

    private static final bfgPurchase sInstance = new bfgPurchase();

    private static final Set<String> sPaidProducts = new HashSet<String>();

    private boolean inUse = false;

    private bfgPurchase() {
    }

    public static bfgPurchase sharedInstance() {
        return sInstance;
    }

    /**
     * Test-only: makes the product count as paid. Nothing in the app calls this.
     */
    public static void markPaid(String productId) {
        synchronized (sPaidProducts) {
            sPaidProducts.add(productId);
        }
    }

    /**
     * Test-only: forgets every product marked paid.
     */
    public static void clearPaid() {
        synchronized (sPaidProducts) {
            sPaidProducts.clear();
        }
    }

    public void setupService(Activity activity) {
        Log.d(TAG, "setupService for " + activity);
    }

    public synchronized boolean startUsingService() {
        Log.d(TAG, "startUsingService");
        inUse = true;
        return true;
    }

    public synchronized void stopUsingService() {
        Log.d(TAG, "stopUsingService");
        inUse = false;
    }

    public synchronized void resumeUsingService() {
        Log.d(TAG, "resumeUsingService");
        inUse = true;
    }

    public synchronized void cleanupService() {
        Log.d(TAG, "cleanupService");
        inUse = false;
    }

    public String getAppstoreName() {
        return STORE_NAME;
    }

    public boolean isPurchased(String productId) {
        synchronized (sPaidProducts) {
            return sPaidProducts.contains(productId);
        }
    }

    /**
     * Posts NOTIFICATION_PURCHASE_STARTED then NOTIFICATION_PURCHASE_ASKUSER and returns true;
     * returns false without posting when productId is null or empty.
     */
    public boolean beginPurchase(String productId) {
        if (productId == null || productId.length() == 0) {
            Log.e(TAG, "beginPurchase without product id");
            return false;
        }
        Log.d(TAG, "beginPurchase " + productId + " (service in use: " + isInUse() + ")");
        post(NOTIFICATION_PURCHASE_STARTED);
        post(NOTIFICATION_PURCHASE_ASKUSER);
        return true;
    }

    /**
     * Posts NOTIFICATION_PURCHASE_SUCCEEDED when the product is marked paid, otherwise
     * NOTIFICATION_PURCHASE_FAILED.
     */
    public void completePurchase(String productId) {
        boolean paid = isPurchased(productId);
        Log.d(TAG, "completePurchase " + productId + ", paid: " + paid);
        post(paid ? NOTIFICATION_PURCHASE_SUCCEEDED : NOTIFICATION_PURCHASE_FAILED);
    }

    /**
     * Paid products are known locally, so the restore always succeeds at once.
     */
    public void restorePurchase() {
        Log.d(TAG, "restorePurchase");
        post(NOTIFICATION_RESTORE_SUCCEEDED);
    }

    private synchronized boolean isInUse() {
        return inUse;
    }

    private void post(String name) {
        NSNotificationCenter.defaultCenter().postNotification(name, this);
    }
}
