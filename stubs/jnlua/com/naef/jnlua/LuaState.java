// Stand-in for the Lua bridge's LuaState (com.naef.jnlua). The Lua VM of the game host is not
// rebuilt and no package registry serves it here. This is a small value stack: strings, numbers,
// functions and library tables, with Lua's 1-based indices (negative ones count from the top),
// call frames for call(), and a registry of libraries. Not thread-safe, like a Lua state.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LuaState {
    /** nresults for call(): keep every result. */
    public static final int MULTRET = -1;

    private final List<Object> stack = new ArrayList<Object>();
    private final Map<String, Map<String, JavaFunction>> libraries = new HashMap<String, Map<String, JavaFunction>>();
    /** Stack slots below the current call frame. */
    private int base = 0;

    public int getTop() {
        return stack.size() - base;
    }

    /** Drops values above index, or pads with nil (null) up to it. */
    public void setTop(int index) {
        int newSize = index < 0 ? stack.size() + index + 1 : base + index;
        if (newSize < base) {
            throw new IllegalArgumentException("bad stack top " + index);
        }
        while (stack.size() > newSize) {
            stack.remove(stack.size() - 1);
        }
        while (stack.size() < newSize) {
            stack.add(null);
        }
    }

    public void pop(int count) {
        if (count < 0 || count > getTop()) {
            throw new IllegalArgumentException("cannot pop " + count + " of " + getTop() + " values");
        }
        setTop(getTop() - count);
    }

    public void pushString(String value) {
        stack.add(value);
    }

    public void pushNumber(double value) {
        stack.add(Double.valueOf(value));
    }

    public void pushJavaFunction(JavaFunction function) {
        if (function == null) {
            throw new IllegalArgumentException("function is null");
        }
        stack.add(function);
    }

    /** String at index; a number is turned into its string, anything else is an error. */
    public String checkString(int index) {
        Object value = get(index);
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Double) {
            return numberToString(((Double) value).doubleValue());
        }
        throw badArgument(index, "string", value);
    }

    /** Number at index; a string holding a number is parsed, anything else is an error. */
    public double checkNumber(int index) {
        Double number = asNumber(get(index));
        if (number == null) {
            throw badArgument(index, "number", get(index));
        }
        return number.doubleValue();
    }

    /** Number at index, or 0 when the value is not a number. */
    public double toNumber(int index) {
        Double number = asNumber(get(index));
        return number == null ? 0 : number.doubleValue();
    }

    /**
     * Registers the functions as library libName (adding to one registered before) and pushes the
     * library table.
     */
    public void register(String libName, NamedJavaFunction[] functions) {
        Map<String, JavaFunction> library = libraries.get(libName);
        if (library == null) {
            library = new LinkedHashMap<String, JavaFunction>();
            libraries.put(libName, library);
        }
        for (NamedJavaFunction function : functions) {
            library.put(function.getName(), function);
        }
        stack.add(Collections.unmodifiableMap(library));
    }

    /** A registered function, or null when the library or the name is unknown. */
    public JavaFunction getFunction(String libName, String name) {
        Map<String, JavaFunction> library = libraries.get(libName);
        return library == null ? null : library.get(name);
    }

    /**
     * Calls the function that sits below the top nargs values, as Lua does: the function sees its
     * arguments at 1..nargs; afterwards the function and arguments are replaced by its results,
     * cut or padded with nil to nresults unless nresults is MULTRET.
     */
    public void call(int nargs, int nresults) {
        int functionSlot = stack.size() - nargs - 1;
        if (nargs < 0 || functionSlot < base) {
            throw new IllegalArgumentException("bad argument count " + nargs);
        }
        Object function = stack.get(functionSlot);
        if (!(function instanceof JavaFunction)) {
            throw new IllegalStateException("attempt to call a " + typeName(function) + " value");
        }
        int savedBase = base;
        base = functionSlot + 1;
        List<Object> results;
        try {
            int count = ((JavaFunction) function).invoke(this);
            if (count < 0 || count > getTop()) {
                throw new IllegalStateException("function returned " + count + " results, stack has " + getTop());
            }
            results = new ArrayList<Object>(stack.subList(stack.size() - count, stack.size()));
        } finally {
            while (stack.size() > functionSlot) {
                stack.remove(stack.size() - 1);
            }
            base = savedBase;
        }
        if (nresults != MULTRET) {
            while (results.size() > nresults) {
                results.remove(results.size() - 1);
            }
            while (results.size() < nresults) {
                results.add(null);
            }
        }
        stack.addAll(results);
    }

    private Object get(int index) {
        int slot = index < 0 ? stack.size() + index : base + index - 1;
        if (index == 0 || slot < base || slot >= stack.size()) {
            return null;
        }
        return stack.get(slot);
    }

    private static Double asNumber(Object value) {
        if (value instanceof Double) {
            return (Double) value;
        }
        // Java parsing here differs from Lua's. "1.5f" and "2d" count as numbers here but not in
        // Lua, while "0x10" is 16 in Lua and not a number here.
        if (value instanceof String) {
            try {
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Lua 5.1 and 5.2 print non-integral numbers with %.14g. So 0.1 + 0.2 gives "0.3" in Lua but
     * "0.30000000000000004" here, and 1e20 gives "1e+20" in Lua but "1.0E20" here.
     */
    private static String numberToString(double value) {
        if (value == Math.rint(value) && !Double.isInfinite(value) && Math.abs(value) < 1e15) {
            return Long.toString((long) value);
        }
        return Double.toString(value);
    }

    private static String typeName(Object value) {
        if (value == null) {
            return "nil";
        }
        if (value instanceof String) {
            return "string";
        }
        if (value instanceof Double) {
            return "number";
        }
        if (value instanceof JavaFunction) {
            return "function";
        }
        return "table";
    }

    private static IllegalArgumentException badArgument(int index, String expected, Object got) {
        return new IllegalArgumentException("bad argument #" + index + " (" + expected + " expected, got "
                + typeName(got) + ")");
    }
}
