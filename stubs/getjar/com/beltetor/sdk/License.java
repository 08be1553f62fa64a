// Stand-in for the rewards SDK's License (com.beltetor.sdk). The SDK is not served by any
// package registry here, so this keeps only what the app uses.
package com.beltetor.sdk;

public class License {

    public enum LicenseScope {
        USER
    }

    private final String itemId;

    License(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }

    @Override
    public String toString() {
        return "License{itemId=" + itemId + "}";
    }
}
