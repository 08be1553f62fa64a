package plugin.fortumo;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/** Lua function "makePayment", handled by the plugin's loader. */
class MakePaymentFunction implements NamedJavaFunction {

    /**
     * Every Lua call to makePayment reaches the same loader instance that created this function.
     */
    final LuaLoader loader;

    MakePaymentFunction(LuaLoader myLoader) {
        loader = myLoader;
    }

    /**
     * Gets the name that will be used by Lua code to call this function.
     */
    @Override
    public String getName() {
        return "makePayment";
    }

    /**
     * This method is called when Lua code has called this function. This method is responsible
     * for returning Lua arguments back to the Lua script that called this function.
     * <p>
     * Notice that all function calls from Lua to Java are blocking by default.
     * <p>
     * @return Returns the number of arguments to be returned back to the Lua script.
     */
    @Override
    public int invoke(LuaState L) {
        // The loader reads the Lua arguments and pushes results; its return value is the number of
        // values Lua receives.
        return loader.makePayment(L);
    }
}
