/*
 * Stand-in for the app store's expansion-file downloader library (client-side connection to the
 * download service). Written because that library is not served by any package registry here.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    void connect(Context c);

    void disconnect(Context c);

    Messenger getMessenger();
}
