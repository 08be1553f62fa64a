/*
 * Holds a lazily created singleton that finds the app configuration in the assets. setContext must
 * run before the first getInstance, because the constructor throws if no context is set. Creating
 * the instance registers a config chooser with ConfigLoader. getConfigProvider finds the single
 * file in the config asset directory and loads it through ConfigLoader.
 */
package com.valletra.hoh3;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.valletra.hoh3.config.ConfigLoader;
import com.valletra.hoh3.config.ConfigProvider;

import java.io.File;

public class AppConfig {
	public static void setContext(Context context) {
		// This assignment must come before getInstance, because building the instance reads
		// sContext. Later calls only swap the existing instance's context.
		sContext = context;
		
		getInstance().context = sContext;
	}
	
	private static final String CONFIG_DIR_NAME = "shipping_configurations";
	
	private static final String LOG_TAG = "AppConfig";
	
	/**
	 * The nested holder class delays construction until the first getInstance, and JVM class
	 * initialization runs it once.
	 */
	private static class SingletonHolder {
		public static final AppConfig instance = new AppConfig();
	}
	
	public static AppConfig getInstance() {
		return SingletonHolder.instance;
	}
	
	private static Context sContext = null;
	
	private Context context = null;
	
	private AppConfig() {
		if (sContext == null) {
			throw new RuntimeException("Context not set");
		}
		
		this.context = sContext;
		
		// The chooser hands back whatever chooseConfigName returns, which here is null after
		// logging the package name.
		ConfigLoader.setConfigChooser(new ConfigLoader.ConfigChooser() {
			@Override
			public String getConfigName() {
				return chooseConfigName();
			}
		});
	}
	
	public ConfigProvider getConfigProvider() throws Exception {
		String configFilePath = getConfigFileName(context);
		Log.d(LOG_TAG, String.format("Loading configuration, config file path (rel to 'assets' dir): %s", configFilePath));
		return ConfigLoader.loadConfigFromAssets(context, configFilePath);
	}
	
	private String chooseConfigName() {
		final String packageName = context.getPackageName();
		
		Log.d(LOG_TAG, "Choosing config name. Package name: " + packageName);
		
		return null;
	}
	
	// Expects exactly one config file in the config directory of the assets
	private static String getConfigFileName(Context context) throws Exception {
		String configDir = CONFIG_DIR_NAME;
		AssetManager assetManager = context.getAssets();
		String files[] = assetManager.list(configDir);
		// Zero files or several files both fail, and the message gives the count. A single
		// "a.json" yields "shipping_configurations/a.json".
		if (files.length != 1) {
			throw new Exception(String.format(
					"Expected 1 config file in '%s' directory but found: %d",
					configDir, files.length));
		}
		String configFileName = files[0];
		return new File(configDir, configFileName).getPath();
	}
	
}
