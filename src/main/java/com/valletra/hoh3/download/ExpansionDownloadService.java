/*
 * Downloader service that gives the expansion library its license public key, salt and alarm
 * receiver class.
 */
package com.valletra.hoh3.download;

import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.valletra.hoh3.AppConfig;
import com.valletra.hoh3.config.ConfigProvider;

public class ExpansionDownloadService extends DownloaderService {
	
	private static final String TAG = "ExpansionDownloadService";
	
	private static final byte[] SALT = new byte[] {
		1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
		17, 18, 19, 20
	};
	
	private ConfigProvider config = null;

	@Override
	public String getPublicKey() {
		// The config is fetched from AppConfig once per service instance on the first call; a load
		// failure becomes a RuntimeException, and a config without the key yields null.
		try {
			if (config == null) {
				AppConfig.setContext(this);
				config = AppConfig.getInstance().getConfigProvider();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Couldn't load config: " + ex);
			throw new RuntimeException("Couldn't load config", ex);
		}
		return config.getGoogleLicenseKey();
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		return ExpansionDownloadAlarmReceiver.class.getName();
	}

}
