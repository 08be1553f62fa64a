// Stand-in for the rewards SDK's PurchaseSucceededResponse (com.beltetor.sdk.response). The SDK
// is not served by any package registry here.
package com.beltetor.sdk.response;

public class PurchaseSucceededResponse extends Response {
    private static final long serialVersionUID = 1L;

    private final String productId;
    private final long amount;

    public PurchaseSucceededResponse(String productId, long amount) {
        this.productId = productId;
        this.amount = amount;
    }

    public String getProductId() {
        return productId;
    }

    public long getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return "PurchaseSucceededResponse{productId=" + productId + ", amount=" + amount + "}";
    }
}
