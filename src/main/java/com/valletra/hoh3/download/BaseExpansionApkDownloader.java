/*
 * Common base for expansion file downloaders that holds an optional observer and forwards state
 * codes and progress to it. Subclasses implement the download methods and call reportStateChanged
 * and reportProgress, which run the observer on the calling thread; with a null observer every
 * report is dropped. allowDownloadOverCellular does nothing unless overridden.
 */
package com.valletra.hoh3.download;

public abstract class BaseExpansionApkDownloader implements ExpansionApkDownloader {
	
	//==========================================================================
	//	Fields
	//==========================================================================
	
	private DownloadObserver downloadObserver;
	
	//==========================================================================
	//	Constructors
	//==========================================================================
	
	public BaseExpansionApkDownloader(DownloadObserver downloadObserver) {
		this.downloadObserver = downloadObserver;
	}

	//==========================================================================
	//	Public methods
	//==========================================================================
	
	@Override
	public abstract void initialize();

	@Override
	public abstract boolean startIfRequired() throws Exception;

	@Override
	public abstract void onStart();

	@Override
	public abstract void onStop();

	@Override
	public void allowDownloadOverCellular() {
		// No action
	}
	
	@Override
	public abstract void pauseDownload();
	
	@Override
	public abstract void resumeDownload();
	
	//==========================================================================
	//	Others
	//==========================================================================
	
	protected void reportStateChanged(int newState) {
		// The observer runs on whichever thread reports, which for the HTTP subclass is its
		// background download thread.
		if (downloadObserver != null) {
			downloadObserver.onDownloadStateChanged(newState);
		}
	}
	
	protected void reportProgress(DownloadProgress progress) {
		if (downloadObserver != null) {
			downloadObserver.onDownloadProgress(progress);
		}
	}
}
