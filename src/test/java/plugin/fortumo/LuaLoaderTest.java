/*
 * Tests LuaLoader under the library name "my.fortumo". setUp installs a Robolectric activity as
 * the Corona activity and loads the library, expecting one returned value. The tests then call
 * findService and makePayment through the call helper. tearDown clears the activity and Fortumo's
 * paid state.
 */
package plugin.fortumo;

import static com.valletra.hoh3.purchases.FortumoPaymentActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ansca.corona.CoronaEnvironment;
import com.fortumo.android.Fortumo;
import com.naef.jnlua.LuaState;
import com.valletra.hoh3.purchases.FortumoPaymentActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    private static final String LIB = "my.fortumo";
    /**
     * Built per test instance, so each test gets a fresh activity and Lua state.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final LuaState L = new LuaState();

    @Before
    public void setUp() {
        CoronaEnvironment.setCoronaActivity(activity);
        assertEquals(1, call(new LuaLoader(), LIB));
    }

    @After
    public void tearDown() {
        CoronaEnvironment.setCoronaActivity(null);
        Fortumo.reset();
    }

    /**
     * Clears the stack and pushes the function. A String fn names a function of the loaded
     * library; anything else is cast to LuaLoader. The string args are pushed in order, and the
     * number of values returned is the result.
     */
    private int call(Object fn, String... args) {
        L.setTop(0);
        L.pushJavaFunction(fn instanceof String ? L.getFunction(LIB, (String) fn) : (LuaLoader) fn);
        for (String a : args) {
            L.pushString(a);
        }
        L.call(args.length, LuaState.MULTRET);
        return L.getTop();
    }

    @Test
    public void findServiceReportsPaymentStatus() {
        assertEquals(1, call("findService", "svc", "secret", "full"));
        // The stack was cleared before the call, so index 1 holds the single returned status.
        assertEquals(0, L.toNumber(1), 0);
        Fortumo.markPaid("full");
        assertEquals(1, call("findService", "svc", "secret", "full"));
        // After markPaid("full") the same call reports status 2 instead of 0.
        assertEquals(2, L.toNumber(1), 0);
    }

    @Test
    public void makePaymentStartsPaymentScreen() {
        // makePayment returns no values; its effect is the intent recorded on the activity.
        assertEquals(0, call("makePayment", "svc", "secret", "full", "Title"));
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(FortumoPaymentActivity.class.getName() + " true svc secret full Title",
                i.getComponent().getClassName() + " " + i.getBooleanExtra(PAYMENT_REQUESTED, false) + " "
                + i.getStringExtra(PAYMENT_KEY_SERVICE_ID) + " " + i.getStringExtra(PAYMENT_KEY_INAPP_SECRET) + " "
                + i.getStringExtra(PAYMENT_KEY_PRODUCT_NAME) + " " + i.getStringExtra(PAYMENT_KEY_PRODUCT_TITLE));
    }
}
