/*
 * Tests EGLHelper's config listing against a fake EGL. ShadowEGLImpl turns EGLImpl's native class
 * init and constructor into no-ops, so Egl can subclass it. Egl records each eglGetConfigs call
 * and answers attribute queries with values computed from the attribute constant. The test
 * compares the recorded queries and the log lines, then checks findConfigAttrib's fallback.
 */
package com.valletra.hge;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.google.android.gles_jni.EGLImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EGLHelperTest.ShadowEGLImpl.class)
public class EGLHelperTest {
    private final List<String> queries = new ArrayList<String>();
    private final EGLConfig[] configs = {new EGLConfig() { }, new EGLConfig() { }};
    private final EGLDisplay display = new EGLDisplay() { };

    // EGL10 can't be proxied here (its class init links EGLImpl's natives), so a subclass of EGLImpl stands in.
    @DoNotInstrument
    @Implements(EGLImpl.class)
    public static class ShadowEGLImpl {
        @Implementation
        protected static void _nativeClassInit() {
        }

        @Implementation
        protected void __constructor__() {
        }
    }

    private class Egl extends EGLImpl {
        @Override
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int size, int[] n) {
            // Records the array length (or null) and the requested size. The expected "null 0", "2
            // 2" means a count query comes first, then a fetch sized by that count.
            queries.add((c == null ? "null" : "" + c.length) + " " + size);
            if (c != null) {
                System.arraycopy(configs, 0, c, 0, Math.min(2, c.length));
            }
            n[0] = 2;
            return d == display;
        }

        @Override
        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] v) {
            // Each value is the attribute's offset from EGL_BUFFER_SIZE among the EGL constants.
            // That gives red 4, green 3, blue 2, alpha 1, depth 5 and stencil 6 for the first
            // config.
            v[0] = attribute - EGL10.EGL_BUFFER_SIZE;
            // Only the first config succeeds. The second config logs zeros, and findConfigAttrib
            // returns the given default 9.
            return d == display && c == configs[0];
        }
    }

    @Test
    public void listsAndDescribesTheConfigsOfADisplay() {
        Egl egl = new Egl();
        EGLHelper.logGlConfigurations(egl, display);
        assertEquals(asList("null 0", "2 2"), queries);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EGLHelper");
        assertEquals(3, logs.size());
        assertEquals("::logGlConfigurations #1: EGLConfig <RGBA: (4, 3, 2, 1), depth: 5, stencil: 6>", logs.get(1).msg);
        assertEquals("::logGlConfigurations #2: EGLConfig <RGBA: (0, 0, 0, 0), depth: 0, stencil: 0>", logs.get(2).msg);
        assertEquals(9, EGLHelper.findConfigAttrib(egl, display, configs[1], EGL10.EGL_RED_SIZE, 9));
    }
}
