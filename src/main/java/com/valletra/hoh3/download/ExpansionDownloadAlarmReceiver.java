/*
 * Receives the download alarm and has the expansion downloader library restart
 * ExpansionDownloadService if a download is still required.
 */
package com.valletra.hoh3.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class ExpansionDownloadAlarmReceiver extends BroadcastReceiver {
	
	// Tag for logging
	private static final String LOG_TAG = "ExpansionDownloadAlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// A NameNotFoundException is only logged, so a failed restart ends quietly inside this
			// receiver.
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, ExpansionDownloadService.class);
		} catch (PackageManager.NameNotFoundException ex) {
			// Something went wrong on alarm callback
			Log.e(LOG_TAG, "::onReceive Exception: " + ex);
		}
	}
}
