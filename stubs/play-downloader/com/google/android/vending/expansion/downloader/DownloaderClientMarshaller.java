/*
 * Stand-in for the app store's expansion-file downloader library (starts the download service and
 * builds the client stub that receives the service's messages). Written because that library is
 * not served by any package registry here.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {
    private static final String TAG = "DownloaderClientMarshaller";

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;

    /** Service to client: connected; replyTo is the service's messenger. */
    public static final int MSG_ONSERVICECONNECTED = 10;
    /** Service to client: new download state in arg1. */
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 11;

    /** Extra of the service intent: the PendingIntent that reopens the download screen. */
    public static final String EXTRA_PENDING_INTENT = "EPI";

    private DownloaderClientMarshaller() {
    }

    /**
     * Builds the stub through which the service of the given class reaches the client. Calls
     * arrive on the main looper.
     */
    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_ONSERVICECONNECTED:
                        client.onServiceConnected(msg.replyTo);
                        break;
                    case MSG_ONDOWNLOADSTATE_CHANGED:
                        client.onDownloadStateChanged(msg.arg1);
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        };
        final Messenger messenger = new Messenger(handler);
        return new IStub() {
            public void connect(Context c) {
                // Registers the messenger directly instead of binding to the service as the
                // library does.
                DownloaderService.connectClient(messenger, serviceClass);
            }

            public void disconnect(Context c) {
                DownloaderService.disconnectClient(messenger);
            }

            public Messenger getMessenger() {
                return messenger;
            }
        };
    }

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        Intent service = new Intent(context, serviceClass);
        service.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        return startService(context, service);
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        Intent service = new Intent(context, serviceClass);
        if (notificationClient != null) {
            service.putExtras(notificationClient);
        }
        return startService(context, service);
    }

    /**
     * Unlike the library, which first checks whether the expansion files are already complete and
     * may return NO_DOWNLOAD_REQUIRED, this always starts the service.
     */
    private static int startService(Context context, Intent service) throws NameNotFoundException {
        // Throws NameNotFoundException when the app's own package cannot be looked up.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        Log.d(TAG, "starting " + service.getComponent().getClassName() + " for " + info.packageName
                + " version " + info.versionCode);
        context.startService(service);
        // Nothing can be fetched before the licence check, so it is always required.
        return LVL_CHECK_REQUIRED;
    }
}
