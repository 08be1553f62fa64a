/*
 * Hosts the native engine inside an Android activity. onCreate pushes package and path settings to
 * native through HgeJniBridge, builds the renderer and GL surface view that share that bridge,
 * lays out the views and registers itself with HgeHelper as the listener for dialogs and GL-thread
 * tasks. Native work is gated by two flags, activityPaused and nativePaused: the surface resumes
 * only when the activity is resumed and the window has focus, and pauses when either is lost.
 * Renderer callbacks, posted through mHandler, hide the splash after the first frame and end the
 * process on an exit request.
 */
package com.valletra.hge;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * There is a class for native activity. It implements the callbacks of the
 * activity, and other actions.
 */
public abstract class HgeActivity extends Activity implements HgeHelper.HgeHelperListener {

    // ===========================================================
    // Constants
    // ===========================================================

    private static final String TAG = HgeActivity.class.getSimpleName();

    // ===========================================================
    // Fields
    // ===========================================================

    private HgeGLSurfaceView mGLSurfaceView;
    /**
     * Receives the dialog messages and renderer follow-up tasks posted from the methods below.
     */
    private HgeHandler mHandler;
    /**
     * True between onPause and onResume; focus changes are ignored while it is set.
     */
    private boolean activityPaused = true;
    /**
     * Records whether the GL surface was last paused or resumed, so neither is sent twice; for
     * example, onResume after a focus-driven resume only logs a warning.
     */
    private boolean nativePaused = true;
    private FrameLayout splashScreenView;
    private HgeJniBridge jniBridge;

    // ===========================================================
    // Setters & Getters
    // ===========================================================

    public HgeJniBridge getJniBridge() {
        return this.jniBridge;
    }

    // ===========================================================
    // Implemented/Overridden Methods
    // ===========================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both start paused, so only onResume with focus, or a later focus gain, can start native
        // work.
        this.activityPaused = true;
        this.nativePaused = true;

        this.jniBridge = new HgeJniBridge();

        final ApplicationInfo applicationInfo = this.getApplicationInfo();
        final String packageName = applicationInfo.packageName;
        // The package name and paths reach native before the renderer and surface view, which
        // receive the same bridge, are built.
        this.jniBridge.setPackageName(packageName);

        this.jniBridge.setWritablePath(this.getFilesDir().getAbsolutePath());
        // These come from the abstract getters, so a subclass must be able to answer them during
        // onCreate.
        this.jniBridge.setResourcesApkPath(this.getResourcesApkPath());
        this.jniBridge.setResourcesBasePath(this.getResourcesBasePath());

        // Must exist before any renderer callback posts to it.
        this.mHandler = new HgeHandler(this);

        final HgeRenderer glRenderer = createGlRenderer();
        this.mGLSurfaceView = createGlSurfaceView(glRenderer);
        // Rendering starts paused and only runs once resume() calls onResume on the surface.
        this.mGLSurfaceView.pauseRendering();

        final View contentView = createContentView(mGLSurfaceView);
        this.setContentView(contentView);

