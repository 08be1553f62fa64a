/*
 * Robolectric tests for the game screen run with ShadowHgeJniBridge in place of the native bridge,
 * so every engine call becomes a string in one shared list that the tests compare against expected
 * sequences. Renderer frames are driven by hand on the test thread, so their calls can be checked
 * straight away. Lifecycle, touch, key and text events are checked only after a drain through the
 * activity's GL thread. setUp clears the list and tearDown resets the static exit flag, so nothing
 * carries over from one test to the next.
 */
package com.valletra.hge;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valletra.hoh3.MainCocosActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHgeJniBridge.class)
public class GameScreenTest {
    /**
     * An alias for the shadow's static list, which lives across tests; this is why setUp clears
     * it.
     */
    private final List<String> calls = ShadowHgeJniBridge.calls;

    @Before
    public void setUp() {
        calls.clear();
    }

    @After
    public void tearDown() {
        // nativeRender returns this static flag, so it must be reset or later frames would report
        // exit.
        ShadowHgeJniBridge.exit = false;
    }

    /**
     * Checks the exact calls made since the last clear and then clears them, so the next check
     * sees only new calls; use it only for calls made on the test thread.
     */
    private void expect(String... s) {
        assertEquals(asList(s), calls);
        calls.clear();
    }

    /**
     * Waits for a task on the activity's GL thread before taking the calls, because pause, resume,
     * input and text calls are not made on the test thread.
     */
    private static void expect(HgeActivity a, String... s) throws Exception {
        assertEquals(asList(s), ShadowHgeJniBridge.drain(a));
    }

    /**
     * Runs n frames synchronously with a null GL object; the shadowed native calls never touch it.
     */
    private static void frames(HgeRenderer r, int n) {
        for (int i = 0; i < n; i++) {
            r.onDrawFrame(null);
        }
    }

    @Test
    public void gameScreenHostsTheEngine() throws Exception {
        ActivityController<MainCocosActivity> c = Robolectric.buildActivity(MainCocosActivity.class).setup();
        MainCocosActivity a = c.get();
        // Startup sets the package name, writable dir, APK path and the "assets/" base path, in
        // that order, before any other call.
        assertEquals(asList("package " + a.getPackageName(), "writable " + a.getFilesDir().getAbsolutePath(),
                "apk " + a.getApplicationInfo().sourceDir, "base assets/"), calls.subList(0, 4));
        // The layout order matters here: the text field is child 0, the GL view child 1 and the
        // splash container child 2.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        HgeEditText text = (HgeEditText) root.getChildAt(0);
        HgeGLSurfaceView view = (HgeGLSurfaceView) root.getChildAt(1);
        ViewGroup splash = (ViewGroup) root.getChildAt(2);
        assertTrue(splash.getChildAt(0) instanceof ImageView);
        c.windowFocusChanged(true);
        // Throws away whatever startup queued on the GL thread, so later checks start empty.
        ShadowHgeJniBridge.drain(a);

        HgeRenderer r = ReflectionHelpers.getField(view, "mRenderer");
        r.onSurfaceChanged(null, 1280, 720);
        // The first frame after a surface change makes no call; the second sends the screen size
        // with the flag false and runs main; later frames render.
        frames(r, 1);
        expect();
        frames(r, 1);
        expect("screen 1280 720 false", "main");
        frames(r, 2);
        expect("render", "render");
        // The splash is hidden only when the main looper runs the task posted after rendering
        // starts.
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, splash.getVisibility());

        c.pause().resume();
        expect(a, "pause", "resume");

        // Pointer id 0 is passed with float coordinates, so 10, 20 is recorded as "10.0 20.0"; a
        // move records only its first pointer.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 30, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 40, 0));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // setText and append each insert their new text; deleting range 1..3 of "abc" removes two
        // characters and is recorded as two "delete" calls.
        text.setText("ab");
        text.append("c");
        text.getText().delete(1, 3);
        expect(a, "begin 0 10.0 20.0", "move 0 30.0 40.0", "end 0 30.0 40.0", "key 4", "key 82",
                "insert ab", "insert c", "delete", "delete");

        // Once render returns true, the next frame posts work that kills the process when the main
        // looper runs.
        ShadowHgeJniBridge.exit = true;
        frames(r, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void rendererInitsOnceOnALandscapeSurfaceAfterOneSkippedFrame() {
        // The renderer is built without an activity, so every call happens on this thread and the
        // plain expect applies.
        HgeRenderer r = new HgeRenderer(RuntimeEnvironment.getApplication(), new HgeJniBridge());
        // A zero height and the portrait size 720x1280 never start the engine, however many frames
        // pass; only 600x600, whose width is not below its height, does.
        r.onSurfaceChanged(null, 1280, 0);
        frames(r, 2);
        r.onSurfaceChanged(null, 720, 1280);
        frames(r, 2);
        r.onSurfaceChanged(null, 600, 600);
        frames(r, 1);
        expect();
        frames(r, 1);
        expect("screen 600 600 false", "main");
        // After init a portrait size is ignored, and a later landscape size sends the screen
        // params once with the flag true, without a second main.
        r.onSurfaceChanged(null, 720, 1280);
        r.onSurfaceChanged(null, 1280, 720);
        frames(r, 2);
        expect("screen 1280 720 true", "render", "render");
    }

    @Test
    public void engineRunsOnlyWhileResumedAndFocused() throws Exception {
        // Created and started but not resumed, so resuming and focus can be tested separately.
        ActivityController<MainCocosActivity> c = Robolectric.buildActivity(MainCocosActivity.class).create().start();
        HgeActivity a = c.get();
        ShadowHgeJniBridge.drain(a);
        c.resume().visible();
        // Resuming alone makes no call; the engine resumes only when the activity is resumed and
        // has focus.
        expect(a);
        c.windowFocusChanged(true);
        expect(a, "resume");
        c.windowFocusChanged(false);
        expect(a, "pause");
        c.windowFocusChanged(true);
        // Pausing while focused sends pause; focus changes while paused send nothing, and resuming
        // with focus sends resume.
        c.pause();
        expect(a, "resume", "pause");
        c.windowFocusChanged(false).windowFocusChanged(true);
        expect(a);
        c.resume();
        expect(a, "resume");
    }
}
