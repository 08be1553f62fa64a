/*
 * Forwards Android input and lifecycle to the native engine. Touches, back and menu key presses,
 * edit-text changes and pause or resume each become a Runnable passed to queueEvent. The bridge
 * calls therefore run on the GL thread, in the order they were queued, rather than on the UI
 * thread. The renderer and the hidden edit text are attached later through their setters, and each
 * gets a reference back to this view.
 */
package com.valletra.hge;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * GL surface of the engine. Input (touches, back and menu keys, text typed into the hidden edit
 * text) and the engine's pause and resume are handed to native code on the GL thread.
 */
public class HgeGLSurfaceView extends GLSurfaceView {

    // ===========================================================
    // Constants
    // ===========================================================

    private static final String TAG = "HgeGLSurfaceView";

    // ===========================================================
    // Fields
    // ===========================================================

    private final HgeJniBridge jniBridge;
    private HgeRenderer mRenderer;

    // ===========================================================
    // Constructors
    // ===========================================================

    public HgeGLSurfaceView(final Context context, final HgeJniBridge jniBridge) {
        super(context);
        this.jniBridge = jniBridge;
        // Lets the view keep focus after touches, so it still receives the key events handled in
        // onKeyDown.
        this.setFocusableInTouchMode(true);
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    public void setHgeRenderer(final HgeRenderer renderer) {
        this.mRenderer = renderer;
        this.mRenderer.setSurfaceView(this);
        // GLSurfaceView.setRenderer starts the GL thread and throws if called twice, so this
        // setter works only once per view. The renderer is given its view first.
        this.setRenderer(this.mRenderer);
    }

    public void setHgeEditText(final HgeEditText editText) {
        editText.setGLSurfaceView(this);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Replaced characters are deleted first, then the new ones inserted.
                for (int i = 0; i < before; i++) {
                    // The GL thread's queue runs these runnables in order. Example: typing "x"
                    // over a one-character selection gives before 1 and count 1, so one
                    // sendDeleteBackward is queued and then sendInsertText("x"). Pasting "abc"
                    // with nothing selected gives before 0, count 3 and a single insert.
                    HgeGLSurfaceView.this.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            HgeGLSurfaceView.this.jniBridge.sendDeleteBackward();
                        }
                    });
                }
                if (count > 0) {
                    // The span is copied to a String now, on the UI thread, because the runnable
                    // reads it later on the GL thread, when s may hold other text.
                    final String text = s.subSequence(start, start + count).toString();
                    HgeGLSurfaceView.this.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            HgeGLSurfaceView.this.jniBridge.sendInsertText(text);
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    /**
     * Pauses the GL thread only; the engine is not told.
     */
    public void pauseRendering() {
        // Calling super directly skips this class's onPause override, so no native pause is
        // queued.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                HgeGLSurfaceView.this.jniBridge.callNativeOnResume();
            }
        });
    }

    @Override
    public void onPause() {
        // The native pause is queued while the GL thread is still running, before super.onPause
        // pauses it.
        this.queueEvent(new Runnable() {
            @Override
            public void run() {
                HgeGLSurfaceView.this.jniBridge.callNativeOnPause();
            }
        });
        super.onPause();
    }

    @Override
    protected void onSizeChanged(final int pNewSurfaceWidth, final int pNewSurfaceHeight, final int pOldSurfaceWidth, final int pOldSurfaceHeight) {
        super.onSizeChanged(pNewSurfaceWidth, pNewSurfaceHeight, pOldSurfaceWidth, pOldSurfaceHeight);
        // mRenderer must already be set by setHgeRenderer, because it is used here without a null
        // check.
        this.mRenderer.setScreenWidthAndHeight(pNewSurfaceWidth, pNewSurfaceHeight);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent pMotionEvent) {
        final int pointerNumber = pMotionEvent.getPointerCount();
        // New arrays are made for every event and captured by the queued runnables, so later
        // events cannot change what an earlier runnable sends.
        final int[] ids = new int[pointerNumber];
        final float[] xs = new float[pointerNumber];
        final float[] ys = new float[pointerNumber];

        for (int i = 0; i < pointerNumber; i++) {
            ids[i] = pMotionEvent.getPointerId(i);
            xs[i] = pMotionEvent.getX(i);
            ys[i] = pMotionEvent.getY(i);
        }

        // The pointer that went down or up: the first one for DOWN/UP, the indexed one otherwise.
        final int actionIndex = pMotionEvent.getActionIndex();
        // Example: fingers with ids 0 and 3 are down and the second is lifted. That gives
        // ACTION_POINTER_UP with action index 1, so sendTouchesEnd gets id 3 and that finger's
        // position.
        final int id = ids[actionIndex];
        final float x = xs[actionIndex];
        final float y = ys[actionIndex];

        // Begin and end report only the pointer that changed, while move and cancel report every
        // pointer. Any other action queues nothing.
        switch (pMotionEvent.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            this.queueEvent(new Runnable() {
                @Override
                public void run() {
                    HgeGLSurfaceView.this.jniBridge.sendTouchesBegin(id, x, y);
                }
            });
            break;

        case MotionEvent.ACTION_MOVE:
            this.queueEvent(new Runnable() {
                @Override
                public void run() {
                    HgeGLSurfaceView.this.jniBridge.sendTouchesMove(ids, xs, ys);
                }
            });
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            this.queueEvent(new Runnable() {
                @Override
                public void run() {
                    HgeGLSurfaceView.this.jniBridge.sendTouchesEnd(id, x, y);
                }
            });
            break;

        case MotionEvent.ACTION_CANCEL:
            this.queueEvent(new Runnable() {
                @Override
                public void run() {
                    HgeGLSurfaceView.this.jniBridge.sendTouchesCancel(ids, xs, ys);
                }
            });
            break;
        }

        // Always consumes the event. Returning true for ACTION_DOWN is also what brings the rest
        // of the gesture to this view.
        return true;
    }

    @Override
    public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) {
        // Only back and menu reach the engine, and they are consumed there. Only key-down is
        // forwarded, and other keys get the default handling.
        switch (pKeyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_MENU:
            Log.d(TAG, "::onKeyDown key code: " + pKeyCode);
            this.queueEvent(new Runnable() {
                @Override
                public void run() {
                    HgeGLSurfaceView.this.jniBridge.sendKeyDown(pKeyCode);
                }
            });
            return true;
        default:
            return super.onKeyDown(pKeyCode, pKeyEvent);
        }
    }
}
