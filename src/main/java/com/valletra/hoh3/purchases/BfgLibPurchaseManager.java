/*
 * Runs purchases and restores through the bfgPurchase service and reports results through
 * notification callbacks. init registers one handler per notification name and sets up the
 * service. onStart, onPause and onResume then start, stop and resume it, and the first onResume
 * triggers a restore. Only one purchase can be in progress at a time, held in purchasingProductId
 * and purchaseListener. Each terminal notification clears this pair before it calls the listener.
 */
package com.valletra.hoh3.purchases;

import android.app.Activity;
import android.util.Log;

import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;
import com.bigfishgames.bfglib.bfgPurchase;

public class BfgLibPurchaseManager extends BasePurchaseManager {
    private static final String LOG_TAG = "BfgLibPurchaseManager";

    private Activity activity;

    /**
     * Set from startUsingService in onStart. onPause, onResume and dispose call the service only
     * when it is true.
     */
    private boolean started = false;
    /**
     * Makes sure the automatic restore runs on the first onResume only.
     */
    private boolean checkedRestore = false;
    /**
     * Non-null while a purchase is in progress. The notification handlers read this field to find
     * the product being bought.
     */
    private String purchasingProductId = null;

    private PurchaseManager.ProductPurchaseListener purchaseListener = null;
    private PurchaseManager.PurchasesRestoreListener restoreListener = null;

    public BfgLibPurchaseManager(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void init() {
        // Each string names a public method of this class that takes an NSNotification. Renaming a
        // handler method requires changing the matching string here.
        NSNotificationCenter.defaultCenter().addObserver(this,
                "handlePurchaseStarted",
                "NOTIFICATION_PURCHASE_STARTED", null);

        NSNotificationCenter.defaultCenter().addObserver(this,
                "handleAskUser",
                "NOTIFICATION_PURCHASE_ASKUSER", null);

        NSNotificationCenter.defaultCenter().addObserver(this,
                "handlePurchaseSucceeded",
                "NOTIFICATION_PURCHASE_SUCCEEDED", null);

        NSNotificationCenter.defaultCenter().addObserver(this,
                "handlePurchaseFailed",
                "NOTIFICATION_PURCHASE_FAILED", null);

        NSNotificationCenter.defaultCenter().addObserver(this,
                "handlePurchaseNotAllowed",
                "NOTIFICATION_PURCHASE_NOTALLOWED", null);

        NSNotificationCenter.defaultCenter().addObserver(this,
                "handlePurchaseCancelled",
                "NOTIFICATION_PURCHASE_CANCELLED", null);

        NSNotificationCenter.defaultCenter().addObserver(this,
                "handleRestoreSucceeded",
                "NOTIFICATION_RESTORE_SUCCEEDED", null);

        NSNotificationCenter.defaultCenter().addObserver(this,
                "handleRestoreFailed",
                "NOTIFICATION_RESTORE_FAILED", null);

        // Runs after every observer is registered.
        bfgPurchase.sharedInstance().setupService(activity);
    }

    @Override
    public void dispose() {
        NSNotificationCenter.defaultCenter().removeObserver(this);

        if (started) {
            bfgPurchase.sharedInstance().cleanupService();
        }
    }

    @Override
    public void onStart() {
        Log.d(LOG_TAG, "::onStart");
        // If this returns false, later lifecycle calls and dispose skip the service.
        started = bfgPurchase.sharedInstance().startUsingService();
        Log.d(LOG_TAG, "::onStart after bfgPurchase.startUsingService, started: " + started);

        Log.d(LOG_TAG, "::onStart appstore name: " + bfgPurchase.sharedInstance().getAppstoreName());
    }

    @Override
    public void onPause() {
        Log.d(LOG_TAG, "::onPause");
        if (started) {
            bfgPurchase.sharedInstance().stopUsingService();
        }
    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "::onResume");
        if (started) {
            bfgPurchase.sharedInstance().resumeUsingService();
        }

        // The flag is set after the call. It also covers the null-listener restore, which reports
        // to no one.
        if (!checkedRestore) {
            restorePurchases(null);
            checkedRestore = true;
        }
    }

    @Override
    public boolean isProductPurchased(String productId) {
        return bfgPurchase.sharedInstance().isPurchased(productId);
    }

