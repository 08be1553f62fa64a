/*
 * A Fortumo payment activity that starts a non-consumable payment when launched with the
 * PAYMENT_REQUESTED extra, built from the service, secret, product name and title carried in the
 * same extras. While started, it listens for FORTUMO_ACTIVITY_FINISH_INTENT broadcasts and
 * finishes itself. A broadcast received while paused is deferred until the next onResume. The
 * payment result callbacks only log and pass the response to the base class.
 */
package com.valletra.hoh3.purchases;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.fortumo.android.PaymentActivity;
import com.fortumo.android.PaymentRequestBuilder;
import com.fortumo.android.PaymentResponse;

public class FortumoPaymentActivity extends PaymentActivity {
    public static final String PAYMENT_REQUESTED = "paymentRequested";
    public static final String PAYMENT_KEY_SERVICE_ID = "service_id";
    public static final String PAYMENT_KEY_PRODUCT_NAME = "product_name";
    public static final String PAYMENT_KEY_INAPP_SECRET = "inapp_secret";
    public static final String PAYMENT_KEY_PRODUCT_TITLE = "product_title";

    public static final String FORTUMO_ACTIVITY_FINISH_INTENT = "com.alawar.hoh3.intents.FORTUMO_ACTIVITY_FINISH_INTENT";

    private static final String TAG = "FortumoPaymentActivity";

    /**
     * True between onPause and onResume. Decides whether a finish broadcast is acted on at once or
     * deferred.
     */
    private boolean paused = false;
    /**
     * Records a finish broadcast that arrived while paused, so onResume can finish the activity.
     */
    private boolean finishRequested = false;

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BroadcastReceiver::onReceive, intent: " + FORTUMO_ACTIVITY_FINISH_INTENT);
            // Finishing is deferred while paused and carried out in onResume.
            if (paused) {
                Log.d(TAG, "Activity is paused, 'finishRequested' set");
                finishRequested = true;
            }
            else {
                Log.d(TAG, "Calling 'finish'");
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // Without an intent or extras no payment starts, and the activity stays open.
        if (intent == null) {
            Log.e(TAG, "::onCreate Intent is null");
            return;
        }

        final Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.e(TAG, "::onCreate Intent extras is null");
            return;
        }

        // A missing flag reads as false, so an activity launched without it starts no payment.
        boolean paymentRequested = extras.getBoolean(PAYMENT_REQUESTED, false);
        if (paymentRequested) {
            Log.d(TAG, "::onCreate Payment requested, start payment");

            startPayment(extras);

            // Clears the flag on this intent after the payment starts, so a later read of this
            // intent finds no request.
            intent.removeExtra(PAYMENT_REQUESTED);
        }
        else {
            Log.d(TAG, "::onCreate Payment isn't requested");
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");

        super.onStart();

        final IntentFilter filter = new IntentFilter(FORTUMO_ACTIVITY_FINISH_INTENT);
        // Registered in onStart and unregistered in onStop, so finish broadcasts are heard only
        // while the activity is started.
        registerReceiver(finishReceiver, filter);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");

        unregisterReceiver(finishReceiver);

        super.onStop();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");

        paused = false;
        super.onResume();

        // Acts on a finish broadcast that arrived while the activity was paused.
        if (finishRequested) {
            Log.d(TAG, "Found finish requested, finishing activity");
            finishRequested = true;
            finish();
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");

        paused = true;
        super.onPause();
    }

    @Override
    protected void onPaymentCanceled(PaymentResponse response) {
        Log.d(TAG, "onPaymentCanceled, response: " + response);
        super.onPaymentCanceled(response);
    }

    @Override
    protected void onPaymentFailed(PaymentResponse response) {
        Log.d(TAG, "onPaymentFailed, response: " + response);
        super.onPaymentFailed(response);
    }

    @Override
    protected void onPaymentPending(PaymentResponse response) {
        Log.d(TAG, "onPaymentPending, response: " + response);
        super.onPaymentPending(response);
    }

    @Override
    protected void onPaymentSuccess(PaymentResponse response) {
        Log.d(TAG, "onPaymentSuccess, response: " + response);
        super.onPaymentSuccess(response);
    }

    /**
     * Reads every value from the bundle with getString. A missing key passes null to the builder.
     */
    public void startPayment(Bundle paymentInfoMap) {
        // Build PaymentRequest object
        PaymentRequestBuilder builder = new PaymentRequestBuilder();

        // Set the Fortumo service id and in-app secret passed in the bundle
        builder.setService(paymentInfoMap.getString(PAYMENT_KEY_SERVICE_ID), paymentInfoMap.getString(PAYMENT_KEY_INAPP_SECRET));

        // Set the product name
        builder.setProductName(paymentInfoMap.getString(PAYMENT_KEY_PRODUCT_NAME));

        // The product is not consumable
        builder.setConsumable(false);

        // Display string shown to the user in the selection dialog
        builder.setDisplayString(paymentInfoMap.getString(PAYMENT_KEY_PRODUCT_TITLE));

        // Hands the built request to the base class's makePayment, and results come back through
        // the onPayment callbacks above.
        makePayment(builder.build());
    }
}
