package com.valletra.hoh3.download;

/**
 * Common contract for expansion file downloaders. startIfRequired returns true only when a new
 * download run was started.
 */
public interface ExpansionApkDownloader {
	
	public interface DownloadObserver {
		// Report state change (i.e. from initial before downloading to completing download)
		void onDownloadStateChanged(int newState);

		// Report current download progress
		void onDownloadProgress(DownloadProgress progress);
	}

	void initialize();

	boolean startIfRequired() throws Exception;

	void onStart();

	void onStop();

	void allowDownloadOverCellular();
	
	public boolean isDownloadSpeedReportingSupported();
	
	public void pauseDownload();

	public void resumeDownload();
}
