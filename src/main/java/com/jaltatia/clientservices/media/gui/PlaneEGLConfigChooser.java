/*
 * Finds the highest OpenGL ES version the default display supports, once at class load, and gives
 * GLSurfaceView a config from a fixed preference list. The static block initializes EGL and counts
 * matching configs for ES3, then ES2; if neither matches, the version falls back to 1.
 * chooseConfig tries each attribute list in order and returns the first config whose channel sizes
 * match exactly. getEGLContextClientVersion reports the probed version so the caller can create a
 * context that matches the chosen configs.
 */
package com.jaltatia.clientservices.media.gui;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class PlaneEGLConfigChooser implements GLSurfaceView.EGLConfigChooser
{
	private static final int EGL_OPENGL_ES_BIT = 1;
	private static final int EGL_OPENGL_ES2_BIT = 4;
	private static final int EGL_OPENGL_ES3_BIT = 64;
	/**
	 * Set once in the static block to 3, 2 or 1, and shared by every instance.
	 */
	private static int EGLContextClientVersion;
	/**
	 * Ordered by preference: the ES3 lists come first, then the ES2 lists, then ES1. Within a
	 * version, 8-8-8 without alpha comes first, then 8-8-8-8, then 5-6-5.
	 */
	private static int [][] s_attrib_lists;

	static {
		int [] version = new int[2];
		int [] num_config = new int[1];
		int [] attrib_list = null;
		EGL10 egl = (EGL10)EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		egl.eglInitialize(display, version);
		attrib_list = getAttribList(4, 4, 4, 0, EGL_OPENGL_ES3_BIT);
		// A null config array with size 0 only fills num_config with the count. EGL treats color
		// sizes as minimums, so 4 bits per channel accepts most color configs.
		egl.eglChooseConfig(display, attrib_list, null, 0, num_config);
		if (num_config[0] > 0) {
			EGLContextClientVersion = 3;
		} else {
			attrib_list = getAttribList(4, 4, 4, 0, EGL_OPENGL_ES2_BIT);
			egl.eglChooseConfig(display, attrib_list, null, 0, num_config);
			// If ES3 has no match but ES2 does, this gives 2; if neither matches, it gives 1.
			EGLContextClientVersion = (num_config[0] > 0) ? 2 : 1;
		}
		s_attrib_lists = new int[][] {
			getAttribList(8, 8, 8, 0, EGL_OPENGL_ES3_BIT),
			getAttribList(8, 8, 8, 8, EGL_OPENGL_ES3_BIT),
			getAttribList(5, 6, 5, 0, EGL_OPENGL_ES3_BIT),
			getAttribList(8, 8, 8, 0, EGL_OPENGL_ES2_BIT),
			getAttribList(8, 8, 8, 8, EGL_OPENGL_ES2_BIT),
			getAttribList(5, 6, 5, 0, EGL_OPENGL_ES2_BIT),
			getAttribList(5, 6, 5, 0, EGL_OPENGL_ES_BIT),
		};
	}

	/**
	 * Builds key/value pairs ending in EGL_NONE, which puts the red, green, blue and alpha values
	 * at indexes 1, 3, 5 and 7.
	 */
	private static int [] getAttribList(int red, int green, int blue, int alpha, int renderable_type)
	{
		return new int [] {
			EGL10.EGL_RED_SIZE, red,
			EGL10.EGL_GREEN_SIZE, green,
			EGL10.EGL_BLUE_SIZE, blue,
			EGL10.EGL_ALPHA_SIZE, alpha,
			EGL10.EGL_RENDERABLE_TYPE, renderable_type,
			EGL10.EGL_NONE,
		};
	}

	public int getEGLContextClientVersion()
	{
		return EGLContextClientVersion;
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		for (int [] attrib_list : s_attrib_lists) {
			EGLConfig config = chooseConfig(egl, display, attrib_list);
			if (config != null) {
				return config;
			}
		}
		return null;
	}

	private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, int [] attrib_list) {
		EGLConfig config = null;
		int [] num_config = new int[1];
		// The first call gets the count and the second fills an array of that size. With a count
		// of 0 the array is empty, the loop never runs, and the method returns null.
		egl.eglChooseConfig(display, attrib_list, null, 0, num_config);
		EGLConfig [] configs = new EGLConfig[num_config[0]];
		egl.eglChooseConfig(display, attrib_list, configs, configs.length, num_config);
		int [] value = new int[1];
		for (EGLConfig _config : configs) {
			// eglChooseConfig can return configs with larger channels, so each size is read back
			// and must be equal. For example, the 5-6-5-0 list rejects an 8-8-8-8 config that EGL
			// also returned. A config whose attribute query fails is skipped too.
			if (!egl.eglGetConfigAttrib(display, _config, EGL10.EGL_RED_SIZE, value) || value[0] != attrib_list[1]) {
				continue;
			}
			if (!egl.eglGetConfigAttrib(display, _config, EGL10.EGL_GREEN_SIZE, value) || value[0] != attrib_list[3]) {
				continue;
			}
			if (!egl.eglGetConfigAttrib(display, _config, EGL10.EGL_BLUE_SIZE, value) || value[0] != attrib_list[5]) {
				continue;
			}
			if (!egl.eglGetConfigAttrib(display, _config, EGL10.EGL_ALPHA_SIZE, value) || value[0] != attrib_list[7]) {
				continue;
			}
			config = _config;
			break;
		}
		return config;
	}
}
