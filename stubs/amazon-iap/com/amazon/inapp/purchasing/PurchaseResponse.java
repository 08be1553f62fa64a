// Stand-in for an app store in-app purchasing SDK (v1).
// The purchasing SDK is not served by any package registry here.
// Answer to PurchasingManager.initiatePurchaseRequest; the receipt is null unless SUCCESSFUL.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
    public enum PurchaseRequestStatus {
        SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
    }

    private final String requestId;
    private final PurchaseRequestStatus status;
    private final Receipt receipt;

    PurchaseResponse(String requestId, PurchaseRequestStatus status, Receipt receipt) {
        this.requestId = requestId;
        this.status = status;
        this.receipt = receipt;
    }

    public String getRequestId() {
        return requestId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return status;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    @Override
    public String toString() {
        return "PurchaseResponse(" + requestId + ", " + status + ", " + receipt + ")";
    }
}
