/*
 * Downloads and checks the game's expansion files, then launches the game. onCreate reads the
 * configured source and builds the matching downloader. Unless a download is started, it goes
 * straight to the game. The downloader reports state and progress through the observer callbacks,
 * which post to the main-thread Handler so setState and setDownloadProgress can update the views.
 * A completed state starts a one-time background CRC check of the ZIP entries. Success opens the
 * game; failure leaves a Cancel button that closes the screen. The cancel flag is shared between
 * the UI thread and that background check.
 */
package com.valletra.hoh3;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.valletra.hoh3.config.ConfigProvider;
import com.valletra.hoh3.download.AlawarExpansionApkDownloader;
import com.valletra.hoh3.download.BaseExpansionApkDownloader;
import com.valletra.hoh3.download.DownloadProgress;
import com.valletra.hoh3.download.ExpansionApkDownloader;
import com.valletra.hoh3.download.GooglePlayExpansionApkDownloader;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

public class ExpansionDownloadActivity extends Activity implements ExpansionApkDownloader.DownloadObserver {
  private static final String LOG_TAG = "ExpansionDownloadActivity";
  private Handler handler;
  /**
   * True while the download is paused or failed; the pause button reads it to choose between
   * resume and pause, then flips it.
   */
  private boolean mStatePaused;
  /**
   * Last state applied by setState; each new state is compared with it, so the status text is
   * rewritten only on a change.
   */
  private int mState;

  private ProgressBar mProgressBar;
  private TextView mStatusText;
  private TextView mProgressFraction;
  private TextView mProgressPercent;
  private TextView mAverageSpeed;
  private TextView mTimeRemaining;
  private ExpansionApkDownloader downloader;

  private View mDashboard;
  private View mCellMessage;

  private Button mPauseButton;
  private Button mWiFiSettingsButton;

  /**
   * Weight of each new speed sample in the running average in validateApkFiles: with an average of
   * 100 and a sample of 200 bytes/ms, the new average is 0.005*200 + 0.995*100 = 100.5.
   */
  private static final float SMOOTHING_FACTOR = 0.005f;
  /**
   * Written on the UI thread by the cancel-verify button or onDestroy and read by the background
   * check after each chunk, hence volatile.
   */
  private volatile boolean mCancelValidation;

  private ConfigProvider config = null;

  /**
   * Guards startApkFilesValidation, so repeated completed-state notifications start the check only
   * once.
   */
  private AtomicBoolean mValidationStarted = new AtomicBoolean(false);

  /**
   * Initializes the downloader and inflates the download layout, then caches the views and wires
   * the buttons. The downloader must already exist, and setState and setDownloadProgress rely on
   * the view fields set here.
   */
  private void initializeDownloadUI() {
    downloader.initialize();
    setContentView(R.layout.expansion_download);

    mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
    mStatusText = (TextView) findViewById(R.id.statusText);
    mProgressFraction = (TextView) findViewById(R.id.progressAsFraction);
    mProgressPercent = (TextView) findViewById(R.id.progressAsPercentage);
    mAverageSpeed = (TextView) findViewById(R.id.progressAverageSpeed);
    mTimeRemaining = (TextView) findViewById(R.id.progressTimeRemaining);
    mDashboard = findViewById(R.id.downloaderDashboard);
    mCellMessage = findViewById(R.id.approveCellular);
    mPauseButton = (Button) findViewById(R.id.pauseButton);
    mWiFiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);

    mStatusText.setText("");

    // Without speed reporting, these views stay hidden, and setDownloadProgress skips filling
    // them.
    if (!downloader.isDownloadSpeedReportingSupported()) {
      mAverageSpeed.setVisibility(View.GONE);
      mTimeRemaining.setVisibility(View.GONE);
    }

    mPauseButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // After a failure, setButtonPausedState left mStatePaused true, so a click on the Retry
        // button calls resumeDownload.
        if (mStatePaused) {
          downloader.resumeDownload();
        } else {
          downloader.pauseDownload();
        }
        // The label flips at once, without waiting for the downloader's next state callback;
        // failed is passed as false, so a Retry label is replaced.
        setButtonPausedState(!mStatePaused, false);
      }
    });

    mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
      }
    });

    // Its message is shown only in the two states that need cellular permission; a click grants
    // permission, resumes, and hides the message without waiting for a callback.
    Button resumeOnCell = (Button) findViewById(R.id.resumeOverCellular);
    resumeOnCell.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        downloader.allowDownloadOverCellular();
        downloader.resumeDownload();
        mCellMessage.setVisibility(View.GONE);
      }
    });
  }

  /**
   * Always re-applies the UI for the current state, even when it is unchanged; only the status
   * text write is skipped for a repeated state.
   */
  private void setState(int newState) {
    String stateDescr = getString(Helpers.getDownloaderStringResourceIDFromState(newState));
    Log.d(LOG_TAG, String.format("::setState new state: %d, description: %s", newState, stateDescr));
    if (mState != newState) {
      mState = newState;
      mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
    }

    updateUiState();
  }

  /**
   * Maps mState to dashboard and cellular-message visibility, progress bar mode and pause button
   * label. For example, STATE_PAUSED_NEED_CELLULAR_PERMISSION hides the dashboard, shows the
   * cellular message and labels the button Resume. Unknown states fall to the default: paused,
   * indeterminate, dashboard shown.
   */
  private void updateUiState() {
    boolean indeterminate;
    boolean paused;
    boolean showDashboard = true;
    boolean showCellMessage = false;
    boolean isFailed;

    switch (mState) {
      case IDownloaderClient.STATE_IDLE:
        paused = false;
        indeterminate = true;
        isFailed = false;
        break;
      case IDownloaderClient.STATE_FETCHING_URL:
      case IDownloaderClient.STATE_CONNECTING:
        showDashboard = true;
        paused = false;
        indeterminate = true;
        isFailed = false;
        break;
      case IDownloaderClient.STATE_DOWNLOADING:
        paused = false;
        showDashboard = true;
        indeterminate = false;
        isFailed = false;
        break;
      // Completion hands over to validation and returns early, leaving the views for the
      // validation task's onPreExecute to set.
      case IDownloaderClient.STATE_COMPLETED:
        startApkFilesValidation();
        return;
      case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
        paused = true;
        indeterminate = false;
        isFailed = false;
        break;
      case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
      case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
        showDashboard = false;
        paused = true;
        indeterminate = false;
        showCellMessage = true;
        isFailed = false;
        break;
      case IDownloaderClient.STATE_PAUSED_ROAMING:
      case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
        paused = true;
        indeterminate = false;
        isFailed = false;
        break;
      // Failed states count as both paused and failed, so the button reads Retry and a click
      // resumes.
      case IDownloaderClient.STATE_FAILED_UNLICENSED:
      case IDownloaderClient.STATE_FAILED_FETCHING_URL:
      case IDownloaderClient.STATE_FAILED_CANCELED:
      case IDownloaderClient.STATE_FAILED:
        paused = true;
        showDashboard = true;
        indeterminate = true;
        isFailed = true;
        break;
      default:
        paused = true;
        indeterminate = true;
        showDashboard = true;
        isFailed = false;
        break;
    }

    int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
    if (mDashboard.getVisibility() != newDashboardVisibility) {
      mDashboard.setVisibility(newDashboardVisibility);
    }
    int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
    if (mCellMessage.getVisibility() != cellMessageVisibility) {
      mCellMessage.setVisibility(cellMessageVisibility);
    }

    mProgressBar.setIndeterminate(indeterminate);
    setButtonPausedState(paused, isFailed);
  }

  /**
   * Must run on the UI thread; onDownloadProgress posts it through handler.
   */
  private void setDownloadProgress(DownloadProgress progress) {
    if (downloader.isDownloadSpeedReportingSupported()) {
      mAverageSpeed.setText(getString(R.string.kilobytes_per_second,
              Helpers.getSpeedString(progress.getCurrentSpeed())));
      mTimeRemaining.setText(getString(R.string.time_remaining,
              Helpers.getTimeRemaining(progress.getTimeRemaining())));
    }
    // Byte counts are shifted right by 8 (divided by 256) before the int cast so they fit the
    // ProgressBar range: a 1,000,000-byte total becomes a max of 3906, and only totals of 2^39
    // bytes or more would overflow.
    mProgressBar.setMax((int) (progress.getOverallTotal() >> 8));
    mProgressBar.setProgress((int) (progress.getOverallProgress() >> 8));
    // Percent uses the unshifted long values with integer division: 250,000 of 1,000,000 bytes
    // gives 25%.
    mProgressPercent.setText(Long.toString(progress.getOverallProgress()
            * 100 /
            progress.getOverallTotal())
            + "%");
    mProgressFraction
            .setText(Helpers.getDownloadProgressString
                    (progress.getOverallProgress(),
                            progress.getOverallTotal()));
  }

  /**
   * failed only changes the label to Retry; mStatePaused still records paused, and that field
   * drives the click handler.
   */
  private void setButtonPausedState(boolean paused, boolean failed) {
    mStatePaused = paused;
    int stringResourceID = paused ? R.string.text_button_resume :
            R.string.text_button_pause;
    if (failed) {
      stringResourceID = R.string.text_button_retry;
    }
    mPauseButton.setText(stringResourceID);
  }

  void startApkFilesValidation() {
    Log.d(LOG_TAG, "::startApkFilesValidation");

    // Only the first call creates and runs the task; onCreate resets the flag to false.
    if (mValidationStarted.compareAndSet(false, true)) {
      AsyncTask<Object, DownloadProgress, Boolean> validationTask = createValidationTask();
      validationTask.execute(new Object());
    } else {
      Log.w(LOG_TAG, "::startApkFilesValidation APK files validation has already been started");
    }
  }

  /**
   * Builds the task that runs validateApkFiles off the UI thread; onPreExecute and onPostExecute
   * run on the UI thread and take over the pause button.
   */
  private AsyncTask<Object, DownloadProgress, Boolean> createValidationTask() {
    AsyncTask<Object, DownloadProgress, Boolean> task = new AsyncTask<Object, DownloadProgress, Boolean>() {

      @Override
      protected void onPreExecute() {
        Log.d(LOG_TAG, "::createValidationTask::onPreExecute");
        mDashboard.setVisibility(View.VISIBLE);
        mCellMessage.setVisibility(View.GONE);
        mStatusText.setText(R.string.text_verifying_download);
        // During verification the button only raises mCancelValidation, which the loop in
        // validateApkFiles checks after each chunk.
        mPauseButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
            mCancelValidation = true;
          }
        });
        mPauseButton.setText(R.string.text_button_cancel_verify);
        mProgressBar.setIndeterminate(true);
        if (downloader.isDownloadSpeedReportingSupported()) {
          mAverageSpeed.setText("");
          // No time estimate is shown during verification, so the remaining time shows a
          // placeholder.
          mTimeRemaining.setText(getString(R.string.time_remaining, "--:--"));
        }
        super.onPreExecute();
      }

      @Override
      protected Boolean doInBackground(Object... params) {
        Boolean valid;
        try {
          // Any exception from the check, not only the IOException handled inside it, is logged
          // and counted as a failed validation.
          valid = validateApkFiles();
        } catch (Exception ex) {
          Log.e(LOG_TAG, "::createValidationTask::doInBackground Exception caught: " + ex);
          valid = false;
        }
        return valid;
      }

      @Override
      protected void onProgressUpdate(DownloadProgress... values) {
        super.onProgressUpdate(values);
      }

      @Override
      protected void onPostExecute(Boolean successful) {

        Log.d(LOG_TAG, "::createValidationTask::onPostExecute result: " + successful);
        mDashboard.setVisibility(View.VISIBLE);
        mCellMessage.setVisibility(View.GONE);

        // when the validation is finished, allow the user to continue
        // or cancel
        if (successful) {
          mStatusText.setText(R.string.text_validation_complete);
          mPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
              // do nothing
            }
          });
          // startGameActivity finishes this activity, so the OK label set next shows only until
          // the screen closes.
          startGameActivity();
          mPauseButton.setText(android.R.string.ok);
        } else {
          mStatusText.setText(R.string.text_validation_failed);
          // On failure the button becomes Cancel and closes the screen, so the user is not sent to
          // the game.
          mPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
              finish();
            }
          });
          mPauseButton.setText(android.R.string.cancel);
        }
        Log.d(LOG_TAG, "::createValidationTask::onPostExecute Following message is displayed to the user: " + mStatusText.getText());
        super.onPostExecute(successful);
      }

    };
    return task;
  }

  /*
   * 	возвращает true, если все ок (или проверка отменена пользователем),
   * 	в противном случае false
   */
  private boolean validateApkFiles() {
    // Checks each expansion file listed by AppExpansionInfoProvider in turn: a missing file, an
    // unreadable archive or a CRC mismatch returns false at once, and the remaining files are not
    // checked.
    Log.d(LOG_TAG, "::validateApkFiles");
    XAPKFile[] expansionFiles = AppExpansionInfoProvider.getExpansionFilesInfo();
    for (XAPKFile xf : expansionFiles) {
      String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
      if (!Helpers.doesFileExist(this, fileName)) {
        Log.e(LOG_TAG, "::validateApkFiles Exp. APK file doesn't exist, return 'failure' (file name: " + fileName + ")");
        return false;
      }
      fileName = Helpers.getFileResourcePath(this, fileName);

      // Each entry is read in chunks of at most 262,144 bytes: a 600,000-byte entry takes reads of
      // 262,144, 262,144 and 75,712 bytes.
      int length = 256 * 1024;    // default buffer size: 256 KB
      byte[] buf = new byte[length];

      ZipResourceFile zrf;

      try {
        zrf = new ZipResourceFile(fileName);
        ZipEntryRO[] entries = zrf.getAllEntries();

        /**
         * First calculate the total compressed length
         */
        long totalCompressedLength = 0;
        // The sum of compressed sizes seeds the remaining-bytes count used for the time estimate.
        for (ZipEntryRO entry : entries) {
          totalCompressedLength += entry.mCompressedLength;
        }

        float averageVerifySpeed = 0;
        long totalBytesRemaining = totalCompressedLength;
        /**
         * Then calculate a CRC for every file in the Zip file, comparing it
         * to what is stored in the Zip directory. Note that for compressed
         * Zip files we must extract the contents to do this comparison.
         */
        for (ZipEntryRO entry : entries) {
          // Entries whose stored CRC is -1 are skipped without being read.
          if (-1 != entry.mCRC32) {
            long remainingLength = entry.mUncompressedLength;
            CRC32 crc = new CRC32();
            DataInputStream dis = null;
            try {
              // readFully throws an EOFException, which is an IOException, if the stream ends
              // before the expected uncompressed length, and the catch below turns that into a
              // failure.
              dis = new DataInputStream(zrf.getInputStream(entry.mFileName));

              long startTime = SystemClock.uptimeMillis();
              while (remainingLength > 0) {
                int seek = (int) (remainingLength > buf.length ? buf.length
                        : remainingLength);
                dis.readFully(buf, 0, seek);
                crc.update(buf, 0, seek);
                remainingLength -= seek;

                long currentTime = SystemClock.uptimeMillis();
                long timePassed = currentTime - startTime;
                // Speed is in bytes per millisecond and is sampled only when at least a
                // millisecond has passed, which avoids dividing by zero; the first sample becomes
                // the average directly.
                if (timePassed > 0) {
                  float currentSpeedSample = (float) seek / (float) timePassed;
                  if (0 != averageVerifySpeed) {
                    averageVerifySpeed =
                            SMOOTHING_FACTOR * currentSpeedSample
                                    + (1 - SMOOTHING_FACTOR)
                                    * averageVerifySpeed;
                  } else {
                    averageVerifySpeed = currentSpeedSample;
                  }
                  totalBytesRemaining -= seek;
                  long estimatedTimeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
                }
                // startTime moves to the end of each chunk, so each sample measures a single
                // chunk.
                startTime = currentTime;
                // Checked after every chunk, so cancellation or onDestroy stops reading within one
                // buffer's worth of data.
                if (mCancelValidation) {
                  Log.d(LOG_TAG, "::validateApkFiles Validation cancelled by user, return 'success'");
                  return true;
                }
              }
              // CRC32.getValue() returns a non-negative long, compared directly with the value
              // stored for the entry.
              if (crc.getValue() != entry.mCRC32) {
                Log.e(LOG_TAG, "::validateApkFiles CRC does not match for entry: "
                        + entry.mFileName);
                Log.e(LOG_TAG, "\tIn file: " + entry.getZipFileName() + ", return 'failure'");
                return false;
              }
            } finally {
              // The stream is closed on every exit path, including the early returns for
              // cancellation and a CRC mismatch.
              if (null != dis) {
                dis.close();
              }
            }
          }
        }
      } catch (IOException e) {
        Log.e(LOG_TAG, "::validateApkFiles failed with exception: " + e);
        return false;
      }
    }
    Log.d(LOG_TAG, "::validateApkFiles finished successfully");
    return true;
  }

  private void startGameActivity() {
    // Opens the game and finishes this activity, so Back does not return to the download screen.
    Intent mainActivityIntent = new Intent(this, MainCocosActivity.class);
    startActivity(mainActivityIntent);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(LOG_TAG, "::onCreate");

    // Setup order matters: context before config, config before createDownloader reads the source,
    // downloader before initializeDownloadUI initializes it, and handler before any callback posts
    // through it.
    AppConfig.setContext(this);
    try {
      config = AppConfig.getInstance().getConfigProvider();
    } catch (Exception ex) {
      Log.e(LOG_TAG, "::onCreate Cannot get config: " + ex);
      throw new RuntimeException("Cannot get config", ex);
    }

    try {
      // The package info is fetched only for the log line; a lookup failure is logged and startup
      // continues.
      PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      Log.d(LOG_TAG, String.format(":::onCreate App package name: %s, version code: %d", getPackageName(), packageInfo.versionCode));
    } catch (Exception ex) {
      Log.e(LOG_TAG, "::onCreate Cannot get version code: " + ex);
    }

    try {
        downloader = createDownloader();
    } catch (Exception ex) {
        Log.e(LOG_TAG, "::onCreate Cannot create expansion apk downloader: " + ex);
        throw new RuntimeException("Cannot create expansion apk downloader", ex);
    }

    // Created on the main thread in onCreate, so runnables posted to it run there and may touch
    // views.
    handler = new Handler();

    initializeDownloadUI();

    // Resets the guard so a newly created activity can validate again.
    mValidationStarted.set(false);

    if (!AppExpansionInfoProvider.isExpansionFilesDelivered(this)) {    // если ZIP-файлы не найдены, то повторяем попытку скачать
        try {
            // When a download is started, the UI is rebuilt and the activity stays; otherwise
            // execution falls through to the game. A failure to start shows the failed state,
            // whose button then reads Retry.
            if (downloader.startIfRequired()) {
              initializeDownloadUI();
              return;
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Cannot start download: " + ex);
            setState(IDownloaderClient.STATE_FAILED);
            return;
        }
    }

    // Reached when the files are delivered or startIfRequired returns false.
    startGameActivity();
  }

  private ExpansionApkDownloader createDownloader() throws Exception {
      // Picks the downloader from the configured source name; a null or unknown name throws, and
      // onCreate turns that into a RuntimeException. The literal comes first in each equals, so a
      // null name reaches the final else.
      String downloadSourceName = config.getGameResourcesDownloadSource();
      Log.d(LOG_TAG, "Game resources download source: " + downloadSourceName);
      BaseExpansionApkDownloader downloader;
      if ("google_play".equals(downloadSourceName)) {
          downloader = new GooglePlayExpansionApkDownloader(this, this, this);
      } else if ("alawar".equals(downloadSourceName)) {
          String downloadUrl = config.getAlawarResourcesDownloadUrl();
          if (downloadUrl == null) {
              throw new Exception("No alawar resources download url defined (config key 'alawarResourcesDownloadUrl')");
          }
          // A save path is generated for a placeholder file name only to take its parent directory
          // as the download target.
          String targetDir = new File(Helpers.generateFileSavePath(this, "123.tmp")).getParent();
          // Only the first entry from getExpansionFilesInfo names the target file for this source.
          XAPKFile expApkFile = AppExpansionInfoProvider.getExpansionFilesInfo()[0];
          String targetFileName = Helpers.getExpansionAPKFileName(this, expApkFile.mIsMain, expApkFile.mFileVersion);
          downloader = new AlawarExpansionApkDownloader(this, downloadUrl, targetDir, targetFileName);
      } else {
          throw new Exception("Unknown game resources download source defined (config key 'gameResourcesDownloadSource'): " + downloadSourceName);
      }
      return downloader;
  }

  @Override
  protected void onStart() {
    Log.d(LOG_TAG, "::onStart");
    // Lifecycle start and stop are forwarded to the downloader alongside the activity's own.
    downloader.onStart();
    super.onStart();
  }

  @Override
  protected void onStop() {
    Log.d(LOG_TAG, "::onStop");
    downloader.onStop();
    super.onStop();
  }

  @Override
  protected void onRestart() {
    Log.d(LOG_TAG, "::onRestart");
    super.onRestart();
  }

  @Override
  protected void onResume() {
    Log.d(LOG_TAG, "::onResume");
    super.onResume();
  }

  @Override
  protected void onPause() {
    Log.d(LOG_TAG, "::onPause");
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    Log.d(LOG_TAG, "::onDestroy");
    // Raises the cancel flag so a running validation stops at its next chunk instead of reading on
    // after the activity is gone.
    mCancelValidation = true;
    super.onDestroy();
  }

  @Override
  public void onDownloadStateChanged(final int newState) {
    String stateDescr = getString(Helpers.getDownloaderStringResourceIDFromState(newState));
    Log.d(LOG_TAG, String.format("::onDownloadStateChanged new state: %d, description: %s", newState, stateDescr));

    // Posting to handler runs setState on the thread that created it in onCreate, whatever thread
    // the downloader calls from.
    handler.post(new Runnable() {
      public void run() {
        setState(newState);
      }
    });
  }

  @Override
  public void onDownloadProgress(final DownloadProgress progress) {
    // Posted the same way as state changes; the final parameter carries the progress object into
    // the runnable.
    handler.post(new Runnable() {
      public void run() {
        setDownloadProgress(progress);
      }
    });
  }

}
