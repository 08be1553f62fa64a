/*
 * Tests BfgLibPurchaseManager against bfgPurchase's shared instance, whose private inUse field
 * shows whether the service is in use. setUp clears the paid set, initialises a manager on a plain
 * activity, then stops the service so each test starts with inUse false; tearDown disposes the
 * manager and clears the paid set. Results reach RecordingListeners' buy and restore listeners and
 * are recorded in heard.
 */
package com.valletra.hoh3.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bigfishgames.bfglib.bfgPurchase;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BfgLibPurchaseManagerTest extends RecordingListeners {
    private BfgLibPurchaseManager manager;

    @Before
    public void setUp() {
        bfgPurchase.clearPaid();
        manager = new BfgLibPurchaseManager(Robolectric.buildActivity(Activity.class).setup().get());
        manager.init();
        // Stopped after init(), so that the effect of onStart() can be seen.
        bfgPurchase.sharedInstance().stopUsingService();
    }

    @After
    public void tearDown() {
        manager.dispose();
        bfgPurchase.clearPaid();
    }

    private static boolean inUse() {
        return (Boolean) ReflectionHelpers.getField(bfgPurchase.sharedInstance(), "inUse");
    }

    @Test
    public void purchaseRestoreAndServiceLifecycle() throws Exception {
        // onStart and onResume put the service in use, and onPause takes it out.
        manager.onStart();
        assertTrue(inUse());
        manager.onPause();
        assertFalse(inUse());
        manager.onResume();
        assertTrue(inUse());
        manager.purchaseProduct("p", buy);
        bfgPurchase.markPaid("p");
        manager.purchaseProduct("p", buy);
        manager.restorePurchases(restore);
        // These results are heard without idling the main looper: unpaid p gives false, and p
        // after markPaid gives true.
        assertEquals(Arrays.asList("p false", "p true", "restore true"), heard);
        assertTrue(manager.isProductPurchased("p"));
        manager.dispose();
        assertFalse(inUse());
        // After dispose, a restore produces no callback, so heard stays at three.
        manager.restorePurchases(restore);
        assertEquals(3, heard.size());
    }

    @Test
    public void secondPurchaseWhilePendingIsRefused() throws Exception {
        // The purchase is made from a non-main thread. Its result "p false" is heard only after
        // the main looper idles below, and "thread refused" never appears because the call is
        // accepted.
        Thread t = new Thread() {
            public void run() {
                try {
                    manager.purchaseProduct("p", buy);
                } catch (PurchaseException e) {
                    heard.add("thread refused");
                }
            }
        };
        t.start();
        t.join();
        try {
            // While p is still pending, a second purchase must throw PurchaseException.
            manager.purchaseProduct("q", buy);
            fail();
        } catch (PurchaseException expected) {
        }
        // Idling delivers p's pending result, after which the purchase of q is accepted.
        shadowOf(Looper.getMainLooper()).idle();
        manager.purchaseProduct("q", buy);
        assertEquals(Arrays.asList("p false", "q false"), heard);
    }
}
