/*
 * Tests AmazonPurchaseManager against the PurchasingManager class, whose static paid set is
 * cleared before and after each test. Each manager is built on a plain activity that has gone
 * through setup(), then initialised. Responses are delivered through the main looper, so each step
 * is followed by idle(). Results reach the buy and restore listeners of RecordingListeners, which
 * record them in heard.
 */
package com.valletra.hoh3.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseManagerTest extends RecordingListeners {
    private AmazonPurchaseManager manager;

    @Before
    public void setUp() {
        PurchasingManager.clearPaid();
        manager = new AmazonPurchaseManager(Robolectric.buildActivity(Activity.class).setup().get());
        manager.init();
        // Runs the work posted by init(), so currentUserId is set before the test reads it.
        idle();
    }

    @After
    public void tearDown() {
        PurchasingManager.clearPaid();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void userIdPurchaseAndPagedRestore() throws Exception {
        assertTrue(((String) ReflectionHelpers.getField(manager, "currentUserId")).startsWith("standin-user-"));
        // The first purchase happens before anything is paid and is heard as "a false"; the one
        // after markPaid is heard as "a true".
        manager.purchaseProduct("a", buy);
        idle();
        PurchasingManager.markPaid("a");
        PurchasingManager.markPaid("b");
        manager.purchaseProduct("a", buy);
        idle();
        // A successful purchase result alone does not make isProductPurchased true; only the
        // restore below fills the owned set, with both a and b.
        assertFalse(manager.isProductPurchased("a"));
        manager.restorePurchases(restore);
        idle();
        assertEquals(Arrays.asList("a false", "a true", "restore true"), heard);
        assertTrue(manager.isProductPurchased("a"));
        assertTrue(manager.isProductPurchased("b"));
        PurchasingManager.clearPaid();
        // After the paid set is cleared, a restore with a null listener empties the owned set
        // again.
        manager.restorePurchases(null);
        idle();
        assertFalse(manager.isProductPurchased("a"));
        assertFalse(manager.isProductPurchased("b"));
    }

    @Test
    public void disposeDropsPendingRequests() throws Exception {
        PurchasingManager.markPaid("a");
        manager.purchaseProduct("a", buy);
        manager.restorePurchases(restore);
        // dispose() runs before the looper is idled, so the queued responses reach no listener and
        // record no ownership.
        manager.dispose();
        idle();
        assertTrue(heard.isEmpty());
        assertFalse(manager.isProductPurchased("a"));
    }
}