        // Registers this activity as HgeHelper's listener, so HgeHelper's dialog and GL-thread
        // requests arrive at the overrides below.
        HgeHelper.init(this, this, this.getAssetsManager());
    }

    /**
     * Only reached while nativePaused is true, which keeps onResume from being sent to the surface
     * twice.
     */
    private void resume() {
        Log.d(TAG, "::resume Resuming native");
        this.nativePaused = false;
        this.mGLSurfaceView.onResume();
    }

    private void pause() {
        Log.d(TAG, "::pause Pausing native");
        this.nativePaused = true;
        this.mGLSurfaceView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "::onResume Has focus: " + this.hasWindowFocus());
        this.activityPaused = false;
        // Example: the activity resumes while another window still holds focus, so this waits;
        // onWindowFocusChanged(true) then calls resume().
        if (!this.nativePaused) {
            Log.w(TAG, "::onResume Already resumed");
        } else {
            if (this.hasWindowFocus()) {
                resume();
            } else {
                Log.d(TAG, "::onResume Waiting for a focus to resume");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "::onPause Has focus: " + this.hasWindowFocus());
        this.activityPaused = true;
        // Focus loss may already have paused native before onPause, in which case this branch only
        // logs.
        if (this.nativePaused) {
            Log.w(TAG, "::onPause Already paused");
        } else {
            pause();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Log.d(TAG, "::onWindowFocusChanged Has focus: " + hasFocus + ", activity paused: " + this.activityPaused);
        // Focus gained while paused resumes native and focus lost while running pauses it; the
        // other two combinations change nothing.
        if (!this.activityPaused) { // accept only while activity has been
            // resumed
            if (hasFocus && this.nativePaused) {
                Log.d(TAG, "::onWindowFocusChanged Has been waiting for a focus, resume native");
                resume();
            } else if (!hasFocus && !this.nativePaused) {
                Log.d(TAG, "::onWindowFocusChanged Focus lost, pausing");
                pause();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");

        super.onConfigurationChanged(newConfig);

        // Only logs the new orientation; any value other than landscape or portrait is reported as
        // unknown.
        String orientationStr = "unknown";
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientationStr = "landscape";
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientationStr = "portrait";
        }
        Log.d(TAG, "New config orientation: " + orientationStr);
    }

    @Override
    public void showDialog(final String pTitle, final String pMessage) {
        // The title and message are wrapped in a Message for mHandler instead of being shown here,
        // so the dialog is built wherever the handler runs.
        final Message msg = new Message();
        // show dialog message
        msg.what = HgeHandler.HANDLER_SHOW_DIALOG;
        msg.obj = new HgeHandler.DialogMessage(pTitle, pMessage);
        HgeActivity.this.mHandler.sendMessage(msg);
    }

    @Override
    public void showEditTextDialog(final String pTitle, final String pContent, final int pInputMode, final int pInputFlag, final int pReturnType, final int pMaxLength) {
        final Message msg = new Message();
        // show edit box dialog message
        msg.what = HgeHandler.HANDLER_SHOW_EDITBOX_DIALOG;
        msg.obj = new HgeHandler.EditBoxMessage(pTitle, pContent, pInputMode, pInputFlag, pReturnType, pMaxLength);
        HgeActivity.this.mHandler.sendMessage(msg);
    }

    @Override
    public void runOnGLThread(final Runnable pRunnable) {
        // Delegates to the surface view's queueEvent; HgeHelper uses this to deliver edit-text
        // results to native.
        this.mGLSurfaceView.queueEvent(pRunnable);
    }

    // ===========================================================
    // Methods
    // ===========================================================

    private View createContentView(final HgeGLSurfaceView gLSurfaceView) {

        final ViewGroup.LayoutParams framelayout_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Children stack in the order added, so the edit text lies beneath the GL surface and the
        // splash, when present, covers both.
        final FrameLayout framelayout = new FrameLayout(this);
        framelayout.setLayoutParams(framelayout_params);

        final ViewGroup.LayoutParams edittext_layout_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final HgeEditText edittext = new HgeEditText(this);
        edittext.setLayoutParams(edittext_layout_params);

        framelayout.addView(edittext);

        final int splashImageResourceId = this.getSplashImageResourceId();
        // A resource id of 0 means no splash: splashScreenView then stays null and is never added
        // or hidden.
        if (splashImageResourceId != 0) {
            final ViewGroup.LayoutParams splashLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            this.splashScreenView = new FrameLayout(this);
            this.splashScreenView.setLayoutParams(splashLayoutParams);

            final ImageView splashImageView = new ImageView(this);
            splashImageView.setLayoutParams(splashLayoutParams);
            splashImageView.setImageResource(splashImageResourceId);
            splashImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            this.splashScreenView.addView(splashImageView);

            final FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels, keeping the loading text 18 px from the right and 14 px from
            // the bottom edge.
            textLayoutParams.setMargins(0, 0, 18, 14);
            textLayoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;

            final TextView loadingText = new TextView(this);
            loadingText.setLayoutParams(textLayoutParams);
            loadingText.setTextColor(Color.WHITE);
            loadingText.setText("Loading...");
            loadingText.setTextSize(20);
            loadingText.setTypeface(loadingText.getTypeface(), Typeface.BOLD);

            this.splashScreenView.addView(loadingText);
        }

        // The edit text is linked to the surface view before the surface joins the layout.
        gLSurfaceView.setHgeEditText(edittext);

        framelayout.addView(gLSurfaceView);

        if (this.splashScreenView != null) {
            framelayout.addView(this.splashScreenView);
        }

        return framelayout;
    }

    private HgeGLSurfaceView createGlSurfaceView(final HgeRenderer glRenderer) {
        final HgeGLSurfaceView gLSurfaceView = new HgeGLSurfaceView(this, this.jniBridge);
        gLSurfaceView.setHgeRenderer(glRenderer);
        return gLSurfaceView;
    }

    private HgeRenderer createGlRenderer() {
        final HgeRenderer renderer = new HgeRenderer(this, this.jniBridge);
        renderer.setListener(new HgeRenderer.BaseListener() {
            @Override
            public void onAfterFirstDrawCall() {
                // Hiding is posted through mHandler, and INVISIBLE keeps the splash in the layout
                // while no longer covering the GL view.
                HgeActivity.this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (HgeActivity.this.splashScreenView != null) {
                            HgeActivity.this.splashScreenView.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onExitRequested() {
                // Ends the app by killing its own process id rather than finishing the activity.
                HgeActivity.this.mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // just kill the process
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
            }
        });
        return renderer;
    }

    /**
     * Return 0 to show no splash screen.
     */
    public abstract int getSplashImageResourceId();

    public abstract String getResourcesBasePath();

    public abstract String getResourcesApkPath();

    public abstract IAssetsManager getAssetsManager();

}
