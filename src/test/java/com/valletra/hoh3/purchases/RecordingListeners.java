/*
 * Records each purchase and restore result as a string in the shared heard list, for tests to
 * compare in order.
 */
package com.valletra.hoh3.purchases;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Base of the purchase manager tests: listeners that record what they hear, in order. */
public abstract class RecordingListeners {
    /**
     * Copy-on-write lets listeners append while a test polls the size, even from another thread.
     */
    protected final List<String> heard = new CopyOnWriteArrayList<String>();

    protected final PurchaseManager.ProductPurchaseListener buy = new PurchaseManager.ProductPurchaseListener() {
        public void onPurchaseFinished(String productId, String price, boolean success) {
            // Entries look like "full true"; the price is dropped.
            heard.add(productId + " " + success);
        }
    };

    protected final PurchaseManager.PurchasesRestoreListener restore = new PurchaseManager.PurchasesRestoreListener() {
        public void onRestoreFinished(boolean success) {
            heard.add("restore " + success);
        }
    };
}
