// Stand-in for an app store in-app purchasing SDK (v1).
// The purchasing SDK is not served by any package registry here.
// Nothing is ever paid: a SKU counts as paid only after a test calls markPaid. Every request
// returns a new request id at once and is answered later on the main looper, to the observer
// registered at that time.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PurchasingManager {
    private static final String TAG = "PurchasingManager";

    private static final String USER_ID = "standin-user-" + UUID.randomUUID().toString();

    /** Paid SKUs in the order they were marked; this order is the page order of updates. */
    private static final Set<String> sPaidSkus = new LinkedHashSet<String>();

    private static BasePurchasingObserver sObserver = null;

    private PurchasingManager() {
    }

    /**
     * Test-only: makes the SKU count as paid. Nothing in the app calls this.
     */
    public static void markPaid(String sku) {
        synchronized (sPaidSkus) {
            sPaidSkus.add(sku);
        }
    }

    /**
     * Test-only: forgets every SKU marked paid.
     */
    public static void clearPaid() {
        synchronized (sPaidSkus) {
            sPaidSkus.clear();
        }
    }

    /**
     * Replaces the observer; it is then told onSdkAvailable(true) (sandbox) on the main looper.
     */
    public static void registerObserver(final BasePurchasingObserver observer) {
        synchronized (PurchasingManager.class) {
            sObserver = observer;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                observer.onSdkAvailable(true);
            }
        });
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = newRequestId();
        Log.d(TAG, "initiateGetUserIdRequest, request id: " + requestId);
        deliver(new Answer() {
            @Override
            public void answer(BasePurchasingObserver observer) {
                observer.onGetUserIdResponse(new GetUserIdResponse(requestId,
                        GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(final String sku) {
        final String requestId = newRequestId();
        Log.d(TAG, "initiatePurchaseRequest " + sku + ", request id: " + requestId);
        deliver(new Answer() {
            @Override
            public void answer(BasePurchasingObserver observer) {
                PurchaseResponse response;
                if (isPaid(sku)) {
                    response = new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL,
                            new Receipt(sku));
                } else {
                    response = new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.FAILED, null);
                }
                observer.onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    /**
     * Answers with one paid receipt per page: the page at offset N holds the N-th paid receipt.
     */
    public static String initiatePurchaseUpdatesRequest(final Offset offset) {
        final String requestId = newRequestId();
        Log.d(TAG, "initiatePurchaseUpdatesRequest from offset " + offset + ", request id: " + requestId);
        deliver(new Answer() {
            @Override
            public void answer(BasePurchasingObserver observer) {
                List<String> paid;
                synchronized (sPaidSkus) {
                    paid = new ArrayList<String>(sPaidSkus);
                }
                int position = (offset == null) ? 0 : offset.getPosition();

                Set<Receipt> receipts = new HashSet<Receipt>();
                boolean more = false;
                Offset next = new Offset(position);
                if (position < paid.size()) {
                    receipts.add(new Receipt(paid.get(position)));
                    more = position + 1 < paid.size();
                    next = new Offset(position + 1);
                }
                observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
                        Collections.unmodifiableSet(receipts), more, next));
            }
        });
        return requestId;
    }

    private interface Answer {
        void answer(BasePurchasingObserver observer);
    }

    private static boolean isPaid(String sku) {
        synchronized (sPaidSkus) {
            return sPaidSkus.contains(sku);
        }
    }

    private static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Posts the answer to the main looper; it goes to the observer registered when it runs.
     */
    private static void deliver(final Answer answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BasePurchasingObserver observer;
                synchronized (PurchasingManager.class) {
                    observer = sObserver;
                }
                if (observer == null) {
                    Log.e(TAG, "No observer registered, answer dropped");
                    return;
                }
                answer.answer(observer);
            }
        });
    }
}
