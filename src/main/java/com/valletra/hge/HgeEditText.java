/*
 * An EditText that lets its base class handle every key but then claims almost all of them. Volume
 * keys are reported unhandled so the system can still act on them, and Back moves focus to the GL
 * surface view stored by setGLSurfaceView.
 */
package com.valletra.hge;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class HgeEditText extends EditText {
    // ===========================================================
    // Fields
    // ===========================================================

    private GLSurfaceView glSurfaceView;

    // ===========================================================
    // Constructors
    // ===========================================================

    public HgeEditText(final Context pContext) {
        super(pContext);
    }

    public HgeEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public HgeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    public void setGLSurfaceView(GLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) {
        // The base class still processes each key; its return value is discarded and replaced by
        // the switch below.
        super.onKeyDown(pKeyCode, pKeyEvent);

        switch (pKeyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            return false;

        case KeyEvent.KEYCODE_BACK:
            // Requires setGLSurfaceView to have been called first; control then falls through to
            // return true, so Back is consumed.
            glSurfaceView.requestFocus();
        }
        return true;
    }
}
