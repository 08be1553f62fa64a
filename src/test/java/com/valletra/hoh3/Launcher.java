/*
 * Runs the app activity by activity under Robolectric. launch() takes the package's launch intent
 * and hands each intent to run(), which builds that activity, takes it through its lifecycle and
 * then polls the main looper. Polling stops when the activity starts another activity, finishes,
 * stops changing or runs out of time, and run() returns the next intent or null to end the chain.
 * On each poll, startServices() creates pending services and printScreen() prints the screen only
 * when it differs from lastScreen, which also tells run() that something changed. For an
 * HgeActivity, playGlThread() takes the GLSurfaceView's renderer and calls it directly on this
 * thread with a proxy GL10.
 */
package com.valletra.hoh3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletra.hge.HgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Starts the app as Android would, with Robolectric as Android: the launcher activity, then each
 * activity the current one starts, and each service the app starts. It runs the main looper while
 * background work ends (at most -Dlauncher.seconds, 60 by default), plays the device's GL thread
 * for the game screen and prints every screen it reaches. Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * The value is in seconds and is multiplied to milliseconds, so -Dlauncher.seconds=5 gives
     * 5000; run() sets a new deadline for each activity.
     */
    private static final long TIME_LIMIT_MS = Long.getLong("launcher.seconds", 60) * 1000;
    /**
     * run() stops waiting once the printed screen has not changed for longer than this. If nothing
     * was started by then, null is returned and launch() ends.
     */
    private static final long QUIET_MS = 2000;
    private static final int SURFACE_WIDTH = 1280;
    private static final int SURFACE_HEIGHT = 720;
    /**
     * The number of onDrawFrame calls after the surface change.
     */
    private static final int FRAMES = 5;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the last text printed for the current activity. run() resets it to null so that the
     * first screen of each activity is always printed.
     */
    private String lastScreen;

    @Test
    public void launch() throws Exception {
        // Sends the android.util.Log output that Robolectric captures to stdout, so app logs
        // appear between the screen prints.
        ShadowLog.stream = System.out;
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // One pass per activity. The chain ends when run() returns null: the activity finished,
        // went quiet or timed out without starting another.
        while (intent != null) {
            intent = run(intent);
        }
    }

    /** Runs one activity until it starts another, finishes, or goes quiet; returns what it started. */
    @SuppressWarnings("unchecked")
    private Intent run(Intent intent) throws Exception {
        // The class comes from the intent's explicit component, as in the launch intent and in
        // intents recorded by the shadow application.
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
        Activity activity = controller.get();
        lastScreen = null;
        // create() runs on its own first. An activity that finishes during onCreate is then never
        // started or resumed.
        controller.create();
        if (!activity.isFinishing()) {
            // postCreate, visible and windowFocusChanged follow resume, as the system does, so the
            // views are attached and focus callbacks run before polling.
            controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        }
        if (activity instanceof HgeActivity) {
            // Runs once, before the poll loop and on the test thread, so the first frames are
            // drawn before any looper work is idled.
            playGlThread(activity);
        }

        long deadline = System.currentTimeMillis() + TIME_LIMIT_MS;
        // The quiet timer starts when the lifecycle steps end. It is pushed forward each time
        // printScreen() reports a change.
        long quietSince = System.currentTimeMillis();
        Intent next = null;
        while (System.currentTimeMillis() < deadline) {
            // Runs everything posted to the main looper so far, including posts from background
            // threads since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            // Services that this idle asked for are created now, so their posted work is picked up
            // by the next passes.
            startServices();
            if (printScreen(activity)) {
                quietSince = System.currentTimeMillis();
            }
            next = shadowOf(app).getNextStartedActivity();
            // A started activity is kept even if this one is also finishing. For example, a screen
            // that last changed 2.1 s ago and started nothing exceeds QUIET_MS of 2000, so the
            // loop breaks with next null.
            if (next != null || activity.isFinishing() || System.currentTimeMillis() - quietSince > QUIET_MS) {
                break;
            }
            // The short sleep lets background threads make progress between idles.
            Thread.sleep(20);
        }
        // A finishing activity is fully destroyed. One that started another is only paused and
        // stopped, as if sent to the background. One that went quiet or timed out is left resumed.
        if (activity.isFinishing()) {
            controller.pause().stop().destroy();
        } else if (next != null) {
            controller.pause().stop();
        }
        return next;
    }

    /** Creates and starts each service the app asked for; Robolectric only records them. */
    @SuppressWarnings("unchecked")
    private void startServices() throws Exception {
        Intent serviceIntent;
        while ((serviceIntent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(serviceIntent.getComponent().getClassName());
            System.out.println("-- service started: " + serviceClass.getSimpleName());
            Robolectric.buildService(serviceClass, serviceIntent).create().startCommand(0, 1);
        }
    }

    /** Does what the device's GL thread does: surface created, a landscape surface, a few frames. */
    private void playGlThread(Activity activity) {
        // Takes the first GLSurfaceView in depth-first order from the decor view.
        GLSurfaceView surfaceView = find(activity.getWindow().getDecorView(), GLSurfaceView.class);
        // The renderer is read from GLSurfaceView's private mRenderer field. The view's own GL
        // thread is never used to call it.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(surfaceView, "mRenderer");
        // The proxy answers every GL10 call: a method returning String gets a text containing the
        // method's name, and all other methods get null.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                return method.getReturnType() == String.class ? "stand-in GL (" + method.getName() + ")" : null;
            }
        });
        // Prints the screen once before any frame is drawn, so the state before rendering,
        // including the splash line, appears first.
        printScreen(activity);
        System.out.println(String.format("-- GL thread: surface created, changed to %dx%d, %d frames", SURFACE_WIDTH, SURFACE_HEIGHT, FRAMES));
        // The calls follow the GL thread's order: surface created with a null EGLConfig, then
        // resized to 1280x720, then FRAMES draws.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, SURFACE_WIDTH, SURFACE_HEIGHT);
        for (int i = 0; i < FRAMES; i++) {
            renderer.onDrawFrame(gl);
        }
    }

    /** Prints the activity and its visible texts when they changed; returns whether they did. */
    private boolean printScreen(Activity activity) {
        // The whole text, a header plus one line per visible text, is compared as a single string
        // to detect a change.
        StringBuilder screen = new StringBuilder("== Screen: " + activity.getClass().getSimpleName() + "\n");
        View root = activity.getWindow().getDecorView();
        describe(root, screen);
        if (activity instanceof HgeActivity) {
            // The splash is the first ImageView found depth-first. A missing splash and a hidden
            // one both print as hidden.
            ImageView splash = find(root, ImageView.class);
            screen.append("   splash: ").append(splash != null && splash.isShown() ? "shown" : "hidden").append('\n');
        }
        String text = screen.toString();
        // An unchanged screen returns false, so run() keeps counting toward QUIET_MS.
        if (text.equals(lastScreen)) {
            return false;
        }
        lastScreen = text;
        System.out.print(text);
        return true;
    }

    /**
     * Walks the tree depth-first and appends every shown TextView, including subclasses, that has
     * non-empty text. A view that is not shown is skipped together with its whole subtree.
     */
    private static void describe(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("   ").append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Depth-first search that tests the view itself before its children, in index order. It
     * returns the first match, or null when no view in the tree is of that type.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
