// Stand-in for the carrier billing SDK's PaymentRequest (com.fortumo.android). The SDK is not
// served by any package registry here, so this keeps only what the app and the stand-in use.
package com.fortumo.android;

public class PaymentRequest {
    private final String serviceId;
    private final String inAppSecret;
    private final String productName;
    private final boolean consumable;
    private final String displayString;

    PaymentRequest(String serviceId, String inAppSecret, String productName, boolean consumable, String displayString) {
        this.serviceId = serviceId;
        this.inAppSecret = inAppSecret;
        this.productName = productName;
        this.consumable = consumable;
        this.displayString = displayString;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getInAppSecret() {
        return inAppSecret;
    }

    public String getProductName() {
        return productName;
    }

    @Override
    public String toString() {
        return "PaymentRequest{serviceId=" + serviceId + ", productName=" + productName
                + ", consumable=" + consumable + ", displayString=" + displayString + "}";
    }
}
