// Stand-in for an interstitial ad network SDK.
// The ad SDK is not served by any package registry here, so no ad is ever loaded or shown:
// requests are logged, and cached locations are remembered only to log shows of uncached ones.
package com.chartboost.sdk;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
    private static final String TAG = "Chartboost";

    private static final String DEFAULT_LOCATION = "Default";

    private static final Chartboost sInstance = new Chartboost();

    private final Set<String> cachedLocations = new HashSet<String>();

    private Chartboost() {
    }

    public static Chartboost sharedChartboost() {
        return sInstance;
    }

    public void cacheInterstitial() {
        cacheInterstitial(DEFAULT_LOCATION);
    }

    public void cacheInterstitial(String location) {
        Log.d(TAG, "cacheInterstitial asked, location: " + location);
        synchronized (cachedLocations) {
            cachedLocations.add(location);
        }
    }

    public void showInterstitial() {
        showInterstitial(DEFAULT_LOCATION);
    }

    /**
     * Logs the request; a cached location is used up by the show.
     */
    public void showInterstitial(String location) {
        boolean cached;
        synchronized (cachedLocations) {
            cached = cachedLocations.remove(location);
        }
        if (cached) {
            Log.d(TAG, "showInterstitial asked, location: " + location + " (ads not available in stand-in)");
        } else {
            Log.d(TAG, "showInterstitial asked, show of uncached location: " + location);
        }
    }
}
