/*
 * Stand-in for the app store's expansion-file downloader library (file name, path and text
 * helpers). Written because that library is not served by any package registry here.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Builds expansion file names (main. or patch., then version code, package name and .obb) and
 * their paths under external storage's Android/obb/package folder. It also formats download speed,
 * time left and progress, and maps each downloader state to a string resource.
 */
public class Helpers {

    private Helpers() {
    }

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** The app's expansion folder: external storage/Android/obb/package. */
    private static File getSaveDir(Context c) {
        File obbRoot = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "obb");
        return new File(obbRoot, c.getPackageName());
    }

    public static String generateFileSavePath(Context c, String fileName) {
        return new File(getSaveDir(c), fileName).getPath();
    }

    public static String getFileResourcePath(Context c, String fileName) {
        return generateFileSavePath(c, fileName);
    }

    /**
     * Only tests that a regular file is at the path. The library's doesFileExist also takes an
     * expected size and can delete a file whose size does not match, so a partly written file
     * passes this check here.
     */
    public static boolean doesFileExist(Context c, String fileName) {
        return new File(generateFileSavePath(c, fileName)).isFile();
    }

    /** Bytes per millisecond as kilobytes per second, two decimals. */
    public static String getSpeedString(float bytesPerMillisecond) {
        return String.format("%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    /** "m:ss", or "h:mm" when the time is over an hour. */
    public static String getTimeRemaining(long durationInMilliseconds) {
        long totalSeconds = durationInMilliseconds / 1000;
        if (durationInMilliseconds > 60L * 60 * 1000) {
            return String.format("%d:%02d", totalSeconds / 3600, (totalSeconds / 60) % 60);
        }
        return String.format("%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        return String.format("%.2fMB / %.2fMB", toMegabytes(overallProgress), toMegabytes(overallTotal));
    }

    private static double toMegabytes(long bytes) {
        return bytes / (1024.0 * 1024.0);
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_IDLE:
                return R.string.state_idle;
            case IDownloaderClient.STATE_FETCHING_URL:
                return R.string.state_fetching_url;
            case IDownloaderClient.STATE_CONNECTING:
                return R.string.state_connecting;
            case IDownloaderClient.STATE_DOWNLOADING:
                return R.string.state_downloading;
            case IDownloaderClient.STATE_COMPLETED:
                return R.string.state_completed;
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
                return R.string.state_paused_network_unavailable;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                return R.string.state_paused_by_request;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                return R.string.state_paused_wifi_disabled_need_cellular_permission;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                return R.string.state_paused_need_cellular_permission;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
                return R.string.state_paused_wifi_disabled;
            case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
                return R.string.state_paused_need_wifi;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
                return R.string.state_paused_roaming;
            case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
                return R.string.state_paused_network_setup_failure;
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                return R.string.state_paused_sdcard_unavailable;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return R.string.state_failed_unlicensed;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                return R.string.state_failed_fetching_url;
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
                return R.string.state_failed_sdcard_full;
            case IDownloaderClient.STATE_FAILED_CANCELED:
                return R.string.state_failed_cancelled;
            case IDownloaderClient.STATE_FAILED:
                return R.string.state_failed;
            default:
                return R.string.state_unknown;
        }
    }
}
