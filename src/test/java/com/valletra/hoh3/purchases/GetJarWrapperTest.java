/*
 * Tests GetJarWrapper against GetJarPage with two products, g1 priced 100 and g2 priced 30.
 * Results come back through the main-looper handler given to the wrapper, so nothing is heard
 * until idle() runs it. The tests check that init restores paid products only after the looper
 * runs, that purchases report through the listener, and that a request while one is pending, or
 * for an unknown id, throws PurchaseException.
 */
package com.valletra.hoh3.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.beltetor.sdk.GetJarPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetJarWrapperTest {
    private final List<String> heard = new ArrayList<String>();
    private GetJarWrapper wrapper;

    private final PurchaseManager.ProductPurchaseListener buy = new PurchaseManager.ProductPurchaseListener() {
        public void onPurchaseFinished(String productId, String price, boolean success) {
            // Unlike RecordingListeners, the price string is kept, so the price the wrapper
            // reports is checked too.
            heard.add(productId + " " + price + " " + success);
        }
    };

    @Before
    public void setUp() throws Exception {
        GetJarPage.reset();
        wrapper = new GetJarWrapper("token", "key", Robolectric.buildActivity(Activity.class).setup().get(),
                new Handler(Looper.getMainLooper()), Arrays.asList(
                        new GetJarWrapper.ProductInfo("g1", "Game", "Game", 100, true),
                        new GetJarWrapper.ProductInfo("g2", "Game", "Game", 30, true)));
    }

    @After
    public void tearDown() {
        GetJarPage.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initRestoresAndPurchaseGoesThroughPage() throws Exception {
        GetJarPage.markPaid("g1");
        wrapper.init();
        // The restore that init starts answers on the looper, so g1 is not purchased until idle()
        // runs.
        assertFalse(wrapper.isProductPurchased("g1"));
        idle();
        assertTrue(wrapper.isProductPurchased("g1"));
        assertFalse(wrapper.isProductPurchased("g2"));
        wrapper.purchaseProduct("g2", buy);
        idle();
        wrapper.purchaseProduct("g1", buy);
        idle();
        // g2 was never marked paid, so it fails with a null price; g1, marked paid before init,
        // succeeds with the price string "100 GOLD".
        assertEquals(Arrays.asList("g2 null false", "g1 100 GOLD true"), heard);
    }

    private void refused(String id) {
        try {
            wrapper.purchaseProduct(id, buy);
            fail(id);
        } catch (PurchaseException expected) {
        }
    }

    @Test
    public void busyAndUnknownProductAreRefused() throws Exception {
        wrapper.purchaseProduct("g1", buy);
        // Refused because the g1 purchase is still pending; idle() then finishes it, so the later
        // g2 request is accepted.
        refused("g2");
        idle();
        // With nothing pending, "x" is refused because no product has that id.
        refused("x");
        wrapper.purchaseProduct("g2", buy);
        idle();
        assertEquals(Arrays.asList("g1 null false", "g2 null false"), heard);
    }
}
