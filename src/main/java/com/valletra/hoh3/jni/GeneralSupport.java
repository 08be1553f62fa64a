package com.valletra.hoh3.jni;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.WindowManager;

import com.bigfishgames.bfglib.bfgStrings;
import com.flurry.android.FlurryAgent;
import com.valletra.hge.HgeHelper;
import com.valletra.hoh3.util.Base64;
import com.valletra.hoh3.util.Encrypter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Provides general support to the game.
 */
public class GeneralSupport {
    private static final String LOG_TAG = "GeneralSupport";

    private static final String CONFIG_PREFS_FILE = "valletra_app_config";

    //region Init & Singleton

    private static Context sContext = null;
    private static Activity sActivity = null;

    private Context context = null;
    private SharedPreferences configPrefs;

    /**
     * Set application context
     */
    public static void setContext(Context context) {
        sContext = context;
        // setContext also creates the singleton and reassigns its context; a later call swaps the
        // context, but configPrefs stays bound to the first one.
        getInstance().context = sContext;
    }

    /**
     * Set application activity
     */
    public static void setActivity(Activity activity) {
        // sActivity has to be set before jni_setSleepLock runs, which dereferences it without a
        // check.
        sActivity = activity;
    }

    /**
     * Holder idiom: the instance is built lazily on the first getInstance call, so setContext must
     * run first or the constructor throws.
     */
    private static class SingletonHolder {
        public static final GeneralSupport instance = new GeneralSupport();
    }

    public static GeneralSupport getInstance() {
        return SingletonHolder.instance;
    }

    private GeneralSupport() {
        if (sContext == null) {
            throw new RuntimeException("Context not set");
        }

        context = sContext;

        // All jni_get/setConfigValue calls read and write this one private preferences file.
        configPrefs = context.getSharedPreferences(CONFIG_PREFS_FILE, Context.MODE_PRIVATE);
    }

    //endregion

    //region Implementation

    /**
     * Opens url in a browser
     */
    public void openUrl(String url) {
        Log.d(LOG_TAG, "openUrl requested: " + url);

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // This throws ActivityNotFoundException when no app handles the URI; the JNI wrapper
        // catches it.
        context.startActivity(intent);
    }

    /**
     * Sends email with given subject and body. The send action must be confirmed by the user
     */
    public void sendEmail(String subject, String messageBody) {
        Intent emailIntent = createEmailIntent();
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The body is treated as HTML, so tags in messageBody are rendered, not sent literally.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(messageBody));

