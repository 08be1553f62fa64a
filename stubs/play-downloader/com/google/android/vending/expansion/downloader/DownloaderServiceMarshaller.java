/*
 * Stand-in for the app store's expansion-file downloader library (proxy that sends a client's
 * requests to the download service's messenger). Written because that library is not served by
 * any package registry here.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {
    private static final String TAG = "DownloaderServiceMarshaller";

    /** Client to service requests. */
    public static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    /** Flags in arg1. */
    public static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    /** replyTo is the client's messenger. */
    public static final int MSG_REQUEST_CLIENT_UPDATE = 4;

    private DownloaderServiceMarshaller() {
    }

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            public void requestPauseDownload() {
                send(Message.obtain(null, MSG_REQUEST_PAUSE_DOWNLOAD));
            }

            public void requestContinueDownload() {
                send(Message.obtain(null, MSG_REQUEST_CONTINUE_DOWNLOAD));
            }

            public void setDownloadFlags(int flags) {
                send(Message.obtain(null, MSG_SET_DOWNLOAD_FLAGS, flags, 0));
            }

            public void onClientUpdated(Messenger clientMessenger) {
                Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                msg.replyTo = clientMessenger;
                send(msg);
            }

            private void send(Message msg) {
                try {
                    service.send(msg);
                } catch (RemoteException e) {
                    Log.e(TAG, "cannot reach the download service: " + e);
                }
            }
        };
    }
}
