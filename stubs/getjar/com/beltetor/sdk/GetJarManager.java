// Stand-in for the rewards SDK's GetJarManager (com.beltetor.sdk). The SDK is not served by any
// package registry here, so this keeps only what the app calls.
package com.beltetor.sdk;

import android.content.Context;
import android.os.ResultReceiver;

public final class GetJarManager {

    private GetJarManager() {
    }

    /** Wraps the context and the receiver that later gets the reward page results. */
    public static GetJarContext createContext(String appToken, String encryptionKey, Context context, ResultReceiver receiver) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        return new GetJarContext(appToken, receiver);
    }
}
