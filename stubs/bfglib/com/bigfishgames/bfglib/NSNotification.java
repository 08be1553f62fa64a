// Stand-in for the publisher SDK's notification object.
// The publisher SDK is not served by any package registry here; this carries a name and the
// object (sender) that posted it.
package com.bigfishgames.bfglib;

public class NSNotification {
    private final String name;
    private final Object object;

    public NSNotification(String name, Object object) {
        this.name = name;
        this.object = object;
    }

    @Override
    public String toString() {
        return "NSNotification(" + name + ", " + object + ")";
    }
}
