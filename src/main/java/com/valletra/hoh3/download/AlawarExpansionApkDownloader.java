/*
 * Downloads one file over HTTP into a temp file named "tmp_alawar." plus the target name in
 * targetDir, then renames it to the target name. startIfRequired creates the connection on the
 * caller's thread and runs the transfer on a background thread; a non-empty temp file from an
 * earlier run is resumed with a Range request, treated as finished, or overwritten, depending on
 * how its size compares with the server's length. States and progress reach the observer through
 * the base class from the download thread. Pausing is a volatile flag polled by the copy loop,
 * which keeps the stream open while paused.
 */
package com.valletra.hoh3.download;

import android.util.Log;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AlawarExpansionApkDownloader extends BaseExpansionApkDownloader {
	
	// Tag for logging
	private static final String TAG = "AlawarExpansionApkDownloader";
	
	// Fields from constructor
	private final String downloadUrl;
	private final String targetDir;
	private final String targetFileName;
	
	// Variables
	private volatile boolean paused = false;
	/**
	 * connection and tempFile are set in startIfRequired and then read by the download thread,
	 * which may replace connection with a fresh one.
	 */
	private HttpURLConnection connection;
	/**
	 * While this thread is alive startIfRequired starts nothing, so one instance runs at most one
	 * download through it.
	 */
	private Thread downloadThread;
	private File tempFile;
	
	public AlawarExpansionApkDownloader(DownloadObserver downloadObserver, String downloadUrl,
			String targetDir, String targetFileName) {
		super(downloadObserver);
		this.downloadUrl = downloadUrl;
		this.targetDir = targetDir;
		this.targetFileName = targetFileName;
	}
	
	@Override
	public void initialize() {
		Log.d(TAG, "::initialize");
		paused = false;
	}

	@Override
	public synchronized boolean startIfRequired() throws Exception {
		// We will return true if download will be started, otherwise - false
		boolean downloadStarted = false;
		paused = false;
		// Returns true only when a new thread is started; a call while one is alive just clears
		// the pause flag and returns false.
		if (downloadThread == null || !downloadThread.isAlive()) {
			// Report, that we are initializing
			reportStateChanged(IDownloaderClient.STATE_IDLE);
			reportStateChanged(IDownloaderClient.STATE_CONNECTING);
			// Create 'temp' file
			String tempFileName = "tmp_alawar." + targetFileName;
			tempFile = new File(targetDir, tempFileName);
			Log.d(TAG, String.format("::startIfRequired Target temp file path: %s", tempFile.getAbsolutePath()));
			try {
				// A failure here is reported as STATE_FAILED and thrown to the caller; no thread
				// starts.
				connection = openConnection(downloadUrl);
			} catch (Exception ex) {
				Log.d(TAG, "::startIfRequired failed to check download url: " + ex);
				reportStateChanged(IDownloaderClient.STATE_FAILED);
				throw ex;
			}
			downloadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Set 'background' priority
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					try {
						long bytesToStartWith = 0;
						if (tempFile.exists()) {
							// We have previously downloaded content, lets check it
							Log.d(TAG, "::startIfRequired Found previously downloaded content");
							bytesToStartWith = tempFile.length();
							if (bytesToStartWith > 0) {
								// getContentLength makes the connection send its request, used
								// here only as a size check. Example for a 1000-byte file: 1000
								// bytes on disk skips to the rename, 400 bytes resumes with Range
								// bytes=400-, 1200 bytes starts over from 0. If the server gives
								// no length, getContentLength is -1, so any held bytes count as
								// too large and the download restarts.
								int contentLength = connection.getContentLength();
								connection.disconnect(); // we have 'check query', so we need close connection
								if (bytesToStartWith == contentLength) {
									// File is downloaded completely. Lets finish!
									Log.d(TAG, "::startIfRequired File downloaded completely, lets finish");
									reportProgress(new DownloadProgress(contentLength, bytesToStartWith));
									processDownloadedFile();
									return;
								} else {
									// We got to download. So reopen connection ;)
									connection = openConnection(downloadUrl);
									if (bytesToStartWith < contentLength) {
										// File was downloaded partially. We can continue download
										Log.d(TAG, String.format("::startIfRequired Continuing download with %d bytes already downloaded", bytesToStartWith));
										connection.setRequestProperty("Range", "bytes=" + bytesToStartWith + "-");
									} else {
										// Existing content is larger than expected. Let's overwrite it
										Log.d(TAG, "::startIfRequired Overwriting previously downloaded content");
										bytesToStartWith = 0;
									}
								}
							}
						}
						
						// Lets start download...
						reportStateChanged(IDownloaderClient.STATE_DOWNLOADING);
						InputStream inputStream = connection.getInputStream();
						if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
							// The server ignored the Range header and sends the whole file
							bytesToStartWith = 0;
						}
						// With a 206 reply the length is what remains, so 400 held plus 600 sent
						// gives 1000; with no length known the total comes out one below the held
						// count and the size check below is skipped.
						long contentLength = bytesToStartWith + connection.getContentLength();
						Log.d(TAG, String.format("::startIfRequired Starting download, content length: %d, already downloaded: %d",
								contentLength, bytesToStartWith));
						copyInputStream(new BufferedInputStream(inputStream), bytesToStartWith, contentLength);
						// A short file throws so the catch reports STATE_FAILED; the temp file
						// stays and a later start resumes from its size.
						if (connection.getContentLength() >= 0 && tempFile.length() != contentLength) {
							throw new IOException("Download incomplete: " + tempFile.length() + " of " + contentLength + " bytes");
						}
						Log.d(TAG, "::startIfRequired Content downloaded");
						processDownloadedFile();
					} catch (Exception ex) {
						Log.d(TAG, "::startIfRequired download failure: " + ex);
						reportStateChanged(IDownloaderClient.STATE_FAILED);
					} finally {
						// Also runs after the early return for an already complete file, so every
						// path releases the connection.
						connection.disconnect();
					}
				}
			});
			downloadThread.setName("AlawarExpApkDownloader");
			downloadThread.start();
			downloadStarted = true;
		}
		return downloadStarted;
	}
	
	@Override
	public void onStart() {
		// No action
	}
	
	@Override
	public void onStop() {
		// No action
	}
	
	@Override
	public boolean isDownloadSpeedReportingSupported() {
		return false;
	}
	
	@Override
	public void pauseDownload() {
		// The thread sees the flag only after its current read returns, then waits in
		// copyInputStream.
		paused = true;
	}
	
	@Override
	public void resumeDownload() {
		// Clearing the flag alone wakes a paused thread, and startIfRequired then returns false;
		// if the thread has ended, for example after a failure, it starts a new one that resumes
		// from the temp file.
		paused = false;
		// Start downloading... 
		try {
			startIfRequired();
		} catch (Exception ex) {
			Log.e(TAG, "::resumeDownload startIfRequired failed: " + ex);
		}
	}
	
	//==========================================================================
	//	Internal
	//==========================================================================
	
	private static HttpURLConnection openConnection(String link) throws IOException {
		// Open HTTP connection
		URL url = new URL(link);
		// Only creates the connection object; no request goes out until a header, the response
		// code or the input stream is asked for.
		HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
		httpConnection.setDoInput(true);
		return httpConnection;
	}
	
	private void copyInputStream(InputStream in, long downloadedLength, long contentLength) throws Exception {
		// Zero bytes held means truncate and write from the start; otherwise bytes are appended
		// after the held part.
		boolean overwriteExisting = (downloadedLength == 0);
		FileOutputStream outputStream = createOutputStream(overwriteExisting);
		try {
			byte[] b = new byte[128 * 1024];
			int len;
			while ((len = in.read(b)) >= 0) {
				outputStream.write(b, 0, len);
				downloadedLength += len;
				// Progress goes out after each chunk of at most 128 KiB, on the download thread.
				reportProgress(new DownloadProgress(contentLength, downloadedLength));
				if (paused) {
					reportStateChanged(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
					// Polls every 225 ms with the stream still open; an interrupt is printed and
					// the wait goes on.
					while (paused) {
						try {
							Thread.sleep(225);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					reportStateChanged(IDownloaderClient.STATE_DOWNLOADING);
				}
			}
		} finally {
			outputStream.close();
		}
	}
	
	private FileOutputStream createOutputStream(boolean overwriteExisting) throws Exception {
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(tempFile, !overwriteExisting);
		} catch (FileNotFoundException ex) {
			Log.d(TAG, "::createOutputStream trying to create file's parent folders");
			File parentFolder = new File(tempFile.getParentFile().getAbsolutePath());
			try {
				// mkdirs returning false, which includes folders that already exist, leaves the
				// stream null and leads to the exception below carrying the first
				// FileNotFoundException.
				if (parentFolder.mkdirs()) {
					Log.d(TAG, "::createOutputStream parent folders created");
					outputStream = new FileOutputStream(tempFile, !overwriteExisting);
				}
			} catch (Exception exc) {
				throw new Exception("Failed to create file parent folders or output stream", exc);
			}
			if (outputStream == null) {
				throw new Exception("Couldn't create output stream", ex);
			}
		}
		return outputStream;
	}
	
	private void processDownloadedFile() {
		Log.d(TAG, "::processDownloadedFile Begin");
		boolean tmpFileRenamed = false;
		
		// Rename 'temp' file to target file
		File targetFile = new File(targetDir, targetFileName);
		Log.d(TAG, "::processDownloadedFile Renaming 'temp' file to 'target' file");
		Log.d(TAG, String.format("::processDownloadedFile Temp file path: %s", tempFile.getAbsolutePath()));
		Log.d(TAG, String.format("::processDownloadedFile Target file path: %s", targetFile.getAbsolutePath()));
		
		// Up to three tries with no delay between them: an old target that can't be deleted skips
		// to the next try, and a failed rename retries as well.
		for (int i = 0; i < 3; i++) {
			Log.d(TAG, "::processDownloadedFile Try #: " + i);
			if (targetFile.exists()) {
				Log.d(TAG, "::processDownloadedFile Old target file exists, trying delete it");
				if (!targetFile.delete()) {
					// Failed to delete old target file, we will try one more time
					Log.w(TAG, "::processDownloadedFile Failed to delete old target file, next try");
					continue;
				} else {
					// Successfully deleted old target file
					Log.d(TAG, "::processDownloadedFile Old target file deleted");
				}
			}
			Log.d(TAG, "::processDownloadedFile Renaming temp file to target file name");
			if (tempFile.renameTo(targetFile)) {
				Log.d(TAG, "::processDownloadedFile Temp file renamed successfully");
				tmpFileRenamed = true;
				break;
			} else {
				Log.w(TAG, "::processDownloadedFile Failed to rename temp file to target file name, next try");
			}
		}
		// STATE_COMPLETED marks success and STATE_FAILED marks failure, the same failure code used
		// for network errors.
		if (tmpFileRenamed) {
			Log.d(TAG, "Expansion APK file download completed!");
			reportStateChanged(IDownloaderClient.STATE_COMPLETED);
		} else {
			Log.e(TAG, "::processDownloadedFile failed");
			reportStateChanged(IDownloaderClient.STATE_FAILED);
		}
	}
}
