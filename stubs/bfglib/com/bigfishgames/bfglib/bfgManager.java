// Stand-in for the publisher SDK's manager (ads, marketing screens, UI thread helper).
// The publisher SDK is not served by any package registry here, so this class only keeps the
// activity, runs posted work on the UI thread and logs what was asked.
package com.bigfishgames.bfglib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class bfgManager {
    private static final String TAG = "bfgManager";

    private static final bfgManager sInstance = new bfgManager();

    private static Activity sActivity = null;

    private bfgManager() {
    }

    /**
     * Called once from the main activity's onCreate; the activity is kept for later UI work.
     */
    public static synchronized void initialize(Activity activity) {
        Log.d(TAG, "initialize: " + activity);
        sActivity = activity;
    }

    public static bfgManager sharedInstance() {
        return sInstance;
    }

    /**
     * Runs the runnable on the UI thread: through the kept activity when there is one, otherwise
     * by posting it to the main looper.
     */
    public static void postRunnable(Runnable runnable) {
        Activity activity = getParentViewController();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static synchronized Activity getParentViewController() {
        return sActivity;
    }

    public static void startAds(int origin) {
        Log.d(TAG, "startAds asked, origin: " + origin + " (ads not available in stand-in)");
    }

    public static void stopAds() {
        Log.d(TAG, "stopAds asked");
    }

    public void showMoreGames() {
        Log.d(TAG, "showMoreGames asked (screen not available in stand-in)");
    }

    public void showSupport() {
        Log.d(TAG, "showSupport asked (screen not available in stand-in)");
    }

    public void showPrivacy() {
        Log.d(TAG, "showPrivacy asked (screen not available in stand-in)");
    }

    public void showTerms() {
        Log.d(TAG, "showTerms asked (screen not available in stand-in)");
    }
}
