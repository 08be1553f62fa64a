/*
 * Checks how AppConfig picks its config. load() writes the given JSON texts into a zip under
 * assets/shipping_configurations and adds the zip as the only asset path of a new AssetManager. It
 * then points AppConfig at a context serving those assets, so each call sees exactly those files;
 * tearDown puts the application context back. flags() packs the six marketing switches into one
 * six-bit number, so a single assertion checks all of them.
 */
package com.valletra.hoh3.config;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;

import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.valletra.hoh3.AppConfig;

import java.io.*;
import java.util.zip.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ConfigLoadingTest {
    /**
     * The order matches the getter order in flags(): KEYS[0] maps to bit value 32 and KEYS[5] to
     * bit value 1.
     */
    private static final String[] KEYS = "more_games facebook_like tell_a_friend subscribe_newsletter rate_my_app rating_prompt".split(" ");

    @After
    public void tearDown() {
        AppConfig.setContext(getApplication());
    }

    private ConfigProvider load(String... files) throws Exception {
        // nanoTime in the name gives each load() call its own zip file.
        File zip = new File(getApplication().getCacheDir(), System.nanoTime() + ".zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // This entry lies outside the config folder, so the archive has an asset even when no file
        // is given, as in the "found: 0" case.
        out.putNextEntry(new ZipEntry("assets/x"));
        for (String f : files) {
            // File names come from each text's hashCode, so different texts normally get different
            // names.
            out.putNextEntry(new ZipEntry("assets/shipping_configurations/" + f.hashCode() + ".json"));
            out.write(f.getBytes("UTF-8"));
        }
        out.close();
        // The AssetManager is created and given its path through reflection (newInstance and
        // addAssetPath) rather than through a public API.
        final AssetManager am = AssetManager.class.newInstance();
        callInstanceMethod(am, "addAssetPath", ClassParameter.from(String.class, zip.getPath()));
        AppConfig.setContext(new ContextWrapper(getApplication()) {
            public AssetManager getAssets() {
                return am;
            }
        });
        return AppConfig.getInstance().getConfigProvider();
    }

    /**
     * Passes only if load() throws an Exception whose message contains the given text. fail()
     * throws an AssertionError, which this catch block does not take.
     */
    private void loadFails(String message, String... files) throws Exception {
        try {
            load(files);
            fail(message);
        } catch (Exception ex) {
            assertTrue(ex.toString(), ex.getMessage().contains(message));
        }
    }

    @Test
    public void takesOnlyTheOneEntryOfTheOneFile() throws Exception {
        // The JSON uses unquoted keys, which org.json's lenient parser accepts.
        ConfigProvider c = load("[{name:a,android_store:amazon,gameResourcesDownloadable:true}]");
        assertTrue(c.isGameResourcesDownloadable() && "amazon".equals(c.getAndroidStore()));
        // Each call checks one failure: two entries in one file give "No config chosen", no file
        // gives "found: 0", two files give "found: 2", and an entry without name mentions 'name'.
        loadFails("No config chosen", "[{name:a},{name:b}]");
        loadFails("found: 0");
        loadFails("found: 2", "[{name:a}]", "[{name:b}]");
        loadFails("'name'", "[{android_store:amazon}]");
    }

    private static int flags(String json) throws Exception {
        ConfigProvider c = new ConfigProvider(new JSONObject(json));
        int m = 0;
        for (boolean on : new boolean[] {c.isMoreGamesEnabled(), c.isFacebookLikeEnabled(), c.isTellAFriendEnabled(),
                c.isSubscribeNewsletterEnabled(), c.isRateMyAppEnabled(), c.isRatingPromptEnabled()}) {
            // Shifts the bits left and adds each switch; for example, only subscribe_newsletter on
            // gives binary 000100, which is 4.
            m = m * 2 + (on ? 1 : 0);
        }
        return m;
    }

    @Test
    public void marketingOptionsAndPurchaseIds() throws Exception {
        // A config without includeMarketing turns all six switches on (63), while an empty list
        // turns them all off.
        assertEquals(63, flags("{}"));
        assertEquals(0, flags("{includeMarketing:[]}"));
        for (int i = 0; i < 6; i++) {
            // Listing only KEYS[i] sets just its bit; for example, i = 2 (tell_a_friend) gives 32
            // >> 2 = 8.
            assertEquals(KEYS[i], 32 >> i, flags("{includeMarketing:[" + KEYS[i] + "]}"));
        }
        assertEquals(0, new ConfigProvider(new JSONObject()).getPurchaseIds().length);
        JSONObject ids = new JSONObject().put("purchaseIds", new JSONArray().put("p").put((Object) null));
        // A null element of purchaseIds comes back as an empty string, and a missing purchaseIds
        // gives an empty array.
        assertArrayEquals(new String[] {"p", ""}, new ConfigProvider(ids).getPurchaseIds());
    }
}
