// Stand-in for the publisher SDK's newsletter screen.
// The publisher SDK is not served by any package registry here; the newsletter screen can't be
// had, so asking for it is logged and recorded as sent.
package com.bigfishgames.bfglib;

import android.app.Activity;
import android.util.Log;

public class bfgSplash {
    private static final String TAG = "bfgSplash";

    static final String KEY_NEWSLETTER_SENT = "standinNewsletterSent";

    private bfgSplash() {
    }

    public static void displayNewsletter(Activity activity) {
        Log.d(TAG, "displayNewsletter asked for " + activity + " (screen not available in stand-in, recorded as sent)");
        bfgSettings.setBoolean(KEY_NEWSLETTER_SENT, true);
    }

    public static boolean getNewsletterSent() {
        return bfgSettings.getBoolean(KEY_NEWSLETTER_SENT, false);
    }
}