    @Override
    public void purchaseProduct(String productId, ProductPurchaseListener listener) throws PurchaseException {
        Log.d(LOG_TAG, "::purchaseProduct User requested purchase, productId: " + productId);

        // A second request while either field is still set is rejected with an exception. Nothing
        // is queued.
        if ((purchasingProductId != null) || (purchaseListener != null)) {
            Log.e(LOG_TAG, "::purchaseProduct There is already one purchase request in process with productId: " + purchasingProductId);
            throw new PurchaseException("There is already one purchase request in process with productId: " + purchasingProductId);
        }

        purchasingProductId = productId;
        purchaseListener = listener;

        // beginPurchase runs on the UI thread later. It reads purchasingProductId at that point
        // rather than the productId argument.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "::purchaseProduct ::run");
                boolean purchaseStarted = false;
                try {
                    purchaseStarted = bfgPurchase.sharedInstance().beginPurchase(purchasingProductId);
                    Log.d(LOG_TAG, "::purchaseProduct ::run Purchase started: " + purchaseStarted);

                    if (!purchaseStarted) {
                        // This already clears both fields and notifies the listener of failure.
                        completeFailedPurchase();
                    }
                }
                finally {
                    // Also covers an exception from beginPurchase: the fields are cleared so a new
                    // purchase can start, and the exception still propagates.
                    if (!purchaseStarted) {
                        purchasingProductId = null;
                        purchaseListener = null;
                    }
                }
            }
        });
    }

    @Override
    public void restorePurchases(PurchasesRestoreListener listener) {
        Log.d(LOG_TAG, "Requested purchases restore");

        // Replaces any earlier restore listener. Only the most recent one is notified.
        restoreListener = listener;

        bfgPurchase.sharedInstance().restorePurchase();
    }

    public void handlePurchaseStarted(NSNotification notification) {
        Log.d(LOG_TAG, "::handlePurchaseStarted Currently purchasing product id: " + purchasingProductId);
    }

    @SuppressWarnings("unused")
    public void handleAskUser(NSNotification notification) {
        Log.d(LOG_TAG, "::handleAskUser Currently purchasing product id: " + purchasingProductId);

        // With no product in progress, the listener is dropped and completePurchase is not called.
        if (purchasingProductId == null) {
            Log.e(LOG_TAG, "::handleAskUser No purchasing product id is set, breaking purchase process");
            purchaseListener = null;
        }
        else {
            // Completes the purchase for the product begun in purchaseProduct without further user
            // input.
            bfgPurchase.sharedInstance().completePurchase(purchasingProductId);
        }
    }

    @SuppressWarnings("unused")
    public void handlePurchaseSucceeded(NSNotification notification) {
        Log.d(LOG_TAG, "::handlePurchaseSucceeded Currently purchasing product id: " + purchasingProductId);

        if (purchasingProductId == null) {
            Log.e(LOG_TAG, "::handlePurchaseSucceeded No purchasing product id is set, breaking purchase process");
            purchaseListener = null;
        }
        else {
            // Both fields are copied and cleared before the listener runs, so the listener can
            // start a new purchase without being rejected.
            String tempProductId = purchasingProductId;
            ProductPurchaseListener tempListener = purchaseListener;

            purchaseListener = null;
            purchasingProductId = null;

            // The reported result comes from isPurchased for that product, so this handler can
            // still report failure.
            boolean purchaseSucceeded = bfgPurchase.sharedInstance().isPurchased(tempProductId);
            Log.d(LOG_TAG, "::handlePurchaseSucceeded Purchase succeeded: " + purchaseSucceeded);

            if (tempListener != null) {
                Log.d(LOG_TAG, "::handlePurchaseSucceeded Notifying purchase listener (success/fail)");
                tempListener.onPurchaseFinished(tempProductId, null, purchaseSucceeded);
            }
        }
    }

    @SuppressWarnings("unused")
    public void handlePurchaseFailed(NSNotification notification) {
        Log.d(LOG_TAG, "::handlePurchaseFailed");
        completeFailedPurchase();
    }

    @SuppressWarnings("unused")
    public void handlePurchaseNotAllowed(NSNotification notification) {
        Log.d(LOG_TAG, "::handlePurchaseNotAllowed");
    }

    @SuppressWarnings("unused")
    public void handlePurchaseCancelled(NSNotification notification) {
        Log.d(LOG_TAG, "::handlePurchaseCancelled");
        completeFailedPurchase();
    }

    /**
     * Used for a failed start, a failed notification and a cancelled notification. It uses the
     * same copy-then-clear order as the success handler.
     */
    private void completeFailedPurchase() {
        if (purchasingProductId == null) {
            Log.e(LOG_TAG, "::completeFailedPurchase Purchasing product id isn't set, breaking purchase process");
            purchaseListener = null;
        }
        else {
            String tempProductId = purchasingProductId;
            ProductPurchaseListener tempListener = purchaseListener;

            purchaseListener = null;
            purchasingProductId = null;

            if (tempListener != null) {
                Log.d(LOG_TAG, "::completeFailedPurchase Notifying purchase listener (fail)");
                tempListener.onPurchaseFinished(tempProductId, null, false);
            }
        }
    }

    @SuppressWarnings("unused")
    public void handleRestoreSucceeded(NSNotification notification) {
        Log.d(LOG_TAG, "::handleRestoreSucceeded");

        // Cleared before notifying, so each listener is told at most once.
        PurchasesRestoreListener tempListener = restoreListener;
        restoreListener = null;

        if (tempListener != null) {
            Log.d(LOG_TAG, "::handleRestoreSucceeded Notifying restore listener (success)");
            tempListener.onRestoreFinished(true);
        }
    }

    @SuppressWarnings("unused")
    public void handleRestoreFailed(NSNotification notification) {
        Log.d(LOG_TAG, "::handleRestoreFailed");

        PurchasesRestoreListener tempListener = restoreListener;
        restoreListener = null;

        if (tempListener != null) {
            Log.d(LOG_TAG, "::handleRestoreSucceeded Notifying restore listener (fail)");
            tempListener.onRestoreFinished(false);
        }
    }
}
