package plugin.fortumo;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/** Lua function "findService", handled by the plugin's loader. */
class FindServiceFunction implements NamedJavaFunction {

    /**
     * The loader is held, not copied per call, so every Lua call to findService reaches the same
     * loader instance that created this function.
     */
    final LuaLoader loader;

    FindServiceFunction(LuaLoader myLoader) {
        loader = myLoader;
    }

    /**
     * Gets the name that will be used by Lua code to call this function.
     */
    @Override
    public String getName() {
        return "findService";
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
        // All argument reading and result pushing happen in the loader; the count it returns is
        // passed straight back to Lua unchanged.
        return loader.findService(L);
    }
}
