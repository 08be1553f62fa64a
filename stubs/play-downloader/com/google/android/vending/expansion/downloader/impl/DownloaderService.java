/*
 * Stand-in for the app store's expansion-file downloader library (the download service).
 * Written because that library is not served by any package registry here. The licence server
 * cannot be reached, so every licence check refuses and nothing is ever downloaded.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shares a static map of client stubs and the one running instance under a single lock, so a stub
 * connected before or after the service is created is handed the service messenger. Each start
 * command and each continue request reports the unlicensed state to matching stubs and registered
 * clients, then sets an alarm that wakes the alarm receiver 30 seconds later.
 */
public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    /** Delay before the alarm receiver restarts the service after a refusal. */
    private static final long RETRY_DELAY_MS = 30 * 1000L;

    private static final Object LOCK = new Object();
    /** Connected client stubs, with the service class each stub was made for. */
    private static final Map<Messenger, Class<?>> sStubs = new LinkedHashMap<Messenger, Class<?>>();
    private static DownloaderService sRunning;

    /** Clients registered through onClientUpdated. */
    private final Set<Messenger> mClients = new LinkedHashSet<Messenger>();
    private int mFlags;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handleRequest(msg);
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    /**
     * Makes a client stub reachable; if a service of its class already runs, the stub is told so
     * right away (posted to the main looper), else when such a service is created.
     */
    public static void connectClient(Messenger stub, Class<?> serviceClass) {
        // The library's stub binds to the service with bindService. Here stubs register in a
        // static map inside this process, and the service reaches them with a direct message.
        DownloaderService running;
        synchronized (LOCK) {
            sStubs.put(stub, serviceClass);
            running = sRunning;
        }
        if (running != null && serviceClass.isInstance(running)) {
            running.sendConnected(stub);
        }
    }

    public static void disconnectClient(Messenger stub) {
        synchronized (LOCK) {
            sStubs.remove(stub);
            if (sRunning != null) {
                sRunning.mClients.remove(stub);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (LOCK) {
            sRunning = this;
        }
        for (Messenger stub : connectedStubs()) {
            sendConnected(stub);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicence();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        synchronized (LOCK) {
            if (sRunning == this) {
                sRunning = null;
            }
            mClients.clear();
        }
        super.onDestroy();
    }

    private void handleRequest(Message msg) {
        synchronized (LOCK) {
            if (sRunning != this) {
                Log.w(TAG, "request " + msg.what + " ignored: service no longer running");
                return;
            }
        }
        switch (msg.what) {
            case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                Log.i(TAG, "pause requested");
                reportState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                Log.i(TAG, "continue requested");
                reportState(IDownloaderClient.STATE_FETCHING_URL);
                checkLicence();
                break;
            case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                mFlags = msg.arg1;
                Log.i(TAG, "download flags set to " + mFlags);
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                if (msg.replyTo != null) {
                    synchronized (LOCK) {
                        mClients.add(msg.replyTo);
                    }
                }
                break;
            default:
                Log.w(TAG, "unknown request " + msg.what);
                break;
        }
    }

    /** The licence server cannot be reached, so the check always refuses and schedules a retry. */
    private void checkLicence() {
        String key = getPublicKey();
        byte[] salt = getSALT();
        Log.i(TAG, "public key " + (key != null && key.length() > 0 ? "present" : "absent")
                + ", salt " + (salt != null && salt.length > 0 ? salt.length + " bytes" : "absent"));
        Log.w(TAG, "licence check refused");
        reportState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        scheduleRetry();
    }

    private void scheduleRetry() {
        Intent alarm = new Intent();
        alarm.setClassName(getPackageName(), getAlarmReceiverClassName());
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarms == null) {
            Log.e(TAG, "no alarm manager, retry not scheduled");
            return;
        }
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY_MS, pending);
    }

    private void reportState(int state) {
        List<Messenger> targets = connectedStubs();
        synchronized (LOCK) {
            for (Messenger m : mClients) {
                if (!targets.contains(m)) {
                    targets.add(m);
                }
            }
        }
        for (Messenger m : targets) {
            send(m, Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        }
    }

    /** The connected stubs made for this service's class. */
    private List<Messenger> connectedStubs() {
        List<Messenger> stubs = new ArrayList<Messenger>();
        synchronized (LOCK) {
            for (Map.Entry<Messenger, Class<?>> e : sStubs.entrySet()) {
                if (e.getValue().isInstance(this)) {
                    stubs.add(e.getKey());
                }
            }
        }
        return stubs;
    }

    private void sendConnected(Messenger stub) {
        Message msg = Message.obtain(null, DownloaderClientMarshaller.MSG_ONSERVICECONNECTED);
        msg.replyTo = mServiceMessenger;
        send(stub, msg);
    }

    private void send(Messenger target, Message msg) {
        try {
            target.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "client unreachable, dropped: " + e);
            disconnectClient(target);
        }
    }
}
