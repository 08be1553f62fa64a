// Stand-in for an app store in-app purchasing SDK (v1).
// The purchasing SDK is not served by any package registry here.
// Base observer: every callback is an empty default for subclasses to override.
package com.amazon.inapp.purchasing;

import android.content.Context;

public class BasePurchasingObserver {
    private final Context context;

    public BasePurchasingObserver(Context context) {
        this.context = context;
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onGetUserIdResponse(GetUserIdResponse response) {
    }

    public void onItemDataResponse(ItemDataResponse response) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}
