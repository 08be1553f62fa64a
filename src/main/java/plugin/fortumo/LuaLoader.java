package plugin.fortumo;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.fortumo.android.Fortumo;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.valletra.hoh3.purchases.FortumoPaymentActivity;

/**
 * Entry point of the "plugin.fortumo" Lua library. Lua's require "plugin.fortumo" calls
 * invoke, which registers findService and makePayment; both are handled here.
 */
public class LuaLoader implements JavaFunction {

    private static final String TAG = "LuaLoader";

    /**
     * Called when Lua loads the library. The library name is the first argument; the functions are
     * registered under it and the library table is left on the stack for require.
     * <p>
     * @return Returns 1, the library table.
     */
    @Override
    public int invoke(LuaState L) {
        // Raises a Lua error if argument 1 is not a string.
        String libName = L.checkString(1);
        Log.d(TAG, "Registering library " + libName);

        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
            new FindServiceFunction(this),
            new MakePaymentFunction(this),
        };
        L.register(libName, luaFunctions);

        return 1;
    }

    /**
     * Lua: makePayment(serviceId, inAppSecret, productName, productTitle). Opens
     * FortumoPaymentActivity with the same extras FortumoPurchaseManager sends. The result is not
     * returned here; it arrives later as the payment status broadcast.
     * <p>
     * @return Returns 0, nothing is passed back to Lua.
     */
    public int makePayment(LuaState L) {
        // Each checkString raises a Lua error on a missing or non-string argument, before any
        // activity is started.
        String serviceId = L.checkString(1);
        String inAppSecret = L.checkString(2);
        String productName = L.checkString(3);
        String productTitle = L.checkString(4);

        Activity activity = CoronaEnvironment.getCoronaActivity();
        Log.d(TAG, "makePayment, serviceId: " + serviceId + ", productName: " + productName);

        Intent intent = new Intent(activity, FortumoPaymentActivity.class);
        // These extras keys must match the ones FortumoPaymentActivity reads.
        intent.putExtra(FortumoPaymentActivity.PAYMENT_REQUESTED, true);
        intent.putExtra(FortumoPaymentActivity.PAYMENT_KEY_SERVICE_ID, serviceId);
        intent.putExtra(FortumoPaymentActivity.PAYMENT_KEY_INAPP_SECRET, inAppSecret);
        intent.putExtra(FortumoPaymentActivity.PAYMENT_KEY_PRODUCT_NAME, productName);
        intent.putExtra(FortumoPaymentActivity.PAYMENT_KEY_PRODUCT_TITLE, productTitle);
        activity.startActivity(intent);

        return 0;
    }

    /**
     * Lua: findService(serviceId, inAppSecret, productName). Pushes the product's non-consumable
     * payment status: 0 not sent, 1 pending, 2 billed, 3 failed.
     * <p>
     * Blocks until the status is known, so Lua waits for it.
     * <p>
     * @return Returns 1, the status number.
     */
    public int findService(LuaState L) {
        String serviceId = L.checkString(1);
        String inAppSecret = L.checkString(2);
        String productName = L.checkString(3);

        // The same activity that makePayment uses.
        Activity activity = CoronaEnvironment.getCoronaActivity();
        int status = Fortumo.getNonConsumablePaymentStatus(activity, serviceId, inAppSecret, productName);

        Log.d(TAG, "findService, productName: " + productName + ", status: " + status);
        L.pushNumber(status);

        return 1;
    }
}
