/*
 * Gives instance methods over a set of static native functions: each public method forwards its
 * arguments to exactly one native call and returns that call's result unchanged. Because the
 * natives are static, every instance reaches the same native state, so the one created in
 * HgeActivity.onCreate and shared with the renderer and surface view holds nothing of its own. The
 * calls cover setup (package name, paths, screen parameters), main and rendering, input (touches,
 * keys, text editing) and lifecycle (pause, resume, main menu).
 */
package com.valletra.hge;

public class HgeJniBridge {
    public void setPackageName(final String pPackageName) {
        nativeSetPackageName(pPackageName);
    }

    public void setWritablePath(final String pPath) {
        nativeSetWritablePath(pPath);
    }

    public void setResourcesApkPath(final String pPath) {
        nativeSetResourcesApkPath(pPath);
    }

    public void setResourcesBasePath(final String pPath) {
        nativeSetResourcesBasePath(pPath);
    }

    /**
     * Width and height are passed as ints and density as a float; pForceUpdate is forwarded as
     * given, and its handling is decided natively.
     */
    public void setScreenParams(final int pWidthPt, final int pHeightPt, final float pScreenDensity, final boolean pForceUpdate) {
        nativeSetScreenParams(pWidthPt, pHeightPt, pScreenDensity, pForceUpdate);
    }

    /**
     * Returns the int result of the native main unchanged.
     */
    public int callMain() {
        return main();
    }

    public boolean doesMainCalledOnce() {
        return nativeDoesMainCalledOnce();
    }

    public void requestGraphicsReload() {
        nativeReloadGraphics();
    }

    public boolean callNativeRender() {
        return nativeRender();
    }

    public void sendTouchesBegin(final int pID, final float pX, final float pY) {
        nativeTouchesBegin(pID, pX, pY);
    }

    /**
     * The three arrays go to native as they are; no length check is done in Java.
     */
    public void sendTouchesMove(final int[] pIDs, final float[] pXs, final float[] pYs) {
        nativeTouchesMove(pIDs, pXs, pYs);
    }

    public void sendTouchesEnd(final int pID, final float pX, final float pY) {
        nativeTouchesEnd(pID, pX, pY);
    }

    public void sendTouchesCancel(final int[] pIDs, final float[] pXs, final float[] pYs) {
        nativeTouchesCancel(pIDs, pXs, pYs);
    }

    /**
     * Returns the native result for the key unchanged; what true means is decided natively.
     */
    public boolean sendKeyDown(final int pKeyCode) {
        return nativeKeyDown(pKeyCode);
    }

    public void sendInsertText(final String pInsertText) {
        nativeInsertText(pInsertText);
    }

    public void sendDeleteBackward() {
        nativeDeleteBackward();
    }

    /**
     * The text is read back from native each time, since this class keeps no state.
     */
    public String getContentText() {
        return nativeGetContentText();
    }

    public void callNativeOnPause() {
        nativeOnPause();
    }

    public void callNativeOnResume() {
        nativeOnResume();
    }

    public void gotoMainMenu() {
        nativeGotoMainMenu();
    }

    private static native void nativeSetPackageName(final String packageName);

    private static native void nativeSetWritablePath(final String pPath);

    private static native void nativeSetResourcesBasePath(final String pPath);

    private static native void nativeSetResourcesApkPath(final String pPath);

    private static native void nativeSetScreenParams(int widthPt, int heightPt, float screenDensity, boolean forceUpdate);

    private static native int main();

    private static native boolean nativeDoesMainCalledOnce();

    private static native void nativeReloadGraphics();

    private static native boolean nativeRender();

    private static native void nativeTouchesBegin(final int pID, final float pX, final float pY);

    private static native void nativeTouchesEnd(final int pID, final float pX, final float pY);

    private static native void nativeTouchesMove(final int[] pIDs, final float[] pXs, final float[] pYs);

    private static native void nativeTouchesCancel(final int[] pIDs, final float[] pXs, final float[] pYs);

    private static native boolean nativeKeyDown(final int pKeyCode);

    private static native void nativeOnPause();

    private static native void nativeOnResume();

    private static native void nativeInsertText(String text);

    private static native void nativeDeleteBackward();

    private static native String nativeGetContentText();

    private static native void nativeGotoMainMenu();
}
