/*
 * Tracks Amazon in-app purchases by sending asynchronous requests to PurchasingManager and
 * matching each response to its caller by request id. purchaseProduct and restorePurchases each
 * store per-request data in a map under the id that PurchasingManager returns. The inner
 * PurchaseObserver removes that entry when the response arrives and reports to the stored
 * listener. A restore can span several paged responses, and the finished restore replaces the set
 * of owned SKUs that isProductPurchased reads. init must run first, because it registers the
 * observer and starts the first restore.
 */
package com.valletra.hoh3.purchases;

import android.content.Context;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AmazonPurchaseManager extends BasePurchaseManager {
    private static final String TAG = "AmazonPurchaseManager";

    private Context context;
    private PurchaseObserver observer;

    /**
     * Null until a successful user-id response arrives. Each restore request copies whatever value
     * it holds when that request starts.
     */
    private String currentUserId = null;

    /**
     * Pending purchases, keyed by the request id that initiatePurchaseRequest returns. An entry is
     * removed when its response arrives.
     */
    private Map<String, PurchaseRequestData> purchaseRequestMap = new HashMap<String, PurchaseRequestData>();
    /**
     * Pending restores, keyed by request id. A paged restore moves its single data object to each
     * new request id in turn.
     */
    private Map<String, RestoreRequestData> restoreRequestMap = new HashMap<String, RestoreRequestData>();
    /**
     * Owned SKUs, rebuilt in full only when a restore finishes. Access is synchronized because
     * observer callbacks read and write it.
     */
    private Map<String, Receipt> purchasedProductsMap = new HashMap<String, Receipt>();

    public AmazonPurchaseManager(Context context) {
        this.context = context;
    }

    @Override
    public void init() {
        // The observer field doubles as an initialized flag, so a repeated init does not register
        // a second observer or start a second restore.
        if (observer == null) {
            observer = new PurchaseObserver(context);
            PurchasingManager.registerObserver(observer);

            PurchasingManager.initiateGetUserIdRequest();

            try {
                // A startup restore with no listener, only to fill purchasedProductsMap. A failure
                // here is logged rather than thrown, so init itself does not fail.
                restorePurchases(null);
            }
            catch (Exception ex) {
                Log.e(TAG, "Initial purchases restore failed: " + ex);
            }
        }
    }

    @Override
    public void dispose() {
        // Responses that arrive after this find no request data, so the observer logs them and
        // drops them.
        purchaseRequestMap.clear();
        restoreRequestMap.clear();
    }

    @Override
    public boolean isProductPurchased(String productId) {
        synchronized (purchasedProductsMap) {
            return purchasedProductsMap.containsKey(productId);
        }
    }

    @Override
    public void purchaseProduct(String productId, ProductPurchaseListener listener) throws PurchaseException {
        Log.d(TAG, "User requested purchase, productId: " + productId);

        String requestId;
        synchronized (purchaseRequestMap) {
            // The lock is held across the initiate call and the put. A response handler removes
            // entries under the same lock, so it cannot look up this id before the entry is
            // stored.
            requestId = PurchasingManager.initiatePurchaseRequest(productId);

            // Nothing is stored when the id is null or empty, so the listener is never called for
            // this attempt; the caller gets the exception instead.
            if (requestId == null || requestId.length() == 0) {
                throw new PurchaseException("Couldn't purchase. Amazon PurchasingManager.initiatePurchaseRequest returned empty request id");
            }

            PurchaseRequestData requestData = new PurchaseRequestData();
            requestData.productId = productId;
            requestData.listener = listener;

            purchaseRequestMap.put(requestId, requestData);
        }

        Log.d(TAG, "Purchase request started, id: " + requestId);
    }

    @Override
    public void restorePurchases(PurchasesRestoreListener listener) throws PurchaseException {
        Log.d(TAG, "Products restore requested");

        String requestId;
        synchronized (restoreRequestMap) {
            // Offset.BEGINNING asks for the full purchase history. Later pages continue from the
            // offset carried in each response.
            requestId = PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);

            if (requestId == null || requestId.length() == 0) {
                throw new PurchaseException("Couldn't restore. Amazon PurchasingManager.initiatePurchaseUpdatesRequest returned empty request id");
            }

            RestoreRequestData requestData = new RestoreRequestData();
            // Receipts from every page of this restore collect here, and the set is applied only
            // once the last page arrives.
            requestData.receiptSet = new HashSet<Receipt>();
            requestData.userId = currentUserId;
            requestData.listener = listener;

            restoreRequestMap.put(requestId, requestData);
        }

        Log.d(TAG, "Restore request started, id: " + requestId);
    }

    private class PurchaseObserver extends BasePurchasingObserver {
        public PurchaseObserver(Context context) {
            super(context);
        }

        @Override
        public void onItemDataResponse(ItemDataResponse itemDataResponse) {
            Log.d(TAG, "Item data: " + itemDataResponse);
        }

        @Override
        public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
            String requestId = getUserIdResponse.getRequestId();
            GetUserIdResponse.GetUserIdRequestStatus status = getUserIdResponse.getUserIdRequestStatus();
            Log.d(TAG, "Received userId response with status " + status + ", request id: " + requestId);

            // Any other status leaves currentUserId as it was, which may still be null.
            if (status == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                currentUserId = getUserIdResponse.getUserId();
                Log.d(TAG, "Current userId: " + currentUserId);
            }
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            String requestId = purchaseResponse.getRequestId();
            PurchaseResponse.PurchaseRequestStatus status = purchaseResponse.getPurchaseRequestStatus();
            Log.d(TAG, "Received purchase response with status " + status + ", request id: " + requestId);

            PurchaseRequestData requestData;
            synchronized (purchaseRequestMap) {
                // The entry is removed, not just read, so a repeated response for the same id is
                // treated as unknown.
                requestData = purchaseRequestMap.remove(requestId);
            }

            if (requestData == null) {
                Log.e(TAG, "Cannot find request data with the given request id");
                return;
            }

            if (status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
                Receipt receipt = purchaseResponse.getReceipt();
                String productId = receipt.getSku();

                // If the receipt's SKU differs from the requested product, the method returns
                // without calling the listener.
                if (!productId.equals(requestData.productId)) {
                    Log.e(TAG, "Purchase succeeded with error, product id: " + productId + ", expected: " + requestData.productId);
                    return;
                }

                Log.d(TAG, "Purchase succeeded, product id: " + productId);

                if (requestData.listener != null) {
                    requestData.listener.onPurchaseFinished(productId, null, true);
                }
            }
            else if (status == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED) {
                // No receipt is read here. Success is reported with the product id that was
                // requested.
                Log.d(TAG, "Product already purchased");

                if (requestData.listener != null) {
                    requestData.listener.onPurchaseFinished(requestData.productId, null, true);
                }
            }
            else {
                // Every remaining status reports failure to the listener.
                if (requestData.listener != null) {
                    requestData.listener.onPurchaseFinished(requestData.productId, null, false);
                }
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse updatesResponse) {
            String requestId = updatesResponse.getRequestId();
            PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus status = updatesResponse.getPurchaseUpdatesRequestStatus();
            Log.d(TAG, "Received restore response with status " + status + ", request id: " + requestId);

            RestoreRequestData requestData;
            synchronized (restoreRequestMap) {
                // Removed under the restore lock. A follow-up page is registered again under its
                // new id below.
                requestData = restoreRequestMap.remove(requestId);
            }

            if (requestData == null) {
                Log.e(TAG, "Cannot find request data with the given request id");
                return;
            }

            Set<Receipt> responseReceipts = updatesResponse.getReceipts();
            // Receipts are merged before the status is checked, so each page adds its receipts to
            // the running set.
            requestData.receiptSet.addAll(responseReceipts);

            if (status == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
                // Example: page one holds receipt A and isMore is true, so the same data object is
                // stored under a new id. Page two adds B and isMore is false, so the map is
                // rebuilt as {A, B}.
                if (updatesResponse.isMore()) {
                    Offset offset = updatesResponse.getOffset();

                    String newRequestId = PurchasingManager.initiatePurchaseUpdatesRequest(offset);
                    restoreRequestMap.put(newRequestId, requestData);

                    Log.d(TAG, "Next restore request started, id: " + requestId + " -> " + newRequestId + " (offset: " + offset + ")");
                }
                else {
                    synchronized (purchasedProductsMap) {
                        // Clearing first means SKUs missing from the completed restore stop
                        // counting as purchased. Receipts with the same SKU collapse to one entry.
                        purchasedProductsMap.clear();

                        for (Receipt receipt : requestData.receiptSet) {
                            Log.d(TAG, "Found purchased product: " + receipt.getSku());
                            purchasedProductsMap.put(receipt.getSku(), receipt);
                        }
                    }

                    Log.d(TAG, "Restore request finished successfully");

                    if (requestData.listener != null) {
                        requestData.listener.onRestoreFinished(true);
                    }
                }
            }
            else if (status == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED) {
                // A status other than SUCCESSFUL or FAILED leaves the listener uncalled.
                Log.d(TAG, "Restore request failed");

                if (requestData.listener != null) {
                    requestData.listener.onRestoreFinished(false);
                }
            }
        }

        @Override
        public void onSdkAvailable(boolean isSandboxMode) {
            Log.d(TAG, "Running in " + (isSandboxMode ? "sandbox" : "production") + " mode");
        }
    }

    private static class PurchaseRequestData {
        public String productId;
        public ProductPurchaseListener listener;
    }

    private static class RestoreRequestData {
        public Set<Receipt> receiptSet;
        public String userId;
        public PurchasesRestoreListener listener;
    }
}
