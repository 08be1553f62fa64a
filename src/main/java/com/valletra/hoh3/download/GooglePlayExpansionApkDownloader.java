/*
 * Connects the expansion file download to the Google Play downloader library and turns its
 * callbacks into the base class's state and progress reports. initialize creates a client stub
 * tied to ExpansionDownloadService, and onStart and onStop connect and disconnect that stub. Once
 * the library calls onServiceConnected, a proxy to the remote service is kept, and the pause,
 * resume and cellular calls go through it. startIfRequired asks the library whether a download
 * must run, handing it a PendingIntent that reopens the download activity from a notification.
 */
package com.valletra.hoh3.download;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class GooglePlayExpansionApkDownloader extends BaseExpansionApkDownloader implements IDownloaderClient {
    private static final String TAG = "GooglePlayExpansionApkDownloader";

    /**
     * Google Play initialization stuff
     */
    private final Context context;
    private final Activity downloadActivity;

    /**
     * Stays null until onServiceConnected runs; until then pauseDownload and resumeDownload do
     * nothing.
     */
    private IDownloaderService mRemoteService;

    /**
     * Set by initialize; onStart and onStop skip their work while it is still null.
     */
    private IStub mDownloaderClientStub;

    public GooglePlayExpansionApkDownloader(ExpansionApkDownloader.DownloadObserver observer, Context context, Activity downloadActivity) {
        super(observer);
        this.context = context;
        this.downloadActivity = downloadActivity;
    }

    @Override
    public void initialize() {
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ExpansionDownloadService.class);
    }

    @Override
    public boolean startIfRequired() throws Exception {
        // Build an Intent to start this activity from the Notification
        Intent launchIntent = downloadActivity.getIntent();
        // Targets the activity's own class and copies the launch intent's action and categories,
        // so tapping the notification reopens this activity. CLEAR_TOP brings an existing instance
        // to the front instead of stacking another.
        Intent intentToLaunchThisActivityFromNotification = new Intent(downloadActivity, downloadActivity.getClass());
        intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

        if (launchIntent.getCategories() != null) {
            for (String category : launchIntent.getCategories()) {
                intentToLaunchThisActivityFromNotification.addCategory(category);
            }
        }

        // Build PendingIntent used to open this activity from
        // Notification
        PendingIntent pendingIntent = PendingIntent.getActivity(downloadActivity, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

        // Request to start the download
        try {
            // Any result other than NO_DOWNLOAD_REQUIRED makes this return true, so false means
            // the expansion files are already in place.
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pendingIntent, ExpansionDownloadService.class);
            return startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot find own package! MAYDAY!: " + e);
            // Wraps the NameNotFoundException in a plain Exception after logging it, so callers
            // only deal with the declared Exception type.
            throw new Exception("Cannot find own package! MAYDAY!", e);
        }
    }

    @Override
    public void onStart() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(context);
        }
    }

    @Override
    public void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(context);
        }
    }

    //region BaseExpansionApkDownloader Implementation
    @Override
    public void allowDownloadOverCellular() {
        // Dereferences mRemoteService directly, so this needs onServiceConnected to have run
        // first.
        mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
    }

    @Override
    public void pauseDownload() {
        if (mRemoteService != null) {
            mRemoteService.requestPauseDownload();
        }
    }

    @Override
    public void resumeDownload() {
        if (mRemoteService != null) {
            mRemoteService.requestContinueDownload();
        }
    }

    @Override
    public boolean isDownloadSpeedReportingSupported() {
        // Returns true here because onDownloadProgress passes the library's current speed through
        // to every report.
        return true;
    }
    //endregion

    //region IDownloaderClient Implementation
    @Override
    public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Giving the service the stub's messenger makes later state and progress callbacks arrive
        // at this object.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        reportStateChanged(newState);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Convert the progress object to a wrapper
        DownloadProgress downloadProgress = new DownloadProgress(progress.mOverallTotal, progress.mOverallProgress, progress.mTimeRemaining, progress.mCurrentSpeed);

        reportProgress(downloadProgress);
    }
    //endregion
}
