/*
 * Routes app launch to the right first screen. It loads the configuration, then opens the
 * expansion download screen when game resources must be downloaded from one of two accepted
 * sources, or the game activity directly, and finishes itself. Missing configuration or a missing
 * or unrecognized download source is logged and aborts startup with a RuntimeException.
 */
package com.valletra.hoh3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.valletra.hoh3.config.ConfigProvider;

public class EntryPointActivity extends Activity {

  private static final String TAG = "EntryPointActivity";

  protected void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate");
    super.onCreate(savedInstanceState);
    // The context is set before the config lookup below, the same order ExpansionDownloadActivity
    // follows.
    AppConfig.setContext(this);
    ConfigProvider config;
    try {
        config = AppConfig.getInstance().getConfigProvider();
    } catch (Exception ex) {
        Log.e(TAG, "Cannot get config: " + ex);
        throw new RuntimeException("Cannot get config", ex);
    }
    Log.d(TAG, "Game resources are need to be downloaded: " + config.isGameResourcesDownloadable());
    Intent intent;
    if (config.isGameResourcesDownloadable()) {
        String downloadSourceName = config.getGameResourcesDownloadSource();
        Log.d(TAG, "Game resources download source: " + downloadSourceName);
        // A null source is rejected here because the equals calls below would otherwise throw a
        // NullPointerException.
        if (downloadSourceName == null) {
            Log.e(TAG, "No game resources download source defined (config key 'gameResourcesDownloadSource')");
            throw new RuntimeException("No game resources download source defined (config key 'gameResourcesDownloadSource')");
        }
        // Both accepted sources go to the same download screen, which picks the concrete
        // downloader itself from this config value.
        if (downloadSourceName.equals("google_play") || downloadSourceName.equals("alawar")) {
            intent = new Intent(this, ExpansionDownloadActivity.class);
        } else {
            Log.e(TAG, "Unknown game resources download source defined (config key 'gameResourcesDownloadSource'): " + downloadSourceName);
            throw new RuntimeException("Unknown game resources download source defined (config key 'gameResourcesDownloadSource'): " + downloadSourceName);
        }
    } else {
        intent = new Intent(this, MainCocosActivity.class);
    }
    startActivity(intent);
    // finish() drops this routing screen, so Back from the next activity does not return to it.
    finish();
  }

  protected void onDestroy() {
    Log.d(TAG, "onDestroy");
    super.onDestroy();
  }

  protected void onPause() {
    Log.d(TAG, "onPause");
    super.onPause();
  }

  protected void onResume() {
    Log.d(TAG, "onResume");
    super.onResume();
  }

  protected void onStart() {
    Log.d(TAG, "onStart");
    super.onStart();
  }

  protected void onStop() {
    Log.d(TAG, "onStop");
    super.onStop();
  }

}
