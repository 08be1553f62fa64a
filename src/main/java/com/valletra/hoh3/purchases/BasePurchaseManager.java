/*
 * Base class for purchase managers that gives empty lifecycle hooks and a handleActivityResult
 * that returns false. Subclasses override only the hooks they need and must supply the abstract
 * purchase operations.
 */
package com.valletra.hoh3.purchases;

import android.content.Intent;

public abstract class BasePurchaseManager implements PurchaseManager {

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always returns false; a subclass that needs activity results has to override this.
        return false;
    }

    @Override
    public abstract void dispose();

    @Override
    public abstract void init();

    @Override
    public abstract boolean isProductPurchased(String productId);

    @Override
    public abstract void purchaseProduct(String productId, PurchaseManager.ProductPurchaseListener listener) throws PurchaseException;

    @Override
    public abstract void restorePurchases(PurchaseManager.PurchasesRestoreListener listener) throws PurchaseException;
}
