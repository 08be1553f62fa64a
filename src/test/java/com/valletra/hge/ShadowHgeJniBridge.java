/*
 * A Robolectric shadow that replaces HgeJniBridge's native methods with recorders. Each one
 * appends its name and arguments as one space-joined string to a static list shared by the tests
 * in both packages. main returns 0, nativeKeyDown returns true and nativeRender returns the static
 * exit flag, so a test can make the engine ask to quit.
 */
package com.valletra.hge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@Implements(HgeJniBridge.class)
public class ShadowHgeJniBridge {
    /**
     * A copy-on-write list, because the GL and worker threads append while the test thread reads
     * and clears it.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<String>();
    public static boolean exit;

    public static void add(Object... a) {
        StringBuilder s = new StringBuilder();
        for (Object o : a) {
            // Example: add("screen", 1280, 720, false) gives "screen 1280 720 false"; float
            // arguments appear as "10.0".
            s.append(s.length() > 0 ? " " : "").append(o);
        }
        calls.add(s.toString());
    }

    /**
     * Counts the latch down from a task run on the activity's GL thread, then snapshots and clears
     * the list; tests rely on events queued there earlier being handled first.
     */
    public static List<String> drain(HgeActivity a) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        a.runOnGLThread(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        // The await result is ignored, so a GL thread stuck for 10 s shows up as missing calls
        // rather than as a timeout error.
        done.await(10, TimeUnit.SECONDS);
        List<String> r = new ArrayList<String>(calls);
        calls.clear();
        return r;
    }

    @Implementation protected static void nativeSetPackageName(String s) { add("package", s); }
    @Implementation protected static void nativeSetWritablePath(String s) { add("writable", s); }
    @Implementation protected static void nativeSetResourcesBasePath(String s) { add("base", s); }
    @Implementation protected static void nativeSetResourcesApkPath(String s) { add("apk", s); }
    @Implementation protected static void nativeSetScreenParams(int w, int h, float d, boolean f) { add("screen", w, h, f); }
    @Implementation protected static int main() { add("main"); return 0; }
    @Implementation protected static boolean nativeRender() { add("render"); return exit; }
    @Implementation protected static void nativeTouchesBegin(int id, float x, float y) { add("begin", id, x, y); }
    @Implementation protected static void nativeTouchesEnd(int id, float x, float y) { add("end", id, x, y); }
    /**
     * Only the first pointer of a multi-touch move is recorded.
     */
    @Implementation protected static void nativeTouchesMove(int[] id, float[] x, float[] y) { add("move", id[0], x[0], y[0]); }
    @Implementation protected static boolean nativeKeyDown(int k) { add("key", k); return true; }
    @Implementation protected static void nativeOnPause() { add("pause"); }
    @Implementation protected static void nativeOnResume() { add("resume"); }
    @Implementation protected static void nativeInsertText(String s) { add("insert", s); }
    @Implementation protected static void nativeDeleteBackward() { add("delete"); }
}
