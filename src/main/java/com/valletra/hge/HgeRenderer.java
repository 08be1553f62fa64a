/*
 * Runs a native engine from a GLSurfaceView render loop. onSurfaceChanged records the surface
 * size, but on some devices it first ignores interim sizes. onDrawFrame waits to start native code
 * until the surface is landscape and a frame counter has run down. initNative then passes the size
 * in density-independent points to the JNI bridge and calls main the first time; on a repeat init
 * it asks for a graphics reload instead. After that, every frame goes to native render, and
 * listener callbacks report readiness, the first draw and exit requests.
 */
package com.valletra.hge;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class HgeRenderer implements GLSurfaceView.Renderer {
	
	private static final String TAG = "HgeRenderer";

	private static final long NANOSECONDSPERSECOND = 1000000000L;
	private static final long NANOSECONDSPERMICROSECOND = 1000000;
	/**
	 * Default interval is 1/60 s in nanoseconds, truncated to 16,666,666.
	 */
	private static long sAnimationInterval = (long) (1.0 / 60 * NANOSECONDSPERSECOND);
	
	/**
	 * Empty defaults let a subclass override only the events it needs. The callbacks run on the
	 * thread that calls onDrawFrame.
	 */
	public abstract static class BaseListener {
		
		public void onAfterSurfaceCreated() {}
		
		public void onAfterFirstDrawCall() {}
		
		public void onExitRequested() {}
	}
	
	// ===========================================================
	// Fields
	// ===========================================================
	
	private final Context context;
	
	/**
	 * Zero means no size has been accepted yet, so isLandscape stays false until onSurfaceChanged
	 * stores both values.
	 */
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	private long mLastTickInNanoSeconds;
	private boolean nativeInited = false;
	/**
	 * Starting at 1, the first landscape frame decrements the counter to 0 and the second
	 * landscape frame calls initNative.
	 */
	private int drawFrameCounter = 1; // number of landscape frames to skip before native init is called
	/**
	 * Selects between callMain on the first init and requestGraphicsReload on any later one.
	 */
	private boolean mainCalled = false;
	private boolean isFirstDrawCalled = false;
	private BaseListener listener = null;
	private HgeJniBridge jniBridge;
	private SurfaceView surfaceView;

	// ===========================================================
	// Constructors / destructor
	// ===========================================================
	
	public HgeRenderer(Context context, HgeJniBridge jniBridge) {
		this.context = context;
		this.jniBridge = jniBridge;
	}

	// ===========================================================
	// Getters / setters
	// ===========================================================
	
	public static void setAnimationInterval(final double pAnimationInterval) {
		// Converts seconds to nanoseconds, for example 0.5 becomes 500,000,000.
		sAnimationInterval = (long) (pAnimationInterval * NANOSECONDSPERSECOND);
	}
	
	public void setSurfaceView(SurfaceView surfaceView) {
		this.surfaceView = surfaceView;
	}
	
	public void setScreenWidthAndHeight(final int pSurfaceWidth, final int pSurfaceHeight) {
		// Only logs. The size used for init is stored in onSurfaceChanged.
		Log.d(TAG, String.format("::setScreenWidthAndHeight new width: %d, height: %d", pSurfaceWidth, pSurfaceHeight));
		Log.d(TAG, "::setScreenWidthAndHeight Surface rect: " + getSurfaceRect());
	}
	
	public void setListener(BaseListener listener) {
		this.listener = listener;
	}
	
	// ===========================================================
	// Methods for GLSurfaceView.Renderer
	// ===========================================================
	
	@Override
	public void onSurfaceCreated(final GL10 pGL10, final EGLConfig pEGLConfig) {
		Log.d(TAG, "::onSurfaceCreated");
		Log.d(TAG, "::onSurfaceCreated Surface rect: " + getSurfaceRect());
		String glVersion = pGL10.glGetString(GL10.GL_VERSION);
		Log.i(TAG, "::onSurfaceCreated glVersion: " + glVersion);
		String extensions = pGL10.glGetString(GL10.GL_EXTENSIONS);
		Log.i(TAG, "::onSurfaceCreated Supported opengl extensions: " + extensions);
	}
	
	@Override
	public void onSurfaceChanged(GL10 pGL10, int pW, int pH) {
		Log.d(TAG, String.format("::onSurfaceChanged width: %d, height: %d", pW, pH));
		Log.d(TAG, "::onSurfaceChanged Surface rect: " + getSurfaceRect());
		

		// For Kindle Fire we need to wait until the surface gets its
		// final size before accepting it.
		if (android.os.Build.MANUFACTURER.toLowerCase().equals("amazon")) {
    		// On the first-generation model, any height above 580 is rejected and the fields keep
    		// their old values until a later callback delivers a smaller height. On other models
    		// of that manufacturer, a width must match the display metrics width to be accepted.
    		if (android.os.Build.MODEL.toLowerCase().equals("kindle fire")) {
				// That's a kindle fire 1st gen. Use the certain hack.
	            if (pH > 580) { // wait for a big soft key bar to appear
	            	Log.w(TAG, "::onSurfaceChanged Waiting for a soft key bar to appear (Kindle Fire 1st gen)");
					return;
	            }
			} else {
				DisplayMetrics outMetrics = new DisplayMetrics();
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(outMetrics);
	            if (pW != outMetrics.widthPixels) {
	            	Log.w(TAG, "::onSurfaceChanged Waiting for a soft key bar to disappear (Kindle Fire XX)");
					return;
	            }
			}
		}
		
		// Only sizes that pass the device checks reach these fields, which feed isLandscape and
		// passScreenParams.
		this.mScreenWidth = pW;
		this.mScreenHeight = pH;
		
		// Screen size updated. In most cases that means that a screen 
		// changed its orientation. In any case game should be notified 
		// about screen updates.
		if (nativeInited && isLandscape()) {
			Log.d(TAG, "Passing updated screen params (forced update)");
			passScreenParams(true);
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Native render runs only after initNative has set the flag. Until then, each frame either
		// counts down or triggers init.
		if (nativeInited) {
			drawFrameImpl(gl);
		} else {
			// Native is not inited
			if (isLandscape()) {
				// Portrait frames leave the counter untouched, so only landscape frames count
				// toward the delay.
				if (drawFrameCounter <= 0) {
					Log.d(TAG, "::onDrawFrame calling 'initNative'");
					initNative();
				} else {
					Log.d(TAG, "::onDrawFrame decrement counter");
					--drawFrameCounter;
				}
			}
		}
	}
	
	// ===========================================================
	// Methods
	// ===========================================================
	
	/**
	 * @param forceUpdate Passed to native code as the forced update flag.
	 */
	private void passScreenParams(boolean forceUpdate) {
		Log.d(TAG, "::passScreenParams forceUpdate: " + forceUpdate);
		
		Log.i(TAG, String.format("Screen size in pixels: (%d; %d)", mScreenWidth, mScreenHeight));
		
		final float density = getScreenDensity();
		// Pixels are divided by density and truncated. For example, 1280x800 at density 2.0
		// becomes 640x400 points.
		final int width = (int) (mScreenWidth / density);
		final int height = (int) (mScreenHeight / density);
		Log.i(TAG, String.format("Screen size in points: (%d; %d), density: %1.2f", width, height, density));
		
		jniBridge.setScreenParams(width, height, density, forceUpdate);
	}
	
	private void initNative() {
		Log.d(TAG, "::initNative");
		
		if (nativeInited) {
			Log.w(TAG, "::initNative Native has already been inited, exiting");
			return;
		}

		// Screen params go first, so native code has the size before main or the graphics reload
		// runs.
		passScreenParams(false);
		if (mainCalled) {
			jniBridge.requestGraphicsReload();
		} else {
			// Call main function for the first time only
			Log.d(TAG, "before 'main' called");
			jniBridge.callMain();
			Log.d(TAG, "after 'main' called");
			
			mainCalled = true;
		}
		
		nativeInited = true;
		
		this.mLastTickInNanoSeconds = System.nanoTime();
		
		if (listener != null) {
			listener.onAfterSurfaceCreated();
		} // Else, if listener is null, simply do nothing
	}
	
	private void drawFrameImpl(GL10 gl) {
		// A true return means native code asked to exit. The listener is told, but this method
		// keeps rendering on later frames.
		boolean exitRequested = jniBridge.callNativeRender();
		if (exitRequested) {
			if (listener != null) {
				listener.onExitRequested();
			} // Else, if listener is null, simply do nothing
		}
		
		// Fires once, on the first rendered frame after init, because the flag is set below and
		// never cleared here.
		if (!isFirstDrawCalled) {
			if (listener != null) {
				listener.onAfterFirstDrawCall();
			} // Else, if listener is null, simply do nothing
		}
		
		isFirstDrawCalled = true;
	}
	
	private boolean isLandscape() {
		// A square surface counts as landscape. Any zero dimension counts as not landscape, which
		// is what blocks init before a size arrives.
		return (mScreenWidth != 0 && mScreenHeight != 0) && (mScreenWidth >= mScreenHeight);
	}
	
	private float getScreenDensity() {
		DisplayMetrics outMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			Display display = wm.getDefaultDisplay();
			if (display != null) {
				display.getMetrics(outMetrics);
				return outMetrics.density;
			} 
		}
		
		Log.e(TAG, "Cannot get screen density");
		// With a fallback of 1.0, points equal pixels in passScreenParams.
		return 1.0f;
	}
	
	private String getSurfaceRect() {
		// Used only in log lines. Each placeholder string names which link in the chain was null.
		if (surfaceView == null) {
			return "null(surfaceView)";
		}
		
		SurfaceHolder holder = surfaceView.getHolder();
		if (holder == null) {
			return "null(holder)";
		}
		
		Rect rect = holder.getSurfaceFrame();
		if (rect == null) {
			return "null(rect)";
		}
		
		return rect.toShortString();
	}
	
}
