package com.valletra.hoh3.purchases;

import android.content.Intent;

/**
 * A store backend: the activity's lifecycle is passed on to it, and purchases and restores report
 * their results to listeners.
 */
public interface PurchaseManager {

    void onStart();

    void onPause();

    void onResume();

    /**
     * Returns true when the result belonged to this manager; the activity then skips its own
     * handling.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void dispose();

    /**
     * Called once after construction, before the engine can start purchases or restores.
     */
    void init();

    boolean isProductPurchased(String productId);

    void purchaseProduct(String productId, ProductPurchaseListener listener) throws PurchaseException;

    void restorePurchases(PurchasesRestoreListener listener) throws PurchaseException;

    public static interface ProductPurchaseListener {
        void onPurchaseFinished(String productId, String priceDescription, boolean success);
    }

    public static interface PurchasesRestoreListener {
        void onRestoreFinished(boolean success);
    }
}
