// Stand-in for the Lua bridge's NamedJavaFunction (com.naef.jnlua). The Lua VM of the game host
// is not rebuilt and no package registry serves it here.
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
    /** Name under which the function is registered in its library. */
    String getName();
}
