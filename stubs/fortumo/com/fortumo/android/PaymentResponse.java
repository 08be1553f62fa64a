// Stand-in for the carrier billing SDK's PaymentResponse (com.fortumo.android). The SDK is not
// served by any package registry here, so this keeps only what the app uses.
package com.fortumo.android;

public class PaymentResponse {
    private final int billingStatus;
    private final String serviceId;
    private final String productName;

    PaymentResponse(int billingStatus, String serviceId, String productName) {
        this.billingStatus = billingStatus;
        this.serviceId = serviceId;
        this.productName = productName;
    }

    @Override
    public String toString() {
        return "PaymentResponse{billingStatus=" + billingStatus + ", serviceId=" + serviceId
                + ", productName=" + productName + "}";
    }
}
