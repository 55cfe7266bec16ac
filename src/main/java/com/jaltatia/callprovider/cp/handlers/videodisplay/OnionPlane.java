/*
 * Composite Plane that fans renderer, surface, draw and touch callbacks out to an ordered list of
 * child planes. Every method is synchronized on the instance, so a plane added or cleared on one
 * thread never changes the list while another thread draws or dispatches. The surface size is
 * remembered so that a plane added late is brought up to date at once.
 */
package com.jaltatia.callprovider.cp.handlers.videodisplay;

import android.view.MotionEvent;

import com.jaltatia.clientservices.media.gui.Plane;

import java.util.ArrayList;
import java.util.List;

/**
 * The plane an {@link OnionView} renders: a stack of planes drawn in the order they were added,
 * the first at the bottom. A touch gesture goes to the topmost plane that takes its first event
 * and stays with it until the gesture ends.
 */
public class OnionPlane extends Plane {

    /**
     * Index 0 is drawn first and so sits at the bottom; touch dispatch scans from the last index
     * down.
     */
    private final List<Plane> mPlanes = new ArrayList<>();
    /**
     * The plane that took the current gesture; null between gestures or when no plane has accepted
     * one.
     */
    private Plane mTouchTarget;
    private boolean mSurfaceCreated = false;
    /**
     * Last size from onSurfaceChanged, replayed to planes added later; both stay 0 until the first
     * change.
     */
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;

    public OnionPlane(OnionView onionView) {
    }

    /**
     * Removes every plane from the stack; the planes themselves are not destroyed.
     */
    public synchronized void clearPlanes() {
        mPlanes.clear();
        // Dropping the touch target stops a removed plane from receiving the rest of a gesture.
        mTouchTarget = null;
    }

    /**
     * Puts a plane on top of the stack. It gets the renderer and, when the surface already
     * exists, the surface callbacks it has missed.
     */
    public synchronized void addPlane(Plane plane) {
        mPlanes.add(plane);
        // m_renderer is inherited from Plane; a plane added before a renderer exists receives it
        // later through onRendererChanged.
        if (m_renderer != null) {
            plane.setRenderer(m_renderer);
        }
        if (mSurfaceCreated) {
            plane.onSurfaceCreated();
            plane.onSurfaceChanged(mSurfaceWidth, mSurfaceHeight);
        }
    }

    /**
     * Empties the stack and lets go of the renderer.
     */
    public synchronized void destroy() {
        clearPlanes();
        m_renderer = null;
    }

    @Override
    protected void onBoundsChanged() {
        // The planes take their bounds from the views they show, not from the whole canvas.
    }

    @Override
    protected void onPositionChanged() {
    }

    @Override
    protected synchronized void onRendererChanged() {
        for (Plane plane : mPlanes) {
            plane.setRenderer(m_renderer);
        }
    }

    @Override
    public synchronized void onSurfaceCreated() {
        mSurfaceCreated = true;
        for (Plane plane : mPlanes) {
            plane.onSurfaceCreated();
        }
    }

    @Override
    public synchronized void onSurfaceChanged(int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        for (Plane plane : mPlanes) {
            plane.onSurfaceChanged(width, height);
        }
    }

    @Override
    public synchronized void onDrawFrame(double elapsedSeconds) {
        for (Plane plane : mPlanes) {
            plane.onDrawFrame(elapsedSeconds);
        }
    }

    @Override
    public synchronized boolean onTouchEvent(double elapsedSeconds, MotionEvent e, int surfaceHeight) {
        boolean handled = false;
        // A new search also runs mid-gesture when no plane took the earlier events, so a plane can
        // accept a gesture starting from a move event.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN || mTouchTarget == null) {
            mTouchTarget = null;
            for (int i = mPlanes.size() - 1; i >= 0 && mTouchTarget == null; i--) {
                if (mPlanes.get(i).onTouchEvent(elapsedSeconds, e, surfaceHeight)) {
                    mTouchTarget = mPlanes.get(i);
                    handled = true;
                }
            }
        } else {
            handled = mTouchTarget.onTouchEvent(elapsedSeconds, e, surfaceHeight);
        }
        // The target is cleared only after dispatch, so it still receives its own up or cancel
        // event.
        if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            mTouchTarget = null;
        }
        return handled;
    }
}
