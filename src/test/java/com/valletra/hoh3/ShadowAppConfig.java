package com.valletra.hoh3;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.valletra.hoh3.config.ConfigProvider;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test shadow, on for every test (robolectric.properties): while {@link #entry} is set, AppConfig
 * answers with that config entry instead of the shipped one, so a test can run the app under
 * another config. Reset it in @After.
 */
@Implements(AppConfig.class)
public class ShadowAppConfig {
    /**
     * Static, so it is shared by all tests in the JVM. Null means the shipped config. When set, it
     * must be a JSON object's text.
     */
    public static String entry;

    @RealObject
    private AppConfig realAppConfig;

    @Implementation
    public ConfigProvider getConfigProvider() throws Exception {
        if (entry == null) {
            // @Direct calls the real method, not this shadow again, so it does not recurse.
            return reflector(AppConfigReflector.class, realAppConfig).getConfigProvider();
        }
        // Builds a new provider from entry alone on every call.
        return new ConfigProvider(new JSONObject(entry));
    }

    @ForType(AppConfig.class)
    interface AppConfigReflector {
        @Direct
        ConfigProvider getConfigProvider() throws Exception;
    }
}
