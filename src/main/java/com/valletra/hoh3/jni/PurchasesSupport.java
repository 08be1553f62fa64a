/*
 * Forwards native purchase requests to a Java Implementation installed at runtime and reports
 * completions back to native code. setImplementation must run before any jni_ method, because each
 * of them dereferences sImpl. Results flow back through onPurchaseFinished and onRestoreFinished,
 * which pass the request tag to native methods.
 */
package com.valletra.hoh3.jni;

/**
 * Provides in-app purchases functionality to the game
 */
public class PurchasesSupport {
    private static Implementation sImpl = null;

    public static void setImplementation(Implementation impl) {
        sImpl = impl;
    }

    public static void onPurchaseFinished(int requestTag, String purchaseId, boolean success) {
        nativePurchaseFinished(requestTag, purchaseId, success);
    }

    /**
     * Implemented in native code. If no loaded library provides it, calling it throws
     * UnsatisfiedLinkError.
     */
    private static native void nativePurchaseFinished(int requestTag, String purchaseId, boolean success);

    public static void onRestoreFinished(int requestTag, boolean success) {
        nativeRestoreFinished(requestTag, success);
    }

    private static native void nativeRestoreFinished(int requestTag, boolean success);

    public static void jni_purchaseProduct(int requestTag, String id) throws Exception {
        sImpl.purchaseProduct(requestTag, id);
    }

    public static void jni_restorePurchases(int requestTag) throws Exception {
        sImpl.restorePurchases(requestTag);
    }

    public static boolean jni_isProductPurchased(String id) throws Exception {
        return sImpl.isProductPurchased(id);
    }

    public static boolean jni_isFreemiumVersion() {
        return sImpl.isFreemiumVersion();
    }

    /**
     * The native-facing name differs from the Implementation method it reads, isGetJarAllowed.
     */
    public static boolean jni_isGetJarEnabled() {
        return sImpl.isGetJarAllowed();
    }

    public static String[] jni_getPurchaseIds() {
        return sImpl.getPurchaseIds();
    }


    /**
     * purchaseProduct and restorePurchases take the same int requestTag that the completion
     * methods accept, so an implementation can report which request finished.
     */
    public static interface Implementation {
        void purchaseProduct(int requestTag, String id) throws Exception;

        void restorePurchases(int requestTag) throws Exception;

        boolean isProductPurchased(String id) throws Exception;

        boolean isFreemiumVersion();

        boolean isGetJarAllowed();

        String[] getPurchaseIds();
    }
}
