// Stand-in for an analytics SDK's event logger.
// The analytics SDK is not served by any package registry here, so events are only logged.
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            Log.d(TAG, "logEvent: " + eventId);
        } else {
            Log.d(TAG, "logEvent: " + eventId + " " + parameters);
        }
    }
}
