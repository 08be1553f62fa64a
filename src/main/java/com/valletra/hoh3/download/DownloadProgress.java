/*
 * Immutable snapshot of a download: total, amount done, time remaining and speed. The two-argument
 * constructor sets time remaining and speed to zero, for downloaders that report only byte counts.
 */
package com.valletra.hoh3.download;

public class DownloadProgress {

	private long overallTotal;
	private long overallProgress;
	private long timeRemaining;
	private float currentSpeed;
	
	/**
	 * The shown HTTP downloader passes byte counts here.
	 */
	public DownloadProgress(long overallTotal, long overallProgress) {
		this.overallTotal = overallTotal;
		this.overallProgress = overallProgress;
		this.timeRemaining = 0;
		this.currentSpeed = 0.0f;
	}
	
	public DownloadProgress(long overallTotal, long overallProgress, long timeRemaining,
			float currentSpeed) {
		this.overallTotal = overallTotal;
		this.overallProgress = overallProgress;
		this.timeRemaining = timeRemaining;
		this.currentSpeed = currentSpeed;
	}

	public long getOverallTotal() {
		return overallTotal;
	}

	public long getOverallProgress() {
		return overallProgress;
	}

	public long getTimeRemaining() {
		return timeRemaining;
	}

	public float getCurrentSpeed() {
		return currentSpeed;
	}
}
