/*
 * Static link between the engine and its hosting activity. init stores a listener, an optional
 * IAssetsManager and the context's AssetManager in static fields that the other methods read, so
 * init must run first. Dialog requests go to the listener, edit-text results are encoded as UTF-8
 * and sent to native through runOnGLThread, and getAssetInfo turns an asset into a raw file
 * descriptor, offset and length. The remaining methods report locale, device model and an
 * accelerometer flag.
 */
package com.valletra.hge;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Locale;

/**
 * This is the interactive interface for the application layer of the engine
 * encapsulates some methods to achieve.
 */
public class HgeHelper {

    // ===========================================================
    // Constants
    // ===========================================================

    private static final String TAG = "HgeHelper";

    // ===========================================================
    // Fields
    // ===========================================================

    // HGE's asset manager.
    private static IAssetsManager sHgeAssetsManager;

    /**
     * Taken from the Context in init and handed out unchanged by getAssetManager.
     */
    private static AssetManager sAssetManager;

    /**
     * Set by init; showDialog, showEditTextDialog and setEditTextDialogResult all call it, so they
     * need init to have run.
     */
    private static HgeHelperListener sHgeHelperListener;


    private static boolean sAccelerometerEnabled;

    // ===========================================================
    // Methods
    // ===========================================================

    public static void init(final Context pContext, final HgeHelperListener pHgeHelperListener) {
        // This form leaves the IAssetsManager null; getAssetInfo relies on it, so that needs the
        // three-argument form.
        HgeHelper.init(pContext, pHgeHelperListener, null);
    }

    public static void init(final Context pContext, final HgeHelperListener pHgeHelperListener, final IAssetsManager assetsManager) {
        HgeHelper.sHgeHelperListener = pHgeHelperListener;
        HgeHelper.sHgeAssetsManager = assetsManager;
        HgeHelper.sAssetManager = pContext.getAssets();
    }

    public static String getCurrentLanguage() {
        // The default locale's language code, e.g. "en".
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static AssetManager getAssetManager() {
        return sAssetManager;
    }

    public static void enableAccelerometer() {
        sAccelerometerEnabled = true;
    }

    public static void setAccelerometerInterval(float interval) {
    }

    public static void disableAccelerometer() {
        sAccelerometerEnabled = false;
    }

    private static void showDialog(final String pTitle, final String pMessage) {
        HgeHelper.sHgeHelperListener.showDialog(pTitle, pMessage);
    }

    private static void showEditTextDialog(final String pTitle, final String pMessage, final int pInputMode, final int pInputFlag, final int pReturnType, final int pMaxLength) {
        HgeHelper.sHgeHelperListener.showEditTextDialog(pTitle, pMessage, pInputMode, pInputFlag, pReturnType, pMaxLength);
    }

    private static native void nativeSetEditTextDialogResult(final byte[] pBytes);

    public static void setEditTextDialogResult(final String pResult) {
        try {
            // The bytes are produced on the calling thread and captured by the Runnable, so only
            // the byte array crosses to the GL thread; if the encoding is unsupported, the
            // exception is swallowed and no result is sent.
            final byte[] bytesUTF8 = pResult.getBytes("UTF8");

            HgeHelper.sHgeHelperListener.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    HgeHelper.nativeSetEditTextDialogResult(bytesUTF8);
                }
            });
        } catch (final UnsupportedEncodingException pUnsupportedEncodingException) {
            /* Nothing. */}
    }

    public static void terminateProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static String getAbsolutePathOnExternalStorage(final ApplicationInfo pApplicationInfo, final String pPath) {
        // For package a.b and path save.dat this gives <external storage
        // root>/Android/data/a.b/files/save.dat.
        return Environment.getExternalStorageDirectory() + "/Android/data/" + pApplicationInfo.packageName + "/files/" + pPath;
    }

    /**
     * Get offset and fd of the assets file that after openFd operation.
     *
     * @param assetFilePath
     *            File path relative to the assets.
     * @return long[3], followed by the file descriptor,offset,length.
     */
    private static long[] getAssetInfo(String assetFilePath) {
        // Slots default to 0, so a failure below returns {0, 0, 0} after logging.
        long[] result = new long[3];
        AssetFileDescriptor openFileDescriptor = HgeHelper.sHgeAssetsManager.getAssetFileDescriptor(assetFilePath);
        try {
            FileDescriptor fileDescriptor = openFileDescriptor.getFileDescriptor();
            // Reads FileDescriptor's private int field "descriptor" by reflection, since its
            // public API offers no getter for the raw number.
            Field field = fileDescriptor.getClass().getDeclaredField("descriptor");
            field.setAccessible(true);
            result[0] = (Integer) field.get(fileDescriptor);
            // The start offset and length locate the asset's bytes within the file the descriptor
            // refers to.
            result[1] = openFileDescriptor.getStartOffset();
            result[2] = openFileDescriptor.getLength();
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
        }

        return result;
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    public static interface HgeHelperListener {
        /**
         * Callbacks HgeHelper needs from its host; HgeActivity implements them by posting to its
         * handler or queuing on the GL surface.
         */
        public void showDialog(final String pTitle, final String pMessage);

        public void showEditTextDialog(final String pTitle, final String pMessage, final int pInputMode, final int pInputFlag,
                final int pReturnType, final int pMaxLength);

        public void runOnGLThread(final Runnable pRunnable);
    }
}
