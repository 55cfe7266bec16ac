/*
 * ViewGroup that hosts a GLSurfaceView in render-when-dirty mode and paces its redraws from its
 * own thread at up to 30 fps. The surface view and renderer exist only between onStart and onStop,
 * and only if the probed ES version is 2 or higher. m_glThread loops: it requests a render while
 * the screen is on and the frame rate is positive, then waits on itself for one frame interval, or
 * with no timeout while paused. setFrameRate, setScreenOn and stopThread change that state under
 * the same lock and notify, so the wait ends at once. Screen broadcasts and setPlane feed these
 * setters, and destroy stops the thread, removes the view and unregisters the receiver.
 */
package com.jaltatia.clientservices.media.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.jaltatia.clientservices.media.Logger;

public class PlaneViewGroup extends ViewGroup
	implements Destroyable
{
	private static final Logger mLog =
		Logger.getInstance(PlaneViewGroup.class);
	private PlaneEGLConfigChooser m_eglConfigChooser = new PlaneEGLConfigChooser();
	/**
	 * Field initializers run in order, so the chooser already exists here; its version comes from
	 * the chooser's static probe.
	 */
	private final int m_eglContextClientVersion = m_eglConfigChooser.getEGLContextClientVersion();
	private int m_marginTop, m_marginLeft, m_marginRight, m_marginBottom;
	private GLSurfaceView m_glSurfaceView;
	private PlaneRenderer m_planeRenderer;
	private Plane m_plane;
	/**
	 * Also the base of the slow-loop warning: 1000 / 30 * 4 is 33 * 4 = 132 ms in integer math.
	 */
	private final int MAX_FRAME_RATE = 30;
	/**
	 * 0 acts as paused: no render requests, and the thread waits with no timeout.
	 */
	protected int m_glFrameRate = 0;
	protected boolean m_isScreenOn = true;
	protected boolean m_isRunning = true;
	protected BroadcastReceiver m_screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				setScreenOn(false);
			} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
				setScreenOn(true);
			}
		}
	};
	/**
	 * Started from the constructors, so it runs before onStart. Until a GLSurfaceView exists,
	 * requestRender does nothing.
	 */
	protected Thread m_glThread = new Thread(new Runnable() {
		private long m_timestamp;
		private int m_counter;
		{
			m_timestamp = System.currentTimeMillis();
			m_counter = 0;
		}
		private void logfps() {
			long timestamp1 = System.currentTimeMillis();
			long delta1 = timestamp1 - m_timestamp;
			// Counts loop passes over 20 s windows; for example, 600 passes logs 600 / 20 = 30.
			// Keeping the remainder aligns the next window: if delta1 is 25000, the start is set
			// 5000 ms back.
			long delta2 = 20000L;
			if (delta1 >= delta2) {
				mLog.logI("m_glThread.logfps", ": fps: {0}", m_counter / (delta2 / 1000L));
				m_timestamp = timestamp1 - (delta1 % delta2);
				m_counter = 0;
			}
			m_counter++;
		}
		@Override
		public void run() {
			while (m_isRunning) {
				long timestamp1 = System.currentTimeMillis();
				if (m_isScreenOn && m_glFrameRate > 0) {
					requestRender();
				}
				long timestamp2 = System.currentTimeMillis();
				long delta1 = timestamp2 - timestamp1;
				// Holding the lock while rechecking m_isRunning means a stopThread that ran
				// earlier cannot leave this thread in an unbounded wait.
				synchronized (m_glThread) {
					if (m_isRunning) {
						long delay = 0;
						if (m_isScreenOn && m_glFrameRate > 0) {
							// For example, 30 fps gives a 33 ms wait. Otherwise the delay stays 0,
							// which wait treats as no timeout, so the thread sleeps until
							// notified.
							delay = 1000 / m_glFrameRate;
						}
						try {
							m_glThread.wait(delay);
						} catch (InterruptedException e) {
							// Interruption is only logged; the loop keeps going while m_isRunning
							// is true.
							mLog.logE("m_glThread.run", "InterruptedException", e);
						}
					}
				}
				long timestamp3 = System.currentTimeMillis();
				long delta2 = timestamp3 - timestamp2;
				// Warns when the render request plus the wait took 132 ms or more.
				if ((delta1 + delta2) >= (1000L / MAX_FRAME_RATE * 4L)) {
					mLog.logE("m_glThread.run", ": PlaneViewGroup: Render time {0} + wait time {1} > "
							+ (1000 / MAX_FRAME_RATE * 4) + " ms, more than 4 frame times",
							delta1, delta2);
				}
				logfps();
			}
		}
	});
	@Override
	public void destroy() {
		// stopThread clears m_isRunning, so a second call does nothing.
		if (m_isRunning) {
			stopThread();
			onStop();
			getContext().unregisterReceiver(m_screenReceiver);
		}
	}
	public PlaneViewGroup(Context context) {
		super(context);
		init();
	}
	public PlaneViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public PlaneViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	private void init() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// On API 34 and up, registerReceiver takes an explicit export flag; earlier versions use
		// the two-argument overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			getContext().registerReceiver(m_screenReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			getContext().registerReceiver(m_screenReceiver, filter);
		}
		m_glThread.setPriority(Thread.MAX_PRIORITY);
		m_glThread.start();
	}

	public void setMargins(int left, int top, int right, int bottom) {
		m_marginTop = top;
		m_marginLeft = left;
		m_marginRight = right;
		m_marginBottom = bottom;
		requestLayout();
	}
	public Plane getPlane() {
		return m_plane;
	}
	public void setPlane(Plane plane) {
		synchronized (this) {
			// Done under the same lock as onStart and onStop, which replace m_planeRenderer.
			if (m_planeRenderer != null) {
				m_planeRenderer.setPlane(plane);
			}
		}
		if (plane != null) {
			onResume();
		} else {
			onPause();
			// Draws one last frame; with no plane, PlaneRenderer.onDrawFrame only clears to black.
			requestRender();
		}
		m_plane = plane;
	}
	protected void setFrameRate(int rate) {
		synchronized (m_glThread) {
			m_glFrameRate = rate;
			m_glThread.notify();
		}
	}
	protected void setScreenOn(boolean isScreenOn) {
		synchronized (m_glThread) {
			m_isScreenOn = isScreenOn;
			m_glThread.notify();
		}
	}
	protected void stopThread() {
		synchronized (m_glThread) {
			m_isRunning = false;
			m_glThread.notify();
		}
	}
	protected synchronized void requestRender() {
		if (m_glSurfaceView != null) {
			m_glSurfaceView.requestRender();
		}
	}
	public synchronized void onStart() {
		// Runs only once per start, only for ES 2 or higher, and never after destroy has cleared
		// m_isRunning.
		if (m_glSurfaceView == null && m_eglContextClientVersion >= 2 && m_isRunning) {
			m_planeRenderer = new PlaneRenderer();
			m_planeRenderer.setPlane(m_plane);
			m_glSurfaceView = new GLSurfaceView(getContext());
			m_glSurfaceView.getHolder().setFormat(PixelFormat.RGB_888);
			m_glSurfaceView.setEGLContextClientVersion(m_eglContextClientVersion);
			m_glSurfaceView.setEGLConfigChooser(m_eglConfigChooser);
			m_glSurfaceView.setRenderer(m_planeRenderer);
			// In this mode frames are drawn only on requestRender, so m_glThread sets the pace.
			m_glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			m_glSurfaceView.setOnTouchListener(m_planeRenderer);
			setFrameRate(MAX_FRAME_RATE);
			// Index 0 puts the surface beneath any other children.
			addView(m_glSurfaceView, 0);
			requestLayout();
		}
	}
	public synchronized void onStop() {
		if (m_glSurfaceView != null) {
			// The renderer is dropped along with the view; a later onStart builds both again and
			// passes in the current m_plane.
			removeView(m_glSurfaceView);
			m_glSurfaceView = null;
			m_planeRenderer = null;
		}
	}
	protected void onPause() {
		setFrameRate(0);
	}
	protected void onResume() {
		setFrameRate(MAX_FRAME_RATE);
	}
	@Override
	protected synchronized void onLayout(boolean changed, int l, int t, int r, int b) {
		if (m_glSurfaceView != null) {
			// The bounds are relative to this view, so margins come off its size; for example,
			// width 1080 with left 10 and right 20 spans 10 to 1060.
			m_glSurfaceView.layout(m_marginLeft, m_marginTop, (r - l - m_marginRight), (b - t - m_marginBottom));
		}
	}
}
