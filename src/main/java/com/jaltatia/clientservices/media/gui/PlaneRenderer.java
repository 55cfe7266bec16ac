/*
 * GL renderer that passes surface lifecycle callbacks to registered Renderables and hands drawing
 * and touch to a single Plane. GLSurfaceView calls the surface and draw callbacks on its GL
 * thread, while touches arrive on the UI thread. For that reason the plane is read and written
 * under synchronization and the surface size is volatile. A nonzero stored size also marks that
 * the surface exists: setPlane uses it to size a plane set late, and addRenderable uses it to
 * queue renderables for replay in onDrawFrame.
 */
package com.jaltatia.clientservices.media.gui;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PlaneRenderer implements GLSurfaceView.Renderer, View.OnTouchListener
{
	/**
	 * Copy-on-write lists let other threads add and remove entries while the GL thread iterates
	 * over them.
	 */
	private List<Renderable> m_renderables = new CopyOnWriteArrayList<Renderable>();
	/**
	 * Renderables added after the surface exists, whose surface callbacks wait for the GL thread.
	 */
	private List<Renderable> m_addedRenderables = new CopyOnWriteArrayList<Renderable>();
	private Plane m_plane = null;
	private volatile int m_surfaceWidth = 0, m_surfaceHeight = 0;

	public synchronized Plane getPlane() {
		return m_plane;
	}
	public synchronized void setPlane(Plane plane) {
		if (plane != null) {
			plane.setRenderer(this);
			// Before the first onSurfaceChanged both sizes are 0, so a plane set that early gets
			// its bounds in onSurfaceChanged instead.
			if (m_surfaceWidth > 0 && m_surfaceHeight > 0) {
				plane.setBounds(0, 0, m_surfaceWidth, m_surfaceHeight);
			}
		}
		m_plane = plane;
	}
	public void addRenderable(Renderable renderable) {
		if (renderable != null && !m_renderables.contains(renderable)) {
			m_renderables.add(renderable);
			// A renderable added after the surface exists gets both callbacks replayed before the
			// next frame, on the GL thread that holds the context, so it sees the same sequence as
			// earlier ones.
			if (m_surfaceWidth > 0 && m_surfaceHeight > 0) {
				m_addedRenderables.add(renderable);
			}
		}
	}
	public void removeRenderable(Renderable renderable) {
		m_renderables.remove(renderable);
		m_addedRenderables.remove(renderable);
	}
	public void removeAllRenderables() {
		m_renderables.clear();
		m_addedRenderables.clear();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		for (Renderable renderable : m_renderables) {
			renderable.onSurfaceCreated();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		m_surfaceWidth = width;
		m_surfaceHeight = height;
		for (Renderable renderable : m_renderables) {
			renderable.onSurfaceChanged(width, height);
		}
		Plane plane = getPlane();
		if (plane != null) {
			plane.setBounds(0, 0, width, height);
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClearColor(0f, 0f, 0f, 1f);
		gl.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		for (Renderable renderable : m_addedRenderables) {
			// Removing during the loop is allowed because the iterator walks a snapshot. Removing
			// first means each queued renderable is replayed once.
			m_addedRenderables.remove(renderable);
			renderable.onSurfaceCreated();
			renderable.onSurfaceChanged(m_surfaceWidth, m_surfaceHeight);
		}
		double time = Plane.time();
		Plane plane = getPlane();
		if (plane != null) {
			plane.onDrawFrame(time);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		double time = Plane.time();
		Plane plane = getPlane();
		if (plane != null) {
			return plane.onTouchEvent(time, event, m_surfaceHeight);
		}
		// With no plane the touch is not consumed.
		return false;
	}
}
