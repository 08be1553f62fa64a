/*
 * Lists and describes the EGL frame-buffer configurations a display offers, for logging.
 * getGlConfigurations asks EGL for the count and then fills an array of that size;
 * logGlConfigurations walks that array and prints each entry through describeConfig, which reads
 * six size attributes with findConfigAttrib.
 */
package com.valletra.hge;

import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class EGLHelper {
	private static final String TAG = "EGLHelper";

	public static void logGlConfigurations(EGL10 egl, EGLDisplay display) {
		EGLConfig[] deviceConfigArr = getGlConfigurations(egl, display);

		Log.d(TAG, "::logGlConfigurations Available GL configs:");
		// The counter is pre-incremented, so entries are numbered from 1: "#1", "#2", and so on.
		int i = 0;
		for (EGLConfig config : deviceConfigArr) {
			Log.d(TAG, String.format("::logGlConfigurations #%d: %s", ++i, describeConfig(egl, display, config)));
		}
	}

	public static EGLConfig[] getGlConfigurations(EGL10 egl, EGLDisplay display) {
		int[] configNumberArr = new int[1];
		// The first call passes a null array and size 0 only to learn the count; the second fills
		// an array of exactly that size, so a display with 0 configs yields an empty array.
		egl.eglGetConfigs(display, null, 0, configNumberArr);
		int configNumber = configNumberArr[0];

		EGLConfig[] configArr = new EGLConfig[configNumber];
		egl.eglGetConfigs(display, configArr, configNumber, configNumberArr);
		return configArr;
	}

	public static String describeConfig(EGL10 egl, EGLDisplay display, EGLConfig config) {
		// A default of 0 means an attribute EGL refuses to report prints as 0 instead of failing.
		int redSize = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
		int greenSize = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
		int blueSize = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
		int alphaSize = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
		int depthSize = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
		int stencilSize = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
		return String.format("EGLConfig <RGBA: (%d, %d, %d, %d), depth: %d, stencil: %d>", redSize, greenSize,
				blueSize, alphaSize, depthSize, stencilSize);
	}

	public static int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute,
			int defaultValue) {
		int[] value = new int[1];
		// eglGetConfigAttrib writes into the one-element array and returns false on failure, in
		// which case the caller's default is returned.
		if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
			return value[0];
		}
		return defaultValue;
	}
}
