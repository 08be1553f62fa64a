/*
 * Tests MarketingSupport's jni_ calls by replacing the ConfigProvider held in the private config
 * field of MarketingSupport.getInstance(). setUp saves the provider that was in place after
 * MainCocosActivity is set up. tearDown puts it back and clears bfgSettings' static sValues map,
 * so a rating flag set in one test does not leak into another. Calls handed to the library classes
 * are checked through their log tags, read after the main looper has run.
 */
package com.valletra.hoh3.jni;

import static com.valletra.hoh3.jni.MarketingSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.os.Looper;

import com.bigfishgames.bfglib.bfgSettings;
import com.valletra.hoh3.MainCocosActivity;
import com.valletra.hoh3.config.ConfigProvider;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MarketingSupportTest {
    private Object shipped;

    @Before
    public void setUp() {
        Robolectric.buildActivity(MainCocosActivity.class).setup();
        // Saved here so tearDown can restore it after config() has overwritten the field.
        shipped = getField(getInstance(), "config");
    }

    @After
    public void tearDown() {
        setField(getInstance(), "config", shipped);
        ((java.util.Map<?, ?>) getStaticField(bfgSettings.class, "sValues")).clear();
    }

    private static void config(String json) throws Exception {
        setField(getInstance(), "config", new ConfigProvider(new JSONObject(json)));
    }

    private static String logs(String tag) {
        // The main looper is idled first, so that log lines written by posted work are included.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag(tag).toString();
    }

    @Test
    public void flagsUrlsAndScreens() throws Exception {
        // Each template holds <packagename> placeholders, and gameUrl holds two of them.
        config("{includeMarketing:[more_games,subscribe_newsletter,rate_my_app],moreGamesUrl:'m/<packagename>',"
                + "rateMyAppUrl:'r?id=<packagename>',gameUrl:'g/<packagename>/<packagename>'}");
        assertTrue(jni_isMoreGamesEnabled() && jni_isRateMyAppEnabled() && jni_isSubscribeNewsletterEnabled());
        assertFalse(jni_isTellAFriendEnabled() || jni_isFacebookLikeEnabled() || jni_isRatingPromptEnabled());
        jni_showSubscribeNewsletter();
        // Once the newsletter has been shown, the flag reads false even though the config lists
        // subscribe_newsletter.
        assertFalse(jni_isSubscribeNewsletterEnabled());
        // Every placeholder, including both in gameUrl, is replaced with the app's package name.
        assertEquals("g/P/P r?id=P m/P".replace("P", "com.valletra.hoh3"),
                jni_getGameUrl() + " " + jni_getRateMyAppUrl() + " " + getInstance().getMoreGamesUrl());
        jni_showMoreGames();
        jni_startAds();
        jni_stopAds();
        jni_showSupport();
        jni_showPrivacyPolicy();
        jni_showTermsOfUse();
        jni_showMainMenuRateApp();
        jni_userDidSignificantEvent();
        String bfg = logs("bfgManager") + logs("bfgRating");
        // Each name must appear somewhere in the combined bfgManager and bfgRating logs.
        for (String s : "showMoreGames startAds stopAds showSupport showPrivacy showTerms mainMenuRateApp immediateTrigger".split(" ")) {
            assertTrue(s, bfg.contains(s));
        }
    }

    @Test
    public void withoutTemplatesRatingOrChartboost() throws Exception {
        config("{}");
        // Without templates, the game and rate URLs are empty strings, but the more-games URL is
        // null.
        assertEquals("", jni_getGameUrl() + jni_getRateMyAppUrl());
        assertNull(getInstance().getMoreGamesUrl());
        assertTrue(jni_isRateMyAppEnabled() && jni_isRatingPromptEnabled());
        // With kbfgRatingRatedCurrentVersion set to true, both rating switches turn off even
        // though the empty config enabled them.
        callStaticMethod(bfgSettings.class, "setBoolean", ClassParameter.from(String.class, "kbfgRatingRatedCurrentVersion"),
                ClassParameter.from(boolean.class, true));
        assertFalse(jni_isRateMyAppEnabled() || jni_isRatingPromptEnabled());
        // Without chartboostAllowed, these calls write nothing under the Chartboost tag, even with
        // a location given.
        jni_cacheChartboostAds("L");
        jni_showChartboostAds(null);
        assertEquals("[]", logs("Chartboost"));
        config("{chartboostAllowed:true}");
        jni_cacheChartboostAds("L");
        jni_showChartboostAds("L");
        jni_cacheChartboostAds(null);
        jni_showChartboostAds(null);
        String cb = logs("Chartboost");
        // Three parts from split means "ads not available" occurs twice. The log must also name
        // the location L and, for a null location, Default.
        assertTrue(cb, cb.split("ads not available").length == 3 && cb.contains(": L") && cb.contains(": Default"));
    }
}
