/*
 * Reads a JSON array of named configurations from an app asset, picks one entry and wraps it in a
 * ConfigProvider. loadConfigFromAssets runs the steps in order: read and parse the asset, choose
 * the entry, build the provider. An array with exactly one entry is used directly; otherwise the
 * name comes from a ConfigChooser held in a static field, which setConfigChooser must fill before
 * loading.
 */
package com.valletra.hoh3.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoader {
	
	public interface ConfigChooser {
		String getConfigName();
	}
	
	private static final String TAG = "ConfigLoader";
	/**
	 * Shared by all callers and null until setConfigChooser runs; while null, loading any file
	 * whose array length isn't 1 fails.
	 */
	private static ConfigChooser configChooser = null;
	
	public static void setConfigChooser(ConfigChooser configChooser) {
		ConfigLoader.configChooser = configChooser;
	}
	
	public static ConfigProvider loadConfigFromAssets(Context context, String assetFilePath) throws ConfigLoadException {
		// A ConfigLoadException from these steps is rethrown as is; any other exception, such as
		// an IOException for a missing asset or a JSONException for bad JSON, is wrapped.
		try {
			JSONArray jsonArray = loadJsonArrayFromAssets(context, assetFilePath);
			JSONObject chosenConfigJson = chooseConfigJson(jsonArray);
			return new ConfigProvider(chosenConfigJson);
		} catch (ConfigLoadException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ConfigLoadException("Failed during configuration load", ex);
		}
	}
	
	//==========================================================================
	//	Internal
	//==========================================================================
	
	private static JSONObject chooseConfigJson(JSONArray jsonArray) throws JSONException, ConfigLoadException {
		// Entries are scanned in file order and the first whose name equals the chosen one wins,
		// so later duplicates are ignored; a nameless entry fails the load only if it comes before
		// the match. An empty array also takes this branch: the chooser is still asked, the loop
		// runs zero times and the not-found exception follows.
		JSONObject chosenConfigJson = null;
		if (jsonArray.length() != 1) {
			String chosenConfigName = getConfigName();
			Log.d(TAG, "Chosen config name: " + chosenConfigName);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject entry = jsonArray.getJSONObject(i);
				String configName = entry.optString("name", null);
				if (configName == null || configName.isEmpty()) {
					throw new ConfigLoadException("Missing or empty config entry 'name' field");
				}
				if (chosenConfigName.equals(configName)) {
					// We found our guy
					chosenConfigJson = entry;
					break;
				}
			}
			if (chosenConfigJson == null) {
				throw new ConfigLoadException("Chosen configuration name '" + chosenConfigName + "' wasn't found in config file");
			}
		} else {
			// With a single entry the chooser isn't consulted and need not be set, but the entry
			// must still have a non-empty name.
			Log.d(TAG, "Found only 1 config in config file. Lets take this");
			chosenConfigJson = jsonArray.getJSONObject(0);
			String configName = chosenConfigJson.optString("name", null);
			if (configName == null || configName.isEmpty()) {
				throw new ConfigLoadException("Missing or empty config entry 'name' field");
			} else {
				Log.d(TAG, "Config entry name: " + configName);
			}
		}
		return chosenConfigJson;
	}
	
	/**
	 * The top level must be a JSON array, so a file holding a single object fails with
	 * JSONException.
	 */
	private static JSONArray loadJsonArrayFromAssets(Context context, String assetFilePath) throws IOException, JSONException {
		AssetManager manager = context.getAssets();
		InputStream fileStream = manager.open(assetFilePath);
		byte[] buffer;
		try {
			buffer = new byte[fileStream.available()];
			fileStream.read(buffer);
		} finally {
			fileStream.close();
		}
		String jsonStr = new String(buffer, "UTF-8");
		return new JSONArray(jsonStr);
	}
	
	/**
	 * A null name is rejected here; an empty one passes but then matches no entry, since entries
	 * with empty names are rejected in the scan.
	 */
	private static String getConfigName() throws ConfigLoadException {
		if (configChooser == null) {
			// At this point we should have config chooser, but we don't. Can only throw exception
			// as we need valid config to work properly
			Log.e(TAG, "No config chooser set up");
			throw new ConfigLoadException("No config chooser set up");
		} else {
			String configName = configChooser.getConfigName();
			if (configName == null) {
				// Config chooser didn't return any config. Can't work without chosen config
				Log.e(TAG, "No config chosen");
				throw new ConfigLoadException("No config chosen");
			} else {
				// We have our configuration name 
				return configName;
			}
		}
	}
}
