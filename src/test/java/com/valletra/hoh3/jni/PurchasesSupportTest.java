/*
 * Runs MainCocosActivity under configs injected through ShadowAppConfig.entry and checks which
 * purchase manager it creates and how PurchasesSupport's jni_ calls reach that manager.
 * ShadowPurchasesSupport replaces the native result callbacks, so each result is recorded with its
 * tag, id, outcome and thread name. start() builds a new activity for each config and keeps its
 * controller. tearDown destroys all of them, then resets the config, the recorded calls and the
 * paid state of bfgPurchase and Fortumo.
 */
package com.valletra.hoh3.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bigfishgames.bfglib.bfgPurchase;
import com.fortumo.android.Fortumo;
import com.valletra.hoh3.MainCocosActivity;
import com.valletra.hoh3.ShadowAppConfig;
import com.valletra.hoh3.purchases.AmazonPurchaseManager;
import com.valletra.hoh3.purchases.BfgLibPurchaseManager;
import com.valletra.hoh3.purchases.FortumoPurchaseManager;
import com.valletra.hoh3.purchases.GetJarWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPurchasesSupport.class)
public class PurchasesSupportTest {
    /**
     * Holds every controller a test builds, several in configPicksTheStore, so tearDown can
     * destroy each one.
     */
    private final List<ActivityController<MainCocosActivity>> built = new ArrayList<ActivityController<MainCocosActivity>>();

    @After
    public void tearDown() {
        for (ActivityController<MainCocosActivity> c : built) {
            c.pause().stop().destroy();
        }
        // Runs work posted during destruction before the shared state below is reset.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAppConfig.entry = null;
        ShadowPurchasesSupport.calls.clear();
        bfgPurchase.clearPaid();
        Fortumo.reset();
    }

    private Object start(String entry) {
        // Wraps the given fields in one entry with a name, since an entry without 'name' is
        // rejected (see ConfigLoadingTest).
        ShadowAppConfig.entry = "{\"name\":\"t\"," + entry + "}";
        ActivityController<MainCocosActivity> c = Robolectric.buildActivity(MainCocosActivity.class).setup();
        built.add(c);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the activity's private purchaseManager field so the caller can check its class.
        return ReflectionHelpers.getField(c.get(), "purchaseManager");
    }

    @Test
    public void engineCallsReachManagerAndResultsComeBackWithTags() throws Exception {
        // The service is stopped first, so the inUse check below shows that starting the activity
        // turned it on again.
        bfgPurchase.sharedInstance().stopUsingService();
        start("\"android_store\":\"bigfish\",\"purchaseIds\":[\"p1\",\"p2\"]");
        assertTrue((Boolean) ReflectionHelpers.getField(bfgPurchase.sharedInstance(), "inUse"));
        // Only p2 is paid, so the purchase of p1 reports false and the purchase of p2 reports
        // true.
        bfgPurchase.markPaid("p2");
        PurchasesSupport.jni_purchaseProduct(7, "p1");
        PurchasesSupport.jni_purchaseProduct(8, "p2");
        PurchasesSupport.jni_restorePurchases(9);
        // Results come back on another thread, so the test polls every 20 ms for up to 10 s until
        // three calls arrive; the assertion then reports whatever arrived.
        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowPurchasesSupport.calls.size() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // Each result arrives in request order on a thread whose name starts with GLThread.
        assertEquals(Arrays.asList("purchase 7 p1 false GLThread", "purchase 8 p2 true GLThread", "restore 9 true GLThread"),
                ShadowPurchasesSupport.calls);
        assertTrue(PurchasesSupport.jni_isProductPurchased("p2"));
        assertFalse(PurchasesSupport.jni_isProductPurchased("p1"));
        // With store bigfish, the app counts as freemium and GetJar is off.
        assertTrue(PurchasesSupport.jni_isFreemiumVersion());
        assertFalse(PurchasesSupport.jni_isGetJarEnabled());
        assertArrayEquals(new String[] {"p1", "p2"}, PurchasesSupport.jni_getPurchaseIds());
    }

    @Test
    public void configPicksTheStore() throws Exception {
        // getJarAllowed with a token yields GetJarWrapper even when the store is amazon, and the
        // app is then not freemium.
        assertTrue(start("\"getJarAllowed\":true,\"getJarAppToken\":\"t\",\"android_store\":\"amazon\"") instanceof GetJarWrapper);
        assertTrue(PurchasesSupport.jni_isGetJarEnabled());
        assertFalse(PurchasesSupport.jni_isFreemiumVersion());
        assertTrue(start("\"android_store\":\"amazon\"") instanceof AmazonPurchaseManager);
        // The fortumo store gets FortumoPurchaseManager when it has purchase ids and the three
        // fortumoFullGame fields; the google store gets BfgLibPurchaseManager.
        assertTrue(start("\"android_store\":\"fortumo\",\"purchaseIds\":[\"f\"],\"fortumoFullGameServiceId\":\"s\","
                + "\"fortumoFullGameInAppSecret\":\"x\",\"fortumoFullGameProductName\":\"n\"") instanceof FortumoPurchaseManager);
        assertTrue(start("\"android_store\":\"google\"") instanceof BfgLibPurchaseManager);
    }
}
