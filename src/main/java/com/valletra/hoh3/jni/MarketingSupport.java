/*
 * Exposes marketing features to native code through static jni_ methods that delegate to a single
 * lazily built instance. The constructor throws when sContext is null and reads the config
 * provider from AppConfig. setContext stores the context before it calls getInstance, so calling
 * setContext is enough to build the instance. Config flags decide which features are enabled, URL
 * templates get the package name put in place of "<packagename>", and library UI actions are
 * handed to bfgManager.postRunnable instead of being called directly.
 */
package com.valletra.hoh3.jni;

import android.content.Context;
import android.util.Log;

import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgRating;
import com.bigfishgames.bfglib.bfgSettings;
import com.bigfishgames.bfglib.bfgSplash;
import com.chartboost.sdk.Chartboost;
import com.valletra.hoh3.AppConfig;
import com.valletra.hoh3.config.ConfigProvider;

/**
 * Provides marketing related functionality to the game
 */
public class MarketingSupport {
    private static final String LOG_TAG = "MarketingSupport";

    //region Init & Singleton

    private static Context sContext = null;

    /**
     * Overwritten by every setContext call, so package name lookups use the most recent context.
     */
    private Context context = null;

    /**
     * Set once in the constructor and read by every flag and URL method; if it cannot be obtained,
     * construction fails.
     */
    private ConfigProvider config = null;

    /**
     * Set application context
     */
    public static void setContext(Context context) {
        sContext = context;
        getInstance().context = sContext;
    }

    /**
     * The JVM initializes this holder once, on first access. If the constructor throws, the holder
     * stays uninitialized and later getInstance calls fail as well.
     */
    private static class SingletonHolder {
        public static final MarketingSupport instance = new MarketingSupport();
    }

    public static MarketingSupport getInstance() {
        return SingletonHolder.instance;
    }

    private MarketingSupport() {
        if (sContext == null) {
            throw new RuntimeException("Context not set");
        }

        context = sContext;

        try {
            config = AppConfig.getInstance().getConfigProvider();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Cannot get config: " + ex);
            // Rethrows as an unchecked exception so the failure can leave the private constructor
            // during class initialization.
            throw new RuntimeException("Cannot get config", ex);
        }
    }

    //endregion

    //region Implementation

    /**
     * Returns a URL that should be opened when user clicks "More Games" button
     */
    public String getMoreGamesUrl() {
        String urlTemplate = config.getMoreGamesUrl();

        String moreGamesUrl;
        // A missing template gives null here, while getRateMyAppUrl and getGameUrl give an empty
        // string in that case.
        if (urlTemplate == null) {
            moreGamesUrl = null;
        } else {
            String packageName = context.getPackageName();
            Log.d(LOG_TAG, "More games url template: " + urlTemplate);
            // replace substitutes every occurrence. For example, template "store/<packagename>"
            // with package "x.y" gives "store/x.y".
            moreGamesUrl = urlTemplate.replace("<packagename>", packageName);
        }
        return moreGamesUrl;
    }

    public void showMoreGames() {
        // The library call runs later, inside the posted runnable, not on the caller's thread.
        bfgManager.postRunnable(new Runnable() {
            @Override
            public void run() {
                bfgManager.sharedInstance().showMoreGames();
            }
        });
    }

    public void showSubscribeNewsletter() {
        bfgManager.postRunnable(new Runnable() {
            @Override
            public void run() {
                bfgSplash.displayNewsletter(bfgManager.getParentViewController());
            }
        });
    }

    public String getRateMyAppUrl() {
        String packageName = context.getPackageName();

        String urlTemplate = config.getRateMyAppUrl();
        Log.d(LOG_TAG, "Rate my app url template: " + urlTemplate);
        // A null template yields "" rather than null, so native callers always get a string.
        return (urlTemplate == null) ? "" : urlTemplate.replace("<packagename>", packageName);
    }

    public String getGameUrl() {
        String packageName = context.getPackageName();

        String urlTemplate = config.getGameUrl();
        Log.d(LOG_TAG, "Game url template: " + urlTemplate);
        return (urlTemplate == null) ? "" : urlTemplate.replace("<packagename>", packageName);
    }

    public void cacheChartboostAds(String locationName) {
        // When the config disallows Chartboost, the call does nothing.
        if (config.isChartboostAllowed()) {
            // A null location uses the overload without a location name.
            if (locationName == null) {
                Chartboost.sharedChartboost().cacheInterstitial();
            } else {
                Chartboost.sharedChartboost().cacheInterstitial(locationName);
            }
        }
    }

