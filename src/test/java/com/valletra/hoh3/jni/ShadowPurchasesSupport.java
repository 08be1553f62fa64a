/*
 * Replaces PurchasesSupport's native result callbacks, in tests that enable this shadow, by
 * appending one line per call to the shared calls list.
 */
package com.valletra.hoh3.jni;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PurchasesSupport.class)
public class ShadowPurchasesSupport {
    /**
     * A CopyOnWriteArrayList, because callbacks add to it from other threads while the test thread
     * reads it; tearDown clears it.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<String>();

    @Implementation
    protected static void nativePurchaseFinished(int requestTag, String purchaseId, boolean success) {
        calls.add("purchase " + requestTag + " " + purchaseId + " " + success + on());
    }

    @Implementation
    protected static void nativeRestoreFinished(int requestTag, boolean success) {
        calls.add("restore " + requestTag + " " + success + on());
    }

    private static String on() {
        // Keeps the thread name up to its first space; for example, "GLThread 12" becomes "
        // GLThread".
        return " " + Thread.currentThread().getName().replaceAll(" .*", "");
    }
}
