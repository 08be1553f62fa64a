/*
 * Read-only view of one chosen configuration object. Each getter looks its key up on every call
 * and falls back to null for strings and false for flags when the key is absent. The marketing
 * checks share one rule: with no includeMarketing array every option is on, and with one present
 * only the listed names are on. Purchase ids come back as a String array, empty when the key is
 * absent.
 */
package com.valletra.hoh3.config;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigProvider {
	
	private static final String TAG = "ConfigProvider";
	private static final String INCLUDE_MARKETING_ARRAY_KEY = "includeMarketing";
	private JSONObject configJson;
	
	/**
	 * The object is kept without a null check; a null here makes every getter throw
	 * NullPointerException.
	 */
	public ConfigProvider(JSONObject configJson) {
		this.configJson = configJson;
	}
	
	public boolean isGameResourcesDownloadable() {
		return configJson.optBoolean("gameResourcesDownloadable", false);
	}
	
	public String getGameResourcesDownloadSource() {
		return configJson.optString("gameResourcesDownloadSource", null);
	}
	
	public String getAlawarResourcesDownloadUrl() {
		return configJson.optString("alawarResourcesDownloadUrl", null);
	}
	
	public String getAndroidStore() {
		return configJson.optString("android_store", null);
	}
	
	public String getFlurryApiKey() {
		return configJson.optString("flurryApiKey", null);
	}
	
	public String getRateMyAppUrl() {
		return configJson.optString("rateMyAppUrl", null);
	}
	
	public String getMoreGamesUrl() {
		return configJson.optString("moreGamesUrl", null);
	}
	
	public String getGameUrl() {
		return configJson.optString("gameUrl", null);
	}
	
	public String getGoogleLicenseKey() {
		return configJson.optString("google_license_key", null);
	}
	
	public boolean isChartboostAllowed() {
		return configJson.optBoolean("chartboostAllowed", false);
	}

	public String getChartboostAppId() {
		return configJson.optString("chartboostAppId", null);
	}
	
	public String getChartboostAppSignature() {
		return configJson.optString("chartboostAppSignature", null);
	}
	
	public boolean isGetJarAllowed() {
		return configJson.optBoolean("getJarAllowed", false);
	}
	
	public String getGetJarAppToken() {
		return configJson.optString("getJarAppToken", null);
	}
	
	public String getGetJarEncryptionKey() {
		return configJson.optString("getJarEncryptionKey", null);
	}
	
	public boolean isAppsFlyerAllowed() {
		return configJson.optBoolean("appsFlyerAllowed", false);
	}
	
	public String getFortumoServiceId() {
		return configJson.optString("fortumoFullGameServiceId", null);
	}
	
	public String getFortumoInAppSecret() {
		return configJson.optString("fortumoFullGameInAppSecret", null);
	}
	
	public String getFortumoProductName() {
		return configJson.optString("fortumoFullGameProductName", null);
	}
	
	public boolean isMoreGamesEnabled() {
		return isMarketingOptionEnabled("more_games");
	}
	
	public boolean isFacebookLikeEnabled() {
		return isMarketingOptionEnabled("facebook_like");
	}
	
	public boolean isTellAFriendEnabled() {
		return isMarketingOptionEnabled("tell_a_friend");
	}
	
	public boolean isSubscribeNewsletterEnabled() {
		return isMarketingOptionEnabled("subscribe_newsletter");
	}
	
	public boolean isRateMyAppEnabled() {
		return isMarketingOptionEnabled("rate_my_app");
	}
	
	public boolean isRatingPromptEnabled() {
		return isMarketingOptionEnabled("rating_prompt");
	}
	
	public String[] getPurchaseIds() {
		String[] purchaseIds;
		// optJSONArray yields null when the key is missing or isn't an array, and both cases give
		// an empty result.
		JSONArray purchaseIdsJson = configJson.optJSONArray("purchaseIds");
		if (purchaseIdsJson == null) {
			purchaseIds = new String[0];
		} else {
			purchaseIds = new String[purchaseIdsJson.length()];
			for (int i = 0; i < purchaseIdsJson.length(); i++) {
				try {
					purchaseIds[i] = purchaseIdsJson.getString(i);
				} catch (JSONException ex) {
					purchaseIds[i] = "";
					Log.e(TAG, "::getPurchaseIds exception: " + ex);
				}
			}
		}
		return purchaseIds;
	}
	
	public String getDiagnosticsApiKey() {
		return configJson.optString("diagnosticsApiKey", null);
	}
	
	public String getDiagnosticsHostAddr() {
		return configJson.optString("diagnosticsHostAddr", null);
	}
	
	public boolean isHasOffersEnabled() {
		return configJson.optBoolean("hasOffersEnabled", false);
	}
	
	//==========================================================================
	//	Other
	//==========================================================================
	
	private boolean isMarketingOptionEnabled(String optionKey) {
		// Example: includeMarketing = ["more_games"] makes isMoreGamesEnabled true and
		// isFacebookLikeEnabled false; an empty array turns every option off; a missing key, or a
		// value that isn't an array, turns every option on.
		JSONArray includeMarketing = configJson.optJSONArray(INCLUDE_MARKETING_ARRAY_KEY);
		return (includeMarketing == null || isArrayContains(includeMarketing, optionKey));
	}
	
	/**
	 * Linear scan that stops at the first equal element; a null array or value gives false, and
	 * elements getString rejects are logged and skipped.
	 */
	private boolean isArrayContains(JSONArray array, String value) {
		boolean result = false;
		if (array != null && value != null) {
			for (int i = 0; i < array.length(); i++) {
				try {
					if (value.equals(array.getString(i))) {
						result = true;
						break;
					}
				} catch (JSONException ex) {
					Log.d(TAG, "isArrayContains exception: " + ex);
				}
			}
		}
		return result;
	}
}
