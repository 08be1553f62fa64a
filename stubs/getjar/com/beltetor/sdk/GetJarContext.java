// Stand-in for the rewards SDK's GetJarContext (com.beltetor.sdk). The SDK is not served by any
// package registry here; this only holds what GetJarManager.createContext was given.
package com.beltetor.sdk;

import android.os.ResultReceiver;

public class GetJarContext {
    private final String appToken;
    private final ResultReceiver receiver;

    GetJarContext(String appToken, ResultReceiver receiver) {
        this.appToken = appToken;
        this.receiver = receiver;
    }

    String getAppToken() {
        return appToken;
    }

    ResultReceiver getReceiver() {
        return receiver;
    }
}
