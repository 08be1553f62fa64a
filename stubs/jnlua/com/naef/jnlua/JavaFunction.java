// Stand-in for the Lua bridge's JavaFunction (com.naef.jnlua). The Lua VM of the game host is not
// rebuilt and no package registry serves it here.
package com.naef.jnlua;

public interface JavaFunction {
    /**
     * Called with the call's arguments at stack indices 1..n; pushes its results and returns how
     * many there are.
     */
    int invoke(LuaState L);
}
