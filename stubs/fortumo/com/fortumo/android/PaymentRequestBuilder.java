// Stand-in for the carrier billing SDK's PaymentRequestBuilder (com.fortumo.android). The SDK is
// not served by any package registry here, so this keeps only what the app calls.
package com.fortumo.android;

public class PaymentRequestBuilder {
    private String serviceId;
    private String inAppSecret;
    private String productName;
    private boolean consumable;
    private String displayString;

    public PaymentRequestBuilder setService(String serviceId, String inAppSecret) {
        this.serviceId = serviceId;
        this.inAppSecret = inAppSecret;
        return this;
    }

    public PaymentRequestBuilder setProductName(String productName) {
        this.productName = productName;
        return this;
    }

    public PaymentRequestBuilder setConsumable(boolean consumable) {
        this.consumable = consumable;
        return this;
    }

    public PaymentRequestBuilder setDisplayString(String displayString) {
        this.displayString = displayString;
        return this;
    }

    public PaymentRequest build() {
        return new PaymentRequest(serviceId, inAppSecret, productName, consumable, displayString);
    }
}
