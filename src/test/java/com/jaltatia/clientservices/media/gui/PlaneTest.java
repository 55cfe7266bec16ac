/*
 * Drives the local video plane, its renderer and a bitmap plane with synthetic touch events and
 * frame times, then checks where the shadowed local video layer ends up. setUp builds a plane over
 * a 1000x800 surface through the renderer's GL callbacks, using a GL that does nothing, with a
 * picture-in-picture 320 px wide. Each touch carries an explicit time in seconds and the surface
 * height, because the layer's y axis points up while touch y points down. The tests cover
 * dragging, flinging to corners, pinching, hiding, planes set after the surface exists, and tap
 * gestures on the bitmap plane.
 */
package com.jaltatia.clientservices.media.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class PlaneTest {

    /**
     * Surface height, also passed with every touch so that touch y can be flipped, e.g. touch y
     * 700 lies 800 − 700 = 100 px up.
     */
    private static final int HEIGHT = 800;

    private Context mContext;
    private VideoPlaneLocal mPlane;
    private VideoLayerLocal mLayer;
    private ShadowVideoLayerLocal mShadowLayer;
    private PlaneRenderer mRenderer;
    /** The host has no GL; the renderer's own GL calls go nowhere. */
    private final GL10 mGl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> null);

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mLayer = new VideoLayerLocal();
        mShadowLayer = Shadow.extract(mLayer);
        mPlane = new VideoPlaneLocal(mContext);
        mPlane.setLocalVideoLayer(mLayer);
        mRenderer = new PlaneRenderer();
        mRenderer.setPlane(mPlane);
        // The renderer passes the surface size to the plane's layer, and setPipAbsWidth then lays
        // the picture out within it.
        mRenderer.onSurfaceCreated(mGl, null);
        mRenderer.onSurfaceChanged(mGl, 1000, HEIGHT);
        mPlane.setPipAbsWidth(320);
    }

    /**
     * xy holds x, y pairs, one per pointer, with pointer ids 0, 1 and so on.
     */
    private static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /**
     * time is in seconds, the same unit onDrawFrame takes, e.g. 0.15 for 150 ms.
     */
    private boolean touch(double time, MotionEvent event) {
        return mPlane.onTouchEvent(time, event, HEIGHT);
    }

    /**
     * x and y are the layer's bottom-left corner in y-up pixels.
     */
    private void assertLayerAt(int x, int y, int width, int height) {
        assertEquals(x, mShadowLayer.getX());
        assertEquals(y, mShadowLayer.getY());
        assertEquals(width, mShadowLayer.getWidth());
        assertEquals(height, mShadowLayer.getHeight());
    }

    @Test
    public void pipIsDraggedFlungToACornerAndPinchedWithinItsLimits() {
        // 320 wide at 16:9 in the south-east corner, 20 px from the edges (y points up).
        assertEquals(PipPlane.Corner.SE, mPlane.getPipCorner());
        // 660 = 1000 − 320 − 20, and 180 = 320 × 9 / 16.
        assertLayerAt(660, 20, 320, 180);

        // A touch outside the picture is not taken.
        assertFalse(touch(0.0, event(MotionEvent.ACTION_DOWN, 100, 100)));

        // Grabbed 40 px right of and 80 px above its corner, dragged through the renderer.
        View view = new View(mContext);
        // Touch y 700 is 100 px up, inside the picture's 20–200 band, and x 700 is inside 660–980.
        assertTrue(mRenderer.onTouch(view, event(MotionEvent.ACTION_DOWN, 700, 700)));
        // The grab offset is kept: x 300 − 40 = 260, and y (800 − 300) − 80 = 420.
        assertTrue(touch(0.1, event(MotionEvent.ACTION_MOVE, 300, 300)));
        assertLayerAt(260, 420, 320, 180);
        // Dragging past the edge stops at the margin.
        assertTrue(touch(0.12, event(MotionEvent.ACTION_MOVE, 0, 300)));
        // x 0 − 40 would be negative, so it is clamped to the 20 px margin.
        assertEquals(20, mShadowLayer.getX());
        // Moved back so that the release starts from 260, 420.
        assertTrue(touch(0.13, event(MotionEvent.ACTION_MOVE, 300, 300)));

        // Flung up and left at 1000 px/s: it animates to the north-west corner.
        assertTrue(touch(0.15, event(MotionEvent.ACTION_UP, 250, 250)));
        // The corner changes at once; the layer moves only as frames are drawn.
        assertEquals(PipPlane.Corner.NW, mPlane.getPipCorner());
        mPlane.onDrawFrame(0.15);
        // The release itself does not move the layer, so at the release time the layer is where
        // the last move put it.
        assertLayerAt(260, 420, 320, 180);
        mPlane.onDrawFrame(0.4);
        // Partway through the animation it has moved left and up.
        assertTrue(mShadowLayer.getX() < 260 && mShadowLayer.getY() > 420);
        mPlane.onDrawFrame(0.7);
        assertEquals(20, mShadowLayer.getX());
        // North-west: x at the margin, and y = 800 − 180 − 20 = 600.
        assertEquals(HEIGHT - 180 - 20, mShadowLayer.getY());

        // Pinched to half the width: 160x90; then past the 96 px minimum.
        int y = HEIGHT - 620 + 10;
        assertTrue(touch(1.0, event(MotionEvent.ACTION_DOWN, 30, y)));
        touch(1.0, event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                30, y, 130, y));
        // The fingers go from 100 px apart to 50, so the width becomes 320 × 50 / 100 = 160 and
        // the height 160 × 9 / 16 = 90.
        touch(1.1, event(MotionEvent.ACTION_MOVE, 30, y, 80, y));
        assertEquals(160, mShadowLayer.getWidth());
        assertEquals(90, mShadowLayer.getHeight());
        // 10 px apart would give 32, below the 96 minimum.
        touch(1.2, event(MotionEvent.ACTION_MOVE, 30, y, 40, y));
        assertEquals(96, mShadowLayer.getWidth());
        // ... and back out, up to the laid-out width at most.
        touch(1.3, event(MotionEvent.ACTION_MOVE, 30, y, 530, y));
        assertEquals(320, mShadowLayer.getWidth());
        touch(1.4, event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                30, y, 530, y));
        touch(1.5, event(MotionEvent.ACTION_UP, 30, y));
    }

    @Test
    public void aFlingReleasedAtItsLastPointKeepsItsVelocityUnlessTheFingerRested() {
        // Flicked up and left; as on a touchscreen, the release comes at the last move's point.
        assertTrue(touch(0.0, event(MotionEvent.ACTION_DOWN, 700, 700)));
        touch(0.02, event(MotionEvent.ACTION_MOVE, 650, 650));
        touch(0.04, event(MotionEvent.ACTION_MOVE, 600, 600));
        // The up event adds no movement, so the fling's velocity must come from the moves before
        // it.
        touch(0.05, event(MotionEvent.ACTION_UP, 600, 600));
        assertEquals(PipPlane.Corner.NW, mPlane.getPipCorner());

        // Flicked back towards the south-east, but the finger rests before lifting: nearest corner.
        assertTrue(touch(1.0, event(MotionEvent.ACTION_DOWN, 300, 100)));
        touch(1.02, event(MotionEvent.ACTION_MOVE, 350, 150));
        touch(1.04, event(MotionEvent.ACTION_MOVE, 400, 200));
        // Lifted 0.46 s after the last move. The picture was dragged 100 px right and down, to
        // about x 120, y 500, so its centre lies in the top-left quarter and the nearest corner is
        // still NW.
        touch(1.5, event(MotionEvent.ACTION_UP, 400, 200));
        assertEquals(PipPlane.Corner.NW, mPlane.getPipCorner());
    }

    @Test
    public void rendererDrawsItsPlaneUnlessTheLocalVideoIsHidden() {
        // The renderer's onSurfaceChanged in setUp passed the 1000x800 size to the layer.
        assertEquals(1000, mShadowLayer.getSurfaceWidth());
        assertEquals(HEIGHT, mShadowLayer.getSurfaceHeight());
        mRenderer.onDrawFrame(mGl);
        mRenderer.onDrawFrame(mGl);
        // Each renderer frame draws the layer once.
        assertEquals(2, mShadowLayer.getDrawnFrames());

        mPlane.setLocalVideoHidden(true);
        mRenderer.onDrawFrame(mGl);
        // While hidden, frames are skipped.
        assertEquals(2, mShadowLayer.getDrawnFrames());
        // A hidden picture takes no touches.
        assertFalse(mRenderer.onTouch(new View(mContext), event(MotionEvent.ACTION_DOWN, 700, 700)));

        // A plane added later is told the surface on the GL thread, before its first frame.
        VideoLayerLocal other = new VideoLayerLocal();
        VideoPlaneLocal otherPlane = new VideoPlaneLocal(mContext);
        otherPlane.setLocalVideoLayer(other);
        // Set after onSurfaceChanged has already run on the first plane.
        mRenderer.setPlane(otherPlane);
        ShadowVideoLayerLocal otherLayer = Shadow.extract(other);
        // Nothing is passed at setPlane time; the size arrives with the next frame.
        assertEquals(0, otherLayer.getSurfaceWidth());
        mRenderer.onDrawFrame(mGl);
        assertEquals(1000, otherLayer.getSurfaceWidth());
        assertEquals(1, otherLayer.getDrawnFrames());
    }

    @Test
    public void bitmapPlaneTapsDoubleTapsAndLongPressesReachItsListener() {
        List<String> gestures = new ArrayList<>();
        BitmapPlane bitmapPlane = new BitmapPlane(mContext);
        bitmapPlane.setBitmapPlaneListener(new BitmapPlaneListener() {
            @Override
            public void onBitmapPlaneSingleTap() {
                gestures.add("tap");
            }

            @Override
            public void onBitmapPlaneDoubleTap() {
                gestures.add("double");
            }

            @Override
            public void onBitmapPlaneLongPress() {
                gestures.add("long");
            }
        });
        Duration tapGap = Duration.ofMillis(100);
        // Idling past the double-tap timeout lets the detector settle a lone tap as a single tap.
        Duration doubleTapTimeout = Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50);

        assertTrue(bitmapPlane.onTouchEvent(0, event(MotionEvent.ACTION_DOWN, 10, 10), HEIGHT));
        bitmapPlane.onTouchEvent(0, event(MotionEvent.ACTION_UP, 10, 10), HEIGHT);
        // The single tap is reported only once the timeout passes with no second tap.
        shadowOf(Looper.getMainLooper()).idleFor(doubleTapTimeout);
        assertEquals(List.of("tap"), gestures);

        bitmapPlane.onTouchEvent(0, event(MotionEvent.ACTION_DOWN, 10, 10), HEIGHT);
        bitmapPlane.onTouchEvent(0, event(MotionEvent.ACTION_UP, 10, 10), HEIGHT);
        // A 100 ms gap, shorter than the timeout, makes the second tap part of a double tap, and
        // no extra single tap is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(tapGap);
        bitmapPlane.onTouchEvent(0, event(MotionEvent.ACTION_DOWN, 10, 10), HEIGHT);
        bitmapPlane.onTouchEvent(0, event(MotionEvent.ACTION_UP, 10, 10), HEIGHT);
        shadowOf(Looper.getMainLooper()).idleFor(doubleTapTimeout);
        assertEquals(List.of("tap", "double"), gestures);

        bitmapPlane.onTouchEvent(0, event(MotionEvent.ACTION_DOWN, 10, 10), HEIGHT);
        // Held past the long-press timeout, the long press fires before the finger lifts, and the
        // up adds no tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        bitmapPlane.onTouchEvent(0, event(MotionEvent.ACTION_UP, 10, 10), HEIGHT);
        assertEquals(List.of("tap", "double", "long"), gestures);

        // Without a gesture detector the plane takes no touches.
        assertFalse(new BitmapPlane().onTouchEvent(0, event(MotionEvent.ACTION_DOWN, 10, 10), HEIGHT));
    }
}
