/*
 * Drives FortumoPurchaseManager through whole purchases under Robolectric, for one product. Each
 * test builds a manager, opens the payment activity from the intent the manager starts, and pumps
 * the main looper until the inherited listeners have heard enough. Fortumo.reset runs before and
 * after each test, so paid state from one test does not reach the next. Results are checked as the
 * ordered list of strings that the listeners record.
 */
package com.valletra.hoh3.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fortumo.android.Fortumo;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FortumoPurchaseManagerTest extends RecordingListeners {
    private FortumoPurchaseManager manager;

    @Before
    public void setUp() throws Exception {
        Fortumo.reset();
        // Product "full" is paid for under the name "name"; openPaymentScreen expects these fields
        // in the intent, joined as service id, secret, name and title.
        FortumoPurchaseManager.ProductInfo info = new FortumoPurchaseManager.ProductInfo();
        info.productId = "full";
        info.productName = "name";
        info.productTitle = "Title";
        info.serviceId = "svc";
        info.inAppSecret = "sec";
        manager = new FortumoPurchaseManager(Robolectric.buildActivity(Activity.class).setup().get(), Arrays.asList(info));
        manager.init();
        // waitFor(0) still waits until restoreRequestData is null, so a restore that init starts
        // has finished before any test runs.
        waitFor(0);
    }

    @After
    public void tearDown() {
        manager.dispose();
        Fortumo.reset();
    }

    /**
     * Runs the main looper every 20 ms until at least n results are heard and the manager's
     * private restoreRequestData, read by reflection, is null; after 10 seconds the assertTrue
     * fails the test.
     */
    private void waitFor(int n) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (heard.size() < n || ReflectionHelpers.getField(manager, "restoreRequestData") != null) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private ActivityController<FortumoPaymentActivity> openPaymentScreen(boolean pause) throws Exception {
        manager.purchaseProduct("full", buy);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FortumoPaymentActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(FortumoPaymentActivity.PAYMENT_REQUESTED, false));
        assertEquals("svc sec name Title", intent.getStringExtra(FortumoPaymentActivity.PAYMENT_KEY_SERVICE_ID) + " "
                + intent.getStringExtra(FortumoPaymentActivity.PAYMENT_KEY_INAPP_SECRET) + " "
                + intent.getStringExtra(FortumoPaymentActivity.PAYMENT_KEY_PRODUCT_NAME) + " "
                + intent.getStringExtra(FortumoPaymentActivity.PAYMENT_KEY_PRODUCT_TITLE));
        ActivityController<FortumoPaymentActivity> c = Robolectric.buildActivity(FortumoPaymentActivity.class, intent);
        // With pause true the activity stops at paused, so a test can see it is not finishing
        // until it is resumed; with false, setup() takes it through to resumed.
        return pause ? c.create().start().resume().pause() : c.setup();
    }

    @Test
    public void purchaseThroughPaymentScreenAndRestore() throws Exception {
        ActivityController<FortumoPaymentActivity> screen = openPaymentScreen(false);
        waitFor(1);
        assertTrue(screen.get().isFinishing());
        // Only after this mark does the second payment report "full true"; the first one heard
        // "full false".
        Fortumo.markPaid("name");
        screen = openPaymentScreen(true);
        waitFor(2);
        assertFalse(screen.get().isFinishing());
        screen.resume();
        assertTrue(screen.get().isFinishing());
        // The successful payment alone leaves the product unpurchased here; it is expected to
        // count as purchased only after restorePurchases.
        assertFalse(manager.isProductPurchased("full"));
        manager.restorePurchases(restore);
        waitFor(3);
        assertEquals(Arrays.asList("full false", "full true", "restore true"), heard);
        assertTrue(manager.isProductPurchased("full"));
    }

    @Test
    public void busyRequestsAreRefused() throws Exception {
        manager.purchaseProduct("full", buy);
        try {
            manager.purchaseProduct("full", buy);
            fail();
        } catch (PurchaseException expected) {
        }
        // Both restore calls run while this thread holds the monitor of Fortumo.class, so work
        // synchronized on that class cannot complete between them, and the second call must be
        // refused as busy.
        synchronized (Fortumo.class) {
            manager.restorePurchases(restore);
            try {
                manager.restorePurchases(restore);
                fail();
            } catch (PurchaseException expected) {
            }
        }
        waitFor(1);
        // The first purchase never goes through a payment screen, so it adds nothing; only the
        // accepted restore is heard.
        assertEquals(Arrays.asList("restore true"), heard);
    }
}
