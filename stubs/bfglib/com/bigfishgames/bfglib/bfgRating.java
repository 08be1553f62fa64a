// Stand-in for the publisher SDK's rating prompts.
// The publisher SDK is not served by any package registry here, so the prompts are only logged.
package com.bigfishgames.bfglib;

import android.app.Activity;
import android.util.Log;

public class bfgRating {
    private static final String TAG = "bfgRating";

    private bfgRating() {
    }

    public static void mainMenuRateApp() {
        Log.d(TAG, "mainMenuRateApp asked (prompt not available in stand-in)");
    }

    public static void immediateTrigger(Activity activity) {
        Log.d(TAG, "immediateTrigger asked for " + activity + " (prompt not available in stand-in)");
    }
}
