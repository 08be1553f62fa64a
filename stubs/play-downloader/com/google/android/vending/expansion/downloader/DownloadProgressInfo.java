/*
 * Stand-in for the app store's expansion-file downloader library (download progress values).
 * Written because that library is not served by any package registry here.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining; // milliseconds
    public float mCurrentSpeed; // bytes per millisecond
}
