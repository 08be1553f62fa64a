/*
 * Uploads native crash dump files and then a fixed list of system libraries to an HTTP server as
 * multipart POSTs. start runs SendDumpsTask in the background, and that task's onPostExecute
 * starts SendLibsTask, so the library pass always follows the dump pass. Both passes send each
 * file through handleFile, which opens a stream and passes it to uploadFile. uploadFile adds the
 * API key, package name, version and device Build fields, and treats any status other than 200 as
 * a FileUploadException. A dump is deleted after it uploads, while each library's outcome is
 * stored in SharedPreferences under its path.
 */
package com.valletra.hoh3;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.AbstractContentBody;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;
import cz.msebera.android.httpclient.entity.mime.content.InputStreamBody;
import cz.msebera.android.httpclient.entity.mime.content.StringBody;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.zip.GZIPOutputStream;

public class DiagnosticsUploader
{
	private static final boolean DO_COMPRESSION = false;
	
	/** Dumps folder (path relative to the app's files directory) */
	private static final String DUMPS_DIR = "crash_dumps";
	
	/** Log tag */
	private static final String LOG_TAG = "DiagnosticsUploader";
	
	/** Dump upload URL template. Replace host address with app specific. */
	private static final String DUMP_UPLOAD_URL_TEMPLATE = "https://<host_addr>/ucd";
	
	/** Lib upload URL template. Replace host address with app specific. */
	private static final String LIB_UPLOAD_URL_TEMPLATE = "https://<host_addr>/ucl";
	
	/** Preferences file name */
	private static final String PREFS_FILE = "diag_upload_prefs";
	
	/** Lib upload status values for preferences */
	private static final int LIB_STATUS_NONE = 0;
	/**
	 * sendLibs skips a library for good once any value other than LIB_STATUS_NONE is stored for
	 * it. An upload that throws stores nothing, so that library is tried again on the next start.
	 */
	private static final int LIB_STATUS_SENT = 1;
	private static final int LIB_STATUS_NOTFOUND = 100;
	private static final int LIB_STATUS_NOACCESS = 101;
	
	private final String apiKey;
	private final String packageName;
	private final String versionName;
	private final String hostAddr;
	private final Context context;
	/**
	 * Holds one int per library path, read and written only by sendLibs.
	 */
	private SharedPreferences settings;
	
	public DiagnosticsUploader(Context context, String apiKey, String hostAddr)
	{
		this.context = context;
		this.apiKey = apiKey;
		this.packageName = context.getPackageName();
		// This must come after packageName is assigned, because createVersionName looks the
		// package up by that field.
		this.versionName = createVersionName();
		this.hostAddr = hostAddr;
		
		// Restore preferences
        this.settings = context.getSharedPreferences(PREFS_FILE, 0);
	}
	
	/**
	 * Builds "versionName-versionCode": for example, name "1.2" and code 7 give "1.2-7". If the
	 * package lookup throws NameNotFoundException, the result stays "unknown".
	 */
	private String createVersionName()
	{
		String tmpVersionName = "unknown";
		PackageManager pm = context.getPackageManager();
		try
		{
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			tmpVersionName = String.format("%s-%d", info.versionName, info.versionCode);
		}
		catch (PackageManager.NameNotFoundException e)
		{}
		return tmpVersionName;
	}
	
	/**
	 * Returns at once. All network and file work happens on AsyncTask worker threads.
	 */
	public void start()
	{
		Log.d(LOG_TAG, "::start begin");
		(new SendDumpsTask()).execute();
		Log.d(LOG_TAG, "::start end");
	}
	
