/*
 * Fills the plane's bounds with the remote video. GL surface callbacks and frames pass straight to
 * the current VideoLayerRemote, and bounds or position changes of the plane are copied to it, each
 * step skipped while no layer is set. The plane consumes no touches and registers itself with a
 * renderer whenever one is attached.
 */
package com.jaltatia.clientservices.media.gui;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Shows the remote video within the bounds of the plane.
 */
public class VideoPlaneRemote extends Plane {

    private VideoLayerRemote m_remoteVideoLayer = null;

    /**
     * @param context The context of the view that shows the plane.
     */
    public VideoPlaneRemote(Context context) {
    }

    /**
     * Sets the layer that draws the remote video.
     *
     * @param remoteVideoLayer The layer, or null to clear.
     */
    public synchronized void setRemoteVideoLayer(VideoLayerRemote remoteVideoLayer) {
        m_remoteVideoLayer = remoteVideoLayer;
        // Pushes the plane's current bounds to the new layer at once; otherwise the layer would
        // only learn them on the next bounds change.
        onBoundsChanged();
    }

    @Override
    public synchronized void onSurfaceCreated() {
        if (m_remoteVideoLayer != null) {
            m_remoteVideoLayer.onSurfaceCreated();
        }
    }

    @Override
    public synchronized void onSurfaceChanged(int width, int height) {
        if (m_remoteVideoLayer != null) {
            m_remoteVideoLayer.onSurfaceChanged(width, height);
        }
    }

    @Override
    public synchronized void onDrawFrame(double time) {
        if (m_remoteVideoLayer != null) {
            m_remoteVideoLayer.onDrawFrame(time);
        }
    }

    /**
     * The remote video takes no touches.
     */
    @Override
    public boolean onTouchEvent(double time, MotionEvent event, int height) {
        return false;
    }

    @Override
    protected synchronized void onBoundsChanged() {
        if (m_remoteVideoLayer != null) {
            m_remoteVideoLayer.setBounds(m_boundsX, m_boundsY, m_boundsWidth, m_boundsHeight);
        }
    }

    @Override
    protected synchronized void onPositionChanged() {
        if (m_remoteVideoLayer != null) {
            // Only the origin changes, so the size the layer already holds is kept.
            m_remoteVideoLayer.setPosition(m_boundsX, m_boundsY);
        }
    }

    @Override
    protected synchronized void onRendererChanged() {
        if (m_renderer != null) {
            m_renderer.addRenderable(this);
        }
    }
}
