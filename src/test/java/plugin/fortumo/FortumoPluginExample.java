/*
 * Acts as the host of the Fortumo Lua library. It pushes LuaLoader and calls it with the library
 * name, then fetches findService and makePayment from the registered library, calls each with
 * string arguments, and prints and asserts what comes back. The Corona activity is set before
 * loading and cleared in tearDown. makePayment returns nothing, so its effect is read from the
 * intent recorded on that activity.
 */
package plugin.fortumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.valletra.hoh3.purchases.FortumoPaymentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Corona host for the Fortumo Lua plug-in: loads it as require "plugin.fortumo" does,
 * then calls findService and makePayment through the registered library and prints what came
 * back. Run with: mvn -q test -Dtest=FortumoPluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class FortumoPluginExample {

    private static final String LIB = "plugin.fortumo";
    /**
     * These values only have to match between the call arguments and the intent extras asserted at
     * the end.
     */
    private static final String SERVICE_ID = "example-service-id";
    private static final String SECRET = "example-in-app-secret";
    private static final String PRODUCT = "full_game";
    private static final String TITLE = "Full game";

    @After
    public void tearDown() {
        CoronaEnvironment.setCoronaActivity(null);
    }

    @Test
    public void loadsLibraryAndCallsItsFunctions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoronaEnvironment.setCoronaActivity(activity);

        // require "plugin.fortumo": the loader is called with the library name.
        LuaState L = new LuaState();
        L.pushJavaFunction(new LuaLoader());
        L.pushString(LIB);
        // MULTRET keeps every value the loader returns, so getTop counts them; exactly one value
        // is expected.
        L.call(1, LuaState.MULTRET);
        System.out.println("require \"" + LIB + "\" returned " + L.getTop() + " value(s)");
        assertEquals(1, L.getTop());
        // Emptying the stack makes each later getTop count only the results of the next call.
        L.setTop(0);

        // status = fortumo.findService(serviceId, secret, productName)
        JavaFunction findService = L.getFunction(LIB, "findService");
        assertNotNull(findService);
        L.pushJavaFunction(findService);
        L.pushString(SERVICE_ID);
        L.pushString(SECRET);
        L.pushString(PRODUCT);
        L.call(3, LuaState.MULTRET);
        int statusCount = L.getTop();
        // Index -1 is the top of the stack, the last value returned. With nothing paid the status
        // must be 0, which the printout labels "not sent".
        int status = (int) L.toNumber(-1);
        System.out.println("findService returned " + statusCount + " value(s), status " + status
                + " (0 not sent, 1 pending, 2 billed, 3 failed)");
        assertEquals(1, statusCount);
        assertEquals(0, status);
        L.setTop(0);

        // fortumo.makePayment(serviceId, secret, productName, title)
        JavaFunction makePayment = L.getFunction(LIB, "makePayment");
        assertNotNull(makePayment);
        L.pushJavaFunction(makePayment);
        L.pushString(SERVICE_ID);
        L.pushString(SECRET);
        L.pushString(PRODUCT);
        L.pushString(TITLE);
        L.call(4, LuaState.MULTRET);
        System.out.println("makePayment returned " + L.getTop() + " value(s)");
        // makePayment returns no values; the started activity checked below is its only visible
        // result.
        assertEquals(0, L.getTop());

        // The intent is read from the activity given to CoronaEnvironment, so the library must
        // start the payment screen from that activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        System.out.println("started activity: " + started.getComponent().getClassName());
        Bundle extras = started.getExtras();
        // Prints every extra, including any that the assertions below do not check.
        for (String key : extras.keySet()) {
            System.out.println("  extra " + key + " = " + extras.get(key));
        }
        assertEquals(FortumoPaymentActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(extras.getBoolean(FortumoPaymentActivity.PAYMENT_REQUESTED, false));
        assertEquals(SERVICE_ID, extras.getString(FortumoPaymentActivity.PAYMENT_KEY_SERVICE_ID));
        assertEquals(SECRET, extras.getString(FortumoPaymentActivity.PAYMENT_KEY_INAPP_SECRET));
        assertEquals(PRODUCT, extras.getString(FortumoPaymentActivity.PAYMENT_KEY_PRODUCT_NAME));
        assertEquals(TITLE, extras.getString(FortumoPaymentActivity.PAYMENT_KEY_PRODUCT_TITLE));
    }
}
