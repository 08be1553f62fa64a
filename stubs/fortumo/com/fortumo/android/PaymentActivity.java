// Stand-in for the carrier billing SDK's PaymentActivity (com.fortumo.android). The SDK is not
// served by any package registry here. It reaches no carrier: a payment fails unless a test
// marked the product paid with Fortumo.markPaid.
package com.fortumo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class PaymentActivity extends Activity {

    /**
     * Answers later on the main looper: billed (2) when the product is marked paid, else failed
     * (3), through the matching callback and, while enabled, the payment status broadcast.
     */
    protected void makePayment(final PaymentRequest request) {
        Fortumo.log("makePayment: " + request);
        final int status;
        if (request != null && request.getServiceId() != null && request.getInAppSecret() != null
                && Fortumo.isPaid(request.getProductName())) {
            status = Fortumo.STATUS_BILLED;
        } else {
            status = Fortumo.STATUS_FAILED;
        }
        final String serviceId = request == null ? null : request.getServiceId();
        final String productName = request == null ? null : request.getProductName();
        final Context appContext = getApplicationContext();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PaymentResponse response = new PaymentResponse(status, serviceId, productName);
                if (status == Fortumo.STATUS_BILLED) {
                    onPaymentSuccess(response);
                } else {
                    onPaymentFailed(response);
                }
                if (Fortumo.isBroadcastEnabled()) {
                    Intent intent = new Intent(Fortumo.ACTION_PAYMENT_STATUS_CHANGED);
                    intent.setPackage(appContext.getPackageName());
                    intent.putExtra("billing_status", status);
                    intent.putExtra("service_id", serviceId);
                    intent.putExtra("product_name", productName);
                    Fortumo.log("broadcasting " + response);
                    appContext.sendBroadcast(intent, Fortumo.getBroadcastPermission());
                }
            }
        });
    }

    protected void onPaymentCanceled(PaymentResponse response) {
    }

    protected void onPaymentFailed(PaymentResponse response) {
    }

    protected void onPaymentPending(PaymentResponse response) {
    }

    protected void onPaymentSuccess(PaymentResponse response) {
    }
}
