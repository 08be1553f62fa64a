// Stand-in for the carrier billing SDK's Fortumo class (com.fortumo.android). The SDK is not
// served by any package registry here, so this keeps only what the app calls. It reaches no
// carrier: a product counts as paid only after a test calls markPaid(productName).
package com.fortumo.android;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class Fortumo {
    private static final String TAG = "Fortumo";

    /** Action of the payment status broadcast sent while the payment broadcast is enabled. */
    public static final String ACTION_PAYMENT_STATUS_CHANGED = "com.fortumo.android.PAYMENT_STATUS_CHANGED";

    static final int STATUS_NOT_SENT = 0;
    static final int STATUS_PENDING = 1;
    static final int STATUS_BILLED = 2;
    static final int STATUS_FAILED = 3;

    private static final Set<String> paidProducts = new HashSet<String>();
    private static boolean loggingEnabled = false;
    private static boolean broadcastEnabled = false;
    private static String broadcastPermission = null;

    private Fortumo() {
    }

    public static synchronized void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    /**
     * Payment status broadcasts are sent from now on, restricted to receivers holding the given
     * permission (null: no permission needed).
     */
    public static synchronized void enablePaymentBroadcast(Context context, String permission) {
        broadcastEnabled = true;
        broadcastPermission = permission;
        log("payment broadcast enabled, permission: " + permission);
    }

    public static synchronized void disablePaymentBroadcast(Context context) {
        broadcastEnabled = false;
        broadcastPermission = null;
        log("payment broadcast disabled");
    }

    /**
     * Returns 2 (billed) when the product was marked paid, else 0 (not sent). Safe to call from
     * any thread.
     */
    public static int getNonConsumablePaymentStatus(Context context, String serviceId, String inAppSecret, String productName) {
        int status = isPaid(productName) ? STATUS_BILLED : STATUS_NOT_SENT;
        log("payment status of " + productName + " (service " + serviceId + "): " + status);
        return status;
    }

    /** Test only: from now on the product counts as paid. Nothing in the app calls this. */
    public static synchronized void markPaid(String productName) {
        paidProducts.add(productName);
    }

    /** Test only: forgets every paid mark and switches broadcast and logging off. */
    public static synchronized void reset() {
        paidProducts.clear();
        broadcastEnabled = false;
        broadcastPermission = null;
        loggingEnabled = false;
    }

    static synchronized boolean isPaid(String productName) {
        return productName != null && paidProducts.contains(productName);
    }

    static synchronized boolean isBroadcastEnabled() {
        return broadcastEnabled;
    }

    static synchronized String getBroadcastPermission() {
        return broadcastPermission;
    }

    static void log(String message) {
        boolean enabled;
        synchronized (Fortumo.class) {
            enabled = loggingEnabled;
        }
        if (enabled) {
            Log.d(TAG, message);
        }
    }
}
