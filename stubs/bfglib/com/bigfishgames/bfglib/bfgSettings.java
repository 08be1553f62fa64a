// Stand-in for the publisher SDK's settings store.
// The publisher SDK is not served by any package registry here; its own store can't be had, so
// settings live in a small in-memory map that other stand-in classes of this package write.
package com.bigfishgames.bfglib;

import java.util.HashMap;
import java.util.Map;

public class bfgSettings {
    private static final Map<String, Boolean> sValues = new HashMap<String, Boolean>();

    private bfgSettings() {
    }

    /**
     * Returns the stored value for key, or defaultValue when nothing was stored under it.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        synchronized (sValues) {
            Boolean value = sValues.get(key);
            return (value == null) ? defaultValue : value.booleanValue();
        }
    }

    static void setBoolean(String key, boolean value) {
        synchronized (sValues) {
            sValues.put(key, Boolean.valueOf(value));
        }
    }
}
