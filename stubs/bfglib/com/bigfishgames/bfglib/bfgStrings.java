// Stand-in for the publisher SDK's localized string tables.
// The publisher SDK is not served by any package registry here and its string tables can't be
// had, so every lookup answers the key itself.
package com.bigfishgames.bfglib;

public class bfgStrings {
    private bfgStrings() {
    }

    public static String stringFromKey(String key, String lang) {
        return key;
    }
}
