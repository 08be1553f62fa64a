// Stand-in for the rewards SDK's UserAuth (com.beltetor.sdk). The SDK is not served by any
// package registry here. No account server is reached: a local user is handed back.
package com.beltetor.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.beltetor.sdk.listener.EnsureUserAuthListener;

public class UserAuth {
    private static final String TAG = "UserAuth";

    private final GetJarContext gjContext;

    public UserAuth(GetJarContext gjContext) {
        this.gjContext = gjContext;
    }

    /** Later, on the main looper, calls listener.userAuthCompleted with a local user. */
    public void ensureUserAsync(String title, final EnsureUserAuthListener listener) {
        Log.d(TAG, "ensureUserAsync: " + title);
        final User user = new User("local-" + gjContext.getAppToken());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.userAuthCompleted(user);
            }
        });
    }
}
