/*
 * Exercises GeneralSupport's static jni_ methods while the MainCocosActivity built in setUp is
 * running. Intents those methods start are read back from that activity's shadow, and broadcasts
 * are read from its application. One test covers version, strings, GUIDs, URLs, mail, character
 * classes, logging and picture paths. The other covers encryption tied to ANDROID_ID, the sleep
 * lock and typed config values.
 */
package com.valletra.hoh3.jni;

import static com.valletra.hoh3.jni.GeneralSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.provider.Settings.Secure.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.valletra.hoh3.MainCocosActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class GeneralSupportTest {
    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes a fresh activity through create, start and resume before each test.
        activity = Robolectric.buildActivity(MainCocosActivity.class).setup().get();
    }

    @Test
    public void servesTheEngine() throws Exception {
        // The expected text is the version "1.0 (1)", then the key returned unchanged for "de",
        // then language "en".
        assertEquals("1.0 (1) key en", jni_getAppVersion() + " " + jni_getLocalizedString("key", "de") + " " + jni_getCurrentLanguage());
        String guid = jni_generateGuid();
        // A GUID must be lowercase hex in 8-4-4-4-12 form, and two calls must give different
        // values.
        assertTrue(guid, guid.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}") && !guid.equals(jni_generateGuid()));
        jni_openUrl("http://e.com/a");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://e.com/a", view.getAction() + " " + view.getDataString());
        jni_sendEmail("Subj", "<b>Body</b>");
        // The mail goes out as a chooser wrapping a mailto intent. The body comes back with its
        // HTML tags removed once trimmed.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " mailto Subj Body", chooser.getAction() + " " + mail.getScheme() + " "
                + mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
        // 'é' counts as a letter and '«' as punctuation, while '+' is not punctuation.
        assertTrue(jni_isDigitChar('7') && jni_isLetterChar('\u00e9') && jni_isPunctChar('\u00ab') && jni_isWhitespaceChar('\t'));
        assertFalse(jni_isDigitChar('a') || jni_isLetterChar('1') || jni_isPunctChar('+') || jni_isWhitespaceChar('x'));
        jni_logEvent("ev");
        String path = jni_generatePictureFilePath("shot", "pics");
        // The path must look like Pictures/<folder>/<name>_, then eight digits, an underscore, six
        // digits and an underscore, then any text ending in .jpg.
        assertTrue(path, path.matches(".*/Pictures/pics/shot_\\d{8}_\\d{6}_.*\\.jpg"));
        jni_updateMediaLibrary(path);
        // The media scan is the application's first broadcast, and it carries the same path as its
        // data.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE + " " + path, scan.getAction() + " " + scan.getData().getPath());
    }

    @Test
    public void encryptionSleepLockAndConfigValues() throws Exception {
        String text = "Sav\u00e9 game 0123456789 0123456789";
        putString(activity.getContentResolver(), ANDROID_ID, "one");
        // The result depends on ANDROID_ID: the same id decodes the text back, and after the id
        // changes decoding yields "".
        String enc = jni_encryptAndEncodeBase64(text);
        // The Base64 output must fit on one line.
        assertFalse(enc.contains("\n"));
        assertEquals(text, jni_decodeBase64AndDecrypt(enc));
        putString(activity.getContentResolver(), ANDROID_ID, "two");
        assertEquals("", jni_decodeBase64AndDecrypt(enc));
        for (boolean lock : new boolean[] {true, false}) {
            jni_setSleepLock(lock);
            // The window flag is checked only after the main looper has run, since the change
            // shows up only then.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(lock, (activity.getWindow().getAttributes().flags & 128) != 0);
        }
        jni_setConfigValue("gs.i", 42);
        jni_setConfigValue("gs.f", 2.5f);
        jni_setConfigValue("gs.s", "abc");
        assertEquals("42 2.5 abc", jni_getConfigValue("gs.i", 0) + " " + jni_getConfigValue("gs.f", 0f) + " "
                + jni_getConfigValue("gs.s", "d"));
        // For a missing key, each typed getter returns the default it was given.
        assertEquals("7 1.5 d", jni_getConfigValue("gs.x", 7) + " " + jni_getConfigValue("gs.x", 1.5f) + " "
                + jni_getConfigValue("gs.x", "d"));
    }
}