        context.startActivity(Intent.createChooser(emailIntent, "Email:"));
    }

    /**
     * Adjusts the action intent based on the device manufacturer
     */
    private Intent createEmailIntent() {
        Intent emailIntent;
        // On Amazon devices ACTION_SEND with an rfc822 type is used; everywhere else,
        // ACTION_SENDTO with a mailto URI limits choices to email apps.
        if (Build.MANUFACTURER.toLowerCase().equals("amazon")) {
            emailIntent = new Intent(Intent.ACTION_SEND, Uri.fromParts("mailto", "", null));
            emailIntent.setType("message/rfc822");
        } else {
            emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        }
        return emailIntent;
    }

    /**
     * Returns a description of the current application version
     */
    public String getAppVersion() {
        PackageManager pm = context.getPackageManager();
        // Returned unchanged if this package's info cannot be read. A successful result looks like
        // "1.2 (15)".
        String appVersion = "n/a";
        try {
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);

            String version = pInfo.versionName;
            int code = pInfo.versionCode;

            appVersion = version + " (" + code + ")";
        } catch (PackageManager.NameNotFoundException e) {
            //do nothing
        }
        return appVersion;
    }

    //endregion

    //region JNI
    public static String jni_getAppVersion() {
        return getInstance().getAppVersion();
    }

    public static String jni_getCurrentLanguage() {
        return HgeHelper.getCurrentLanguage();
    }

    public static String jni_getLocalizedString(String key, String lang) {
        return bfgStrings.stringFromKey(key, lang);
    }

    public static String jni_generateGuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Opens the specified Url in an external application
     */
    public static void jni_openUrl(String url) {
        try {
            getInstance().openUrl(url);
        } catch (ActivityNotFoundException ex) {
            Log.e(LOG_TAG, "openUrl failed: " + ex.toString());
        }
    }

    /**
     * Sends email with given subject and body. The send action must be confirmed by the user
     */
    public static void jni_sendEmail(String subject, String messageBody) {
        try {
            getInstance().sendEmail(subject, messageBody);
        } catch (ActivityNotFoundException ex) {
            Log.e(LOG_TAG, "sendEmail failed: " + ex.toString());
        }
    }

    public static boolean jni_isDigitChar(char c) {
        return Character.isDigit(c);
    }

    public static boolean jni_isLetterChar(char c) {
        return Character.isLetter(c);
    }

    public static boolean jni_isPunctChar(char c) {
        // Any of the Unicode punctuation categories counts as punctuation
        int type = Character.getType(c);
        // Only the seven Unicode punctuation categories count; symbols such as math or currency
        // signs return false.
        return (type == Character.CONNECTOR_PUNCTUATION)
                || (type == Character.DASH_PUNCTUATION)
                || (type == Character.START_PUNCTUATION)
                || (type == Character.END_PUNCTUATION)
                || (type == Character.OTHER_PUNCTUATION)
                || (type == Character.INITIAL_QUOTE_PUNCTUATION)
                || (type == Character.FINAL_QUOTE_PUNCTUATION);
    }

    public static boolean jni_isWhitespaceChar(char c) {
        return Character.isWhitespace(c);
    }

    public static String jni_encryptAndEncodeBase64(String plainString) throws Exception {
        // Converts String -> byte[] -> (byte[] encrypted) -> String (Base64)

        Context ctx = getInstance().context;
        // The encryption key is derived from ANDROID_ID, so data encrypted on one device, or after
        // that ID resets, will not decrypt elsewhere.
        String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        byte[] bytes = plainString.getBytes("UTF-8");
        byte[] encryptedBytes = Encrypter.encrypt(bytes, deviceId);

        String encodedString = Base64.encode(encryptedBytes);
        return encodedString;
    }

    public static String jni_decodeBase64AndDecrypt(String base64String) throws Exception {
        // Converts String -> (byte[] Base64 decoded) -> (byte[] decrypted) -> String

        Context ctx = getInstance().context;
        String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Base64 decoding happens outside the try block, so malformed input still propagates as an
        // exception.
        byte[] encryptedBytes = Base64.decode(base64String);

        // Any decryption or charset failure yields an empty string instead of an exception, so
        // callers cannot tell failure from empty plaintext.
        String decodedString = "";
        try {
            byte[] bytes = Encrypter.decrypt(encryptedBytes, deviceId);
            decodedString = new String(bytes, "UTF-8");
        } catch (Exception ex) {
            // Decryption failures are swallowed and an empty string is returned
        }

        return decodedString;
    }

    /**
     * Logs Flurry Agent event
     */
    public static void jni_logEvent(String eventId) {
        FlurryAgent.logEvent(eventId, null);
    }

    public static void jni_setSleepLock(final boolean lock) {
        // Window flags are changed on the UI thread
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, String.format("::jni_setSleepLock ::run lock: %b", lock));
                if (lock) {
                    sActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    sActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    private static File getOrCreatePictureDirectory(String folderName) throws Exception {
        File root;

        // Try to use external storage specific for nook devices
        if (Build.PRODUCT.toLowerCase().equals("nookcolor")) {
            // Both Nook products use the same fixed root instead of the public Pictures directory.
            root = new File("/mnt/media");
        } else if (Build.PRODUCT.toLowerCase().equals("nooktablet")) {
            root = new File("/mnt/media");
        } else {
            root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }

        File folder = new File(root, folderName);
        // mkdirs returning false for a path that was absent is treated as fatal; an existing path
        // is not checked to be a directory.
        if (folder.exists() == false) {
            Log.d(LOG_TAG, "::getOrCreatePictureDirectory Trying to create dir: " + folder);
            if (folder.mkdirs() == false) {
                Log.e(LOG_TAG, "::getOrCreatePictureDirectory Failed to create dir");
                throw new Exception("Failed to create directory: " + folder);
            }
        }

        return folder;
    }

    /**
     * Returns a full file path that can be used as a destination for taking a picture with a native
     * camera application (NOT video). Creates any user folders along the path if necessary
     */
    public static String jni_generatePictureFilePath(String fileNamePrefix, String folderName)
            throws Exception {
        try {
            getOrCreatePictureDirectory(folderName);

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            String imageFileName = fileNamePrefix + "_" + timeStamp + "_";
            File storageDir = getOrCreatePictureDirectory(folderName);
            // createTempFile adds a unique random segment between the prefix and ".jpg", so two
            // calls within the same second still get distinct names.
            File image = File.createTempFile(imageFileName, ".jpg", storageDir);

            if (image.exists() == false) {
                throw new Exception("Failed to create temp image file: " + image);
            }

            String absolutePath = image.getAbsolutePath();
            // The file is deleted after its unique path is taken; only the path is returned, for
            // the camera app to write to.
            image.delete();

            Log.d(LOG_TAG, "::jni_generatePictureFilePath Result file path: " + absolutePath);
            return absolutePath;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "::jni_generatePictureFilePath Exception: " + ex);
            throw ex;
        }
    }

    /**
     * Updates system media library on the specified file path so the newly created image can be
     * seen by other apps (i.e. photo editor etc).
     */
    public static void jni_updateMediaLibrary(String absolutePath) throws Exception {
        try {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(absolutePath);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            // Broadcast so the media scanner indexes the new image and other apps can see it.
            getInstance().context.sendBroadcast(mediaScanIntent);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "::jni_updateMediaLibrary Exception: " + ex);
            throw ex;
        }
    }

    /**
     * Returns a configuration value stored under a specified key in app settings
     */
    public static int jni_getConfigValue(String name, int defValue) {
        Log.d(LOG_TAG, String.format("::jni_getConfigValue key: %s, default: %d", name, defValue));
        int value = getInstance().configPrefs.getInt(name, defValue);
        Log.d(LOG_TAG, String.format("::jni_getConfigValue key: %s, returned value: %d", name, value));
        return value;
    }

    /**
     * Returns a configuration value stored under a specified key in app settings
     */
    public static float jni_getConfigValue(String name, float defValue) {
        Log.d(LOG_TAG, String.format("::jni_getConfigValue key: %s, default: %.2f", name, defValue));
        float value = getInstance().configPrefs.getFloat(name, defValue);
        Log.d(LOG_TAG, String.format("::jni_getConfigValue key: %s, returned value: %.2f", name, value));
        return value;
    }

    /**
     * Returns a configuration value stored under a specified key in app settings
     */
    public static String jni_getConfigValue(String name, String defValue) {
        Log.d(LOG_TAG, String.format("::jni_getConfigValue key: %s, default: %s", name, defValue));
        String value = getInstance().configPrefs.getString(name, defValue);
        Log.d(LOG_TAG, String.format("::jni_getConfigValue key: %s, returned value: %s", name, value));
        return value;
    }

    /**
     * Stores a value in app settings under a specified key
     */
    public static void jni_setConfigValue(String name, int value) {
        Log.d(LOG_TAG, String.format("::jni_setConfigValue key: %s, value: %d", name, value));
        SharedPreferences.Editor configEditor = getInstance().configPrefs.edit();
        configEditor.putInt(name, value);
        // commit writes synchronously, so the value is on disk before this returns, at the cost of
        // blocking the calling thread.
        configEditor.commit();
    }

    /**
     * Stores a value in app settings under a specified key
     */
    public static void jni_setConfigValue(String name, float value) {
        Log.d(LOG_TAG, String.format("::jni_setConfigValue key: %s, value: %.2f", name, value));
        SharedPreferences.Editor configEditor = getInstance().configPrefs.edit();
        configEditor.putFloat(name, value);
        configEditor.commit();
    }

    /**
     * Stores a value in app settings under a specified key
     */
    public static void jni_setConfigValue(String name, String value) {
        Log.d(LOG_TAG, String.format("::jni_setConfigValue key: %s, value: %s", name, value));
        SharedPreferences.Editor configEditor = getInstance().configPrefs.edit();
        configEditor.putString(name, value);
        configEditor.commit();
    }

    //endregion
}
