// Stand-in for the rewards SDK's GetJarPage (com.beltetor.sdk). The SDK is not served by any
// package registry here. The reward page can't be shown: showPage answers "closed without
// purchase" unless a test marked the product paid with markPaid(productId).
package com.beltetor.sdk;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.beltetor.sdk.response.PurchaseSucceededResponse;
import com.beltetor.sdk.response.Response;

import java.util.HashSet;
import java.util.Set;

public class GetJarPage {
    private static final String TAG = "GetJarPage";

    /** Bundle key under which showPage sends its Response. */
    static final String RESPONSE_KEY = "response";

    private static final Set<String> paidProducts = new HashSet<String>();

    private final GetJarContext gjContext;
    private String productId;
    private long cost;

    public GetJarPage(GetJarContext gjContext) {
        this.gjContext = gjContext;
    }

    public void setLicensableProduct(String id, String name, String description, long cost, License.LicenseScope scope) {
        setProduct(id, cost);
        Log.d(TAG, "licensable product " + id + " (" + name + "), cost " + cost + ", scope " + scope);
    }

    public void setConsumableProduct(String id, String name, String description, long cost) {
        setProduct(id, cost);
        Log.d(TAG, "consumable product " + id + " (" + name + "), cost " + cost);
    }

    /**
     * Sends the context's receiver, at once, a bundle with a PurchaseSucceededResponse when the
     * product is marked paid, else a plain Response (page closed). The ResultReceiver delivers it
     * on its own handler.
     */
    public void showPage() {
        Response response;
        if (productId != null && isPaid(productId)) {
            response = new PurchaseSucceededResponse(productId, cost);
        } else {
            response = new Response();
        }
        Log.d(TAG, "showPage for " + productId + ": " + response);
        ResultReceiver receiver = gjContext.getReceiver();
        if (receiver != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(RESPONSE_KEY, response);
            receiver.send(0, bundle);
        }
    }

    /** Test only: from now on the product counts as paid. Nothing in the app calls this. */
    public static synchronized void markPaid(String productId) {
        paidProducts.add(productId);
    }

    /** Test only: forgets every paid mark. */
    public static synchronized void reset() {
        paidProducts.clear();
    }

    static synchronized boolean isPaid(String productId) {
        return paidProducts.contains(productId);
    }

    private void setProduct(String id, long cost) {
        this.productId = id;
        this.cost = cost;
    }
}
