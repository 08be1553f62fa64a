// Stand-in for an app store in-app purchasing SDK (v1).
// The purchasing SDK is not served by any package registry here.
// One page of paid receipts, answering PurchasingManager.initiatePurchaseUpdatesRequest.
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {
    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String requestId;
    private final PurchaseUpdatesRequestStatus status;
    private final Set<Receipt> receipts;
    private final boolean more;
    private final Offset offset;

    PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts,
            boolean more, Offset offset) {
        this.requestId = requestId;
        this.status = status;
        this.receipts = receipts;
        this.more = more;
        this.offset = offset;
    }

    public String getRequestId() {
        return requestId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return status;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }

    /**
     * True while more pages follow; the next page starts at getOffset().
     */
    public boolean isMore() {
        return more;
    }

    public Offset getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return "PurchaseUpdatesResponse(" + requestId + ", " + status + ", " + receipts + ", more: " + more
                + ", offset: " + offset + ")";
    }
}
