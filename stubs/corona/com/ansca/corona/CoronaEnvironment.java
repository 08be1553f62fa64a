// Stand-in for the game host's CoronaEnvironment (com.ansca.corona). The host is not rebuilt and
// no package registry serves it here; whoever plays the host sets the activity.
package com.ansca.corona;

import android.app.Activity;

public final class CoronaEnvironment {
    private static volatile Activity coronaActivity;

    private CoronaEnvironment() {
    }

    /** The host's activity, or null when none was set. */
    public static Activity getCoronaActivity() {
        return coronaActivity;
    }

    /** Set by whoever plays the host (null clears it). */
    public static void setCoronaActivity(Activity activity) {
        coronaActivity = activity;
    }
}