	/**
	 * doInBackground catches and logs every exception, so onPostExecute still runs and the library
	 * pass starts even when the dump pass fails.
	 */
	class SendDumpsTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... args)
		{
			try
			{
				sendDumps();
			}
			catch (Exception ex)
			{
				Log.e(LOG_TAG, "SendDumpsTask::doInBackground exception: " + ex);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			Log.d(LOG_TAG, "SendDumps completed");
			(new SendLibsTask()).execute();
		}
	}
	
	/**
	 * Sends each regular file in filesDir/crash_dumps. One file's failure is logged and the loop
	 * goes on to the next file.
	 */
	private void sendDumps()
	{
		String dumpsDir = context.getFilesDir().getAbsolutePath() + File.separator + DUMPS_DIR;
		
		File[] dirFiles = (new File(dumpsDir)).listFiles();
		String uploadUrl = DUMP_UPLOAD_URL_TEMPLATE.replace("<host_addr>", hostAddr);
		
		for (File file : dirFiles)
		{
			String filePath = null;
			try
			{
				filePath = file.getAbsolutePath();
				// Subdirectories are skipped without a log entry.
				if (!file.isFile()) continue;
				if (!file.exists())
				{
					Log.e(LOG_TAG, "No dump file found, file path: " + filePath);
					continue;
				}
				else if (!file.canRead())
				{
					Log.e(LOG_TAG, "Dump file cannot be read, file path: " + filePath);
					continue;
				}
				
				handleFile(uploadUrl, file);
				// This is reached only when handleFile returns normally, so a dump whose upload
				// threw stays on disk and is sent again on the next start.
				file.delete();
			}
			catch (FileUploadException exc)
			{
				Log.e(LOG_TAG, "Exception during handling dump file (path: " +filePath + ") : " + exc);
			}
			catch (IOException e)
			{
				Log.e(LOG_TAG, "IO exception during handling dump file (path: " + filePath + ") : " + e);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Exception during handling dump file: " + e);
			}
		}
	}
	
	/**
	 * Runs after SendDumpsTask. Like that task, it logs any exception and does not rethrow it.
	 */
	class SendLibsTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... args)
		{
			try
			{
				sendLibs();
			}
			catch (Exception ex)
			{
				Log.e(LOG_TAG, "SendLibsTask::doInBackground exception: " + ex);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			Log.d(LOG_TAG, "SendLibs completed");
		}
	}
	
	/**
	 * Each path is tried only while its stored status is LIB_STATUS_NONE. A missing or unreadable
	 * file is marked so that it is never checked again.
	 */
	private void sendLibs()
	{
		String[] libArray = {
				"/system/lib/libdvm.so",
				"/system/lib/libc.so",
				"/system/lib/libandroid_runtime.so",
				"/system/lib/libandroid.so",
				"/system/lib/libz.so",
				"/system/bin/app_process"
		};
		
		SharedPreferences.Editor settingsEditor = settings.edit();
		String uploadUrl = LIB_UPLOAD_URL_TEMPLATE.replace("<host_addr>", hostAddr);
		String libPath = null;
		try
		{
			for (String currentLib : libArray)
			{
				libPath = currentLib;
				int libStatus = settings.getInt(libPath, LIB_STATUS_NONE);
				if (libStatus != LIB_STATUS_NONE) continue;
				
				try
				{
					File libFile = new File(libPath);
					if (!libFile.exists())
					{
						Log.e(LOG_TAG, "No " + libPath + " file found!");
						settingsEditor.putInt(libPath, LIB_STATUS_NOTFOUND);
					}
					else if (!libFile.canRead())
					{
						Log.e(LOG_TAG, libPath + " cannot be read!");
						settingsEditor.putInt(libPath, LIB_STATUS_NOACCESS);
					}
					else
					{
						handleFile(uploadUrl, libFile);
						settingsEditor.putInt(libPath, LIB_STATUS_SENT);
						// Committing right after each success keeps that status even if a later
						// library in the loop throws something the inner catches don't handle.
						settingsEditor.commit();
					}
				}
				catch (FileUploadException exc)
				{
					Log.e(LOG_TAG, "Exception during handling system lib (path: " +libPath + ") : " + exc);
				}
				catch (Exception e)
				{
					Log.e(LOG_TAG, "Exception during handling system lib (path: " + libPath + ") : " + e);
				}
			}
		}
		finally
		{
			// Saves any NOTFOUND or NOACCESS marks set in the loop, whether it ends normally or
			// not.
			settingsEditor.commit();
		}
	}
	
	/**
	 * Wraps the file in a buffered stream body named after the file, without reading it into
	 * memory. The finally block closes the stream whether uploadFile returns or throws, and the
	 * caller catches any exception.
	 */
	private void handleFile(String url, File file)
			throws IOException, FileUploadException
	{
		InputStream isToUpload = null;
		try
		{
			String fileName = file.getName();
			AbstractContentBody fileBody;
			boolean useStream = true;
			if (useStream)
			{
				isToUpload = new BufferedInputStream(new FileInputStream(file));
				fileBody = new InputStreamBody(isToUpload, ContentType.APPLICATION_OCTET_STREAM, fileName);
			}
			else
			{
				fileBody = new FileBody(file, ContentType.APPLICATION_OCTET_STREAM, fileName);
			}
			
			Log.d(LOG_TAG, "Starting HTTP POST, fileName: " + fileName);
			uploadFile(url, fileBody);
		}
		finally
		{
			closeQuietly(isToUpload);
		}
	}
	
	/**
	 * Reads all of libStream on the calling thread, gzips it into a pipe and returns the pipe's
	 * read end. Every byte is written before the read end is handed back, which is why the pipe
	 * buffer is sized from fileSize.
	 */
	private InputStream getCompressedStream(InputStream libStream, long fileSize)
			throws IOException
	{
		PipedInputStream pis = new PipedInputStream((int) fileSize);
		PipedOutputStream pos = null;
		GZIPOutputStream gos = null;
		try
		{
			pos = new PipedOutputStream();
			pos.connect(pis);
			gos = new GZIPOutputStream(pos);
			byte[] buffer = new byte[32768];
			int bytesRead = 0;
			// read returns -1 at end of stream. A zero-byte read writes nothing, and the loop
			// reads again.
			while (bytesRead != -1)
			{
				bytesRead = libStream.read(buffer, 0, buffer.length);
				if (bytesRead > 0)
				{
					gos.write(buffer, 0, bytesRead);
				}
			}
			gos.flush();
		}
		catch (IOException exc)
		{
			Log.e(LOG_TAG, "Unable to compress lib input stream: " + exc);
			// The read end is closed before the error is rethrown, so no half-filled pipe is left
			// open.
			DiagnosticsUploader.closeQuietly(pis);
			throw exc;
		}
		finally
		{
			// Closing the gzip stream also closes the underlying pipe
			if (gos != null)
			{
				DiagnosticsUploader.closeQuietly(gos);
				// Closing gos has already closed pos, and clearing pos here stops the next check
				// from closing it again.
				pos = null;
			}
			if (pos != null)
			{
				DiagnosticsUploader.closeQuietly(pos);
			}
		}
		return pis;
	}
	
	/**
	 * Sends one multipart POST with a new HTTP client each time and closes both the response and
	 * the client before returning. A status other than 200 becomes a FileUploadException.
	 */
	private void uploadFile(String url, AbstractContentBody fileBody)
			throws IOException, FileUploadException
	{
		CloseableHttpClient httpclient = HttpClients.createDefault();
		try
		{
			HttpPost httppost = new HttpPost(url);
			
			StringBody apiKey = new StringBody(this.apiKey, ContentType.TEXT_PLAIN);
			StringBody appId = new StringBody(packageName, ContentType.TEXT_PLAIN);
			StringBody appVersion = new StringBody(versionName, ContentType.TEXT_PLAIN);
			
			// The server sees the file as "upload-file", the app identity as apiKey, appId and
			// appVersion, and device details as "meta."-prefixed Build values.
			HttpEntity reqEntity = MultipartEntityBuilder.create()
					.addPart("upload-file", fileBody)
					.addPart("apiKey", apiKey)
					.addPart("appId", appId)
					.addPart("appVersion", appVersion)
					.addPart("meta.ID", new StringBody(Build.ID, ContentType.TEXT_PLAIN))
					.addPart("meta.MANUFACTURER", new StringBody(Build.MANUFACTURER, ContentType.TEXT_PLAIN))
					.addPart("meta.MODEL", new StringBody(Build.MODEL, ContentType.TEXT_PLAIN))
					.addPart("meta.PRODUCT", new StringBody(Build.PRODUCT, ContentType.TEXT_PLAIN))
					.addPart("meta.VERSION.CODENAME", new StringBody(Build.VERSION.CODENAME, ContentType.TEXT_PLAIN))
					.addPart("meta.VERSION.INCREMENTAL", new StringBody(Build.VERSION.INCREMENTAL, ContentType.TEXT_PLAIN))
					.addPart("meta.VERSION.RELEASE", new StringBody(Build.VERSION.RELEASE, ContentType.TEXT_PLAIN))
					.addPart("meta.VERSION.SDK_INT", new StringBody("" + Build.VERSION.SDK_INT, ContentType.TEXT_PLAIN))
					.build();
			
			httppost.setEntity(reqEntity);
			
			Log.d(LOG_TAG, "executing request " + httppost.getRequestLine());
            CloseableHttpResponse response = httpclient.execute(httppost);
            try
            {
            	int statusCode = response.getStatusLine().getStatusCode();
                Log.d(LOG_TAG, "----------------------------------------");
                Log.d(LOG_TAG, "Response status: " + response.getStatusLine());
                HttpEntity resEntity = response.getEntity();
                if (resEntity != null)
                {
                    Log.d(LOG_TAG, "Response content length: " + resEntity.getContentLength());
                    // EntityUtils.toString reads the response body to its end.
                    Log.d(LOG_TAG, "Response text: " + EntityUtils.toString(resEntity));
                }
                // Releases the response content even when the body was already read or is null,
                // before the status check can throw.
                DiagnosticsUploader.consumeQuietly(resEntity);
                
                // The throw comes after logging and consuming the body. Callers then skip deleting
                // a dump or marking a library as sent.
                if (statusCode != 200)
                {
                	throw new FileUploadException("Incorrect HTTP response status code: " + statusCode);
                }
            }
            finally
            {
            	// The response is closed here and the client in the outer finally, so the client
            	// closes last.
            	response.close();
            }
		}
		finally
		{
			httpclient.close();
		}
	}
	
	/**
	 * Does nothing for null. A failed close is only logged as a warning.
	 */
	private static void closeQuietly(InputStream stream)
	{
		if (stream != null)
		{
			try {stream.close();}
			catch (IOException ex) { Log.w(LOG_TAG, "Stream close exception: " + ex); };
		}
	}
	
	private static void closeQuietly(OutputStream stream)
	{
		if (stream != null)
		{
			try {stream.close();}
			catch (IOException ex) { Log.w(LOG_TAG, "Stream close exception: " + ex); };
		}
	}
	
	/**
	 * Closes the content stream only for streaming entities. A null entity returns at once, and
	 * close errors are only logged.
	 */
	private static void consumeQuietly(HttpEntity entity)
	{
		try
		{
			if (entity == null) return;
		    if (entity.isStreaming()) {
		        InputStream instream = entity.getContent();
		        if (instream != null) {
		            instream.close();
		        }
		    }
		}
		catch (IOException ex)
		{
			Log.w(LOG_TAG, "Response entity close exception: " + ex);
		}
	}
	
	/**
	 * Thrown by uploadFile when the server replies with a status other than 200.
	 */
	public class FileUploadException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public FileUploadException() {
		}

		public FileUploadException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public FileUploadException(String detailMessage) {
			super(detailMessage);
		}

		public FileUploadException(Throwable throwable) {
			super(throwable);
		}
	}
}
