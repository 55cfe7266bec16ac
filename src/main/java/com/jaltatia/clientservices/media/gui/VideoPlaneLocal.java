/*
 * Builds a draggable picture-in-picture for the local video on top of PipPlane. GL surface
 * callbacks go to the current VideoLayerLocal, each frame first advances the PipPlane animation
 * and then draws the layer unless it is hidden, and plane bounds changes recompute the picture's
 * position before pushing it to the layer. The plane registers itself whenever a renderer is
 * attached, and touches are routed to whoever claims the ACTION_DOWN.
 */
package com.jaltatia.clientservices.media.gui;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Shows the local video as a picture-in-picture that the user can drag, fling to a corner and
 * resize with a pinch.
 */
public class VideoPlaneLocal extends PipPlane {

    /**
     * Smallest width of the picture-in-picture, in density-independent pixels.
     */
    private static final int MIN_PIP_WIDTH_DP = 96;

    private final float m_density;
    private VideoLayerLocal m_localVideoLayer = null;
    private boolean m_localVideoHidden = false;
    /**
     * The handler that claimed the current touch at ACTION_DOWN, or null.
     */
    private Touchable m_touchable = null;

    /**
     * @param context Gives the display density for the smallest picture-in-picture width.
     */
    public VideoPlaneLocal(Context context) {
        m_density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Sets the layer that draws the local video as the picture-in-picture.
     *
     * @param localVideoLayer The layer, or null to clear.
     */
    public synchronized void setLocalVideoLayer(VideoLayerLocal localVideoLayer) {
        m_localVideoLayer = localVideoLayer;
        setPip(localVideoLayer);
        updatePipBounds();
    }

    /**
     * Sets the width of the picture-in-picture in pixels. A pinch may shrink it down to the
     * smallest width and grow it back up to this width.
     */
    public synchronized void setPipAbsWidth(int width) {
        // The smallest width is capped at the requested width: with density 2.0 the floor is
        // round(96 * 2.0) = 192 px, so setPipAbsWidth(150) gives a minimum of 150 and a pinch
        // cannot change the size.
        int minimumWidth = Math.min(width, Math.round(MIN_PIP_WIDTH_DP * m_density));
        setPipSize(m_pipAspectRatio, minimumWidth, width, m_pipMargin);
        setPipPosition();
        updatePipBounds();
    }

    /**
     * Hides the local video; a hidden picture-in-picture is not drawn and takes no touches.
     */
    public synchronized void setLocalVideoHidden(boolean hidden) {
        m_localVideoHidden = hidden;
    }

    @Override
    public synchronized void onSurfaceCreated() {
        if (m_localVideoLayer != null) {
            m_localVideoLayer.onSurfaceCreated();
        }
    }

    @Override
    public synchronized void onSurfaceChanged(int width, int height) {
        if (m_localVideoLayer != null) {
            m_localVideoLayer.onSurfaceChanged(width, height);
        }
    }

    @Override
    public synchronized void onDrawFrame(double time) {
        updatePipAnimation(time);
        if (m_localVideoLayer != null && !m_localVideoHidden) {
            m_localVideoLayer.onDrawFrame(time);
        }
    }

    @Override
    public boolean onTouchEvent(double time, MotionEvent event, int height) {
        // As in BitmapPlane, ACTION_DOWN decides who owns the gesture.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A hidden picture claims nothing, so the whole gesture is left to other handlers;
            // otherwise onPipTouchEvent returns the handler for the rest of the gesture, or null.
            m_touchable = m_localVideoHidden ? null : onPipTouchEvent(time, event, height);
            return m_touchable != null;
        }
        // Later events go only to the claimant; with no claimant they are not consumed.
        return m_touchable != null && m_touchable.onTouchEvent(time, event, height);
    }

    @Override
    protected synchronized void onBoundsChanged() {
        // New plane bounds change where the picture sits, so its position is recomputed before the
        // layer gets its bounds; a pure move only updates the position.
        setPipPosition();
        updatePipBounds();
    }

    @Override
    protected synchronized void onPositionChanged() {
        setPipPosition();
        updatePipPosition();
    }

    @Override
    protected synchronized void onRendererChanged() {
        if (m_renderer != null) {
            m_renderer.addRenderable(this);
        }
    }
}