    public void showChartboostAds(String locationName) {
        if (config.isChartboostAllowed()) {
            if (locationName == null) {
                Chartboost.sharedChartboost().showInterstitial();
            } else {
                Chartboost.sharedChartboost().showInterstitial(locationName);
            }
        }
    }

    //endregion

    //region JNI
    public static boolean jni_isTellAFriendEnabled() {
        return getInstance().config.isTellAFriendEnabled();
    }

    public static boolean jni_isFacebookLikeEnabled() {
        return getInstance().config.isFacebookLikeEnabled();
    }

    public static String jni_getGameUrl() {
        return getInstance().getGameUrl();
    }

    public static void jni_showMoreGames() {
        getInstance().showMoreGames();
    }

    public static boolean jni_isMoreGamesEnabled() {
        return getInstance().config.isMoreGamesEnabled();
    }

    public static void jni_showSubscribeNewsletter() {
        getInstance().showSubscribeNewsletter();
    }

    public static boolean jni_isSubscribeNewsletterEnabled() {
        // Enabled only if the config allows it and the library has not yet recorded the newsletter
        // as sent.
        return getInstance().config.isSubscribeNewsletterEnabled() &&
                !bfgSplash.getNewsletterSent();
    }

    public static String jni_getRateMyAppUrl() {
        return getInstance().getRateMyAppUrl();
    }

    public static void jni_showMainMenuRateApp() {
        Log.d(LOG_TAG, "::jni_showMainMenuRateApp");

        bfgManager.postRunnable(new Runnable() {
            public void run() {
                Log.d(LOG_TAG, "::jni_showMainMenuRateApp ::run");
                // Exceptions from the rating prompt are logged and dropped inside the runnable, so
                // they never reach the poster.
                try {
                    bfgRating.mainMenuRateApp();
                } catch (Exception ex) {
                    Log.d(LOG_TAG, "::jni_showMainMenuRateApp Exception: " + ex);
                }
            }
        });
    }

    public static void jni_userDidSignificantEvent() {
        Log.d(LOG_TAG, "::jni_userDidSignificantEvent");

        bfgManager.postRunnable(new Runnable() {
            public void run() {
                Log.d(LOG_TAG, "::jni_userDidSignificantEvent ::run");
                bfgRating.immediateTrigger(bfgManager.getParentViewController());
            }
        });
    }

    public static boolean jni_isRateMyAppEnabled() {
        // This check and jni_isRatingPromptEnabled read the same library setting, so once the
        // current version is rated, both report disabled whatever the config says.
        return getInstance().config.isRateMyAppEnabled()
                && !bfgSettings.getBoolean("kbfgRatingRatedCurrentVersion", false);
    }

    public static boolean jni_isRatingPromptEnabled() {
        return getInstance().config.isRatingPromptEnabled()
                && !bfgSettings.getBoolean("kbfgRatingRatedCurrentVersion", false);
    }

    public static void jni_cacheChartboostAds(String locationName) {
        getInstance().cacheChartboostAds(locationName);
    }

    public static void jni_showChartboostAds(String locationName) {
        getInstance().showChartboostAds(locationName);
    }

    public static void jni_startAds() {
        bfgManager.postRunnable(new Runnable() {
            public void run() {
                Log.d(LOG_TAG, "::jni_startAds ::run");
                bfgManager.startAds(1);
            }
        });
    }

    public static void jni_stopAds() {
        bfgManager.postRunnable(new Runnable() {
            public void run() {
                Log.d(LOG_TAG, "::jni_stopAds ::run");
                bfgManager.stopAds();
            }
        });
    }

    public static void jni_showSupport() {
        // Like the privacy and terms methods below, this only queues the library screen and
        // returns at once.
        bfgManager.postRunnable(new Runnable() {
            public void run() {
                bfgManager.sharedInstance().showSupport();
            }
        });
    }

    public static void jni_showPrivacyPolicy() {
        bfgManager.postRunnable(new Runnable() {
            public void run() {
                bfgManager.sharedInstance().showPrivacy();
            }
        });
    }

    public static void jni_showTermsOfUse() {
        bfgManager.postRunnable(new Runnable() {
            public void run() {
                bfgManager.sharedInstance().showTerms();
            }
        });
    }

    //endregion
}
