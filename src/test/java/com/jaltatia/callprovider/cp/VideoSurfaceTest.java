/*
 * Robolectric tests of setVideoSurface, which wraps an app's call layout in an OnionView holding
 * GL planes for the remote and local video. setUp builds an activity whose root holds the call
 * layout, with a full-size receiving VideoSurfaceView and a 160x120 local one. It then resets the
 * default EventBus, registers a Recorder, and starts a video provider, waiting until it is
 * CONNECTED. The tests wrap the layout, check its place and layout in the view tree, and feed
 * touches and frame draws to the OnionPlane. call and endCall place and end calls, and settle
 * drains the other threads' loopers before the main one.
 */
package com.jaltatia.callprovider.cp;

import static com.jaltatia.callprovider.cp.CpProviderTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.jaltatia.callprovider.cp.handlers.videodisplay.OnionPlane;
import com.jaltatia.callprovider.cp.handlers.videodisplay.OnionView;
import com.jaltatia.callprovider.cp.handlers.videodisplay.ViewPlane;
import com.jaltatia.callprovider.enums.CallType;
import com.jaltatia.callprovider.notifications.ConnectionNotification;
import com.jaltatia.callprovider.notifications.InteractionNotification;
import com.jaltatia.callprovider.notifications.MediaNotification;
import com.jaltatia.clientservices.media.gui.PipPlane;
import com.jaltatia.clientservices.media.gui.PlaneViewGroup;
import com.jaltatia.clientservices.media.gui.ShadowPlaneEGLConfigChooser;
import com.jaltatia.clientservices.media.gui.ShadowVideoLayerLocal;
import com.jaltatia.ocs.Services.Device.Video.Enums.VideoSurfaceDirection;
import com.jaltatia.ocs.Services.Device.Video.Enums.VideoSurfaceStyle;
import com.jaltatia.ocs.Services.Device.Video.VideoSurfaceView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * P5: the call's video shown in the app's layout. The host has no EGL: the views and planes are
 * built and joined, but no GL surface renders them, so the test draws frames as the renderer
 * would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaneEGLConfigChooser.class)
public class VideoSurfaceTest {

    /** Collects the connection, call and media events the provider posts. */
    public static class Recorder {
        /**
         * Holds connection and interaction enum values as they are, and media notifications as
         * "EVENT=changed" strings such as "VIDEO_ENABLED_STATE_CHANGE=true".
         */
        final List<Object> events = Collections.synchronizedList(new ArrayList<>());

        @Subscribe(threadMode = ThreadMode.POSTING)
        public void on(ConnectionNotification notification) {
            events.add(notification.getEvent());
        }

        @Subscribe(threadMode = ThreadMode.POSTING)
        public void on(InteractionNotification notification) {
            events.add(notification.getEvent());
        }

        @Subscribe(threadMode = ThreadMode.POSTING)
        public void on(MediaNotification notification) {
            events.add(notification.getEvent() + "=" + notification.isMediaStateChanged());
        }
    }

    private final Recorder recorder = new Recorder();
    private CpProvider provider;
    private FrameLayout root;
    private FrameLayout callLayout;
    private VideoSurfaceView local;

    @Before
    public void setUp() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Only a front camera, at id 0, is registered, so the local picture is expected to be
        // mirrored.
        ShadowCamera.addCameraInfo(0, front);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        callLayout = new FrameLayout(activity);
        // Filling the root as its first child, the call layout is root's child 0 until it is
        // wrapped.
        root.addView(callLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        VideoSurfaceView remote = new VideoSurfaceView(activity);
        remote.setVideoDirection(VideoSurfaceDirection.RECEIVE);
        callLayout.addView(remote, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        local = new VideoSurfaceView(activity);
        // At the default top-left gravity, the local view gives the NW picture-in-picture corner
        // that a later test expects.
        callLayout.addView(local, new FrameLayout.LayoutParams(160, 120));

        // The default bus outlives tests on this host: a delivery to the main thread that an
        // earlier test left queued would hold back every later one.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        EventBus.getDefault().register(recorder);
        // The provider gets the activity's application.
        provider = new CpProvider(activity.getApplication(), CallType.VIDEO, null, "gateway.test", 443, true, null);
        provider.start();
        await(() -> recorder.events.contains(ConnectionNotification.Event.CONNECTED));
    }

    @After
    public void tearDown() {
        provider.stop();
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(recorder);
    }

    private void call() {
        // Events are cleared first so the waits below see only this call's events. The
        // video-enabled media event is awaited after ACTIVE, and then the other threads are
        // drained.
        recorder.events.clear();
        provider.makeCall("route-7", "42,VI,N", "token");
        await(() -> recorder.events.contains(InteractionNotification.Event.ACTIVE));
        await(() -> recorder.events.contains("VIDEO_ENABLED_STATE_CHANGE=true"));
        settle();
    }

    /** Lets the camera's thread and the client's thread finish, then the main thread. */
    private static void settle() {
        // Twice: what the main thread runs may hand the camera more work.
        for (int i = 0; i < 2; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers of threads that have finished are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void endCall() {
        provider.endCall();
        await(() -> recorder.events.contains(InteractionNotification.Event.ENDED));
        // The main looper is idled once more so work posted at the end of the call runs before the
        // next frame is drawn.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void touchesOutsideTheVideoReachTheLayoutsViews() {
        AtomicInteger clicks = new AtomicInteger();
        Button button = new Button(callLayout.getContext());
        button.setOnClickListener(v -> clicks.incrementAndGet());
        // A 200x100 button centered in the call layout, under the video surface.
        callLayout.addView(button, new FrameLayout.LayoutParams(200, 100, Gravity.CENTER));
        provider.getVideoDeviceHandler().setVideoSurface(callLayout);
        shadowOf(Looper.getMainLooper()).idle();
        // After wrapping, the OnionView holds the call layout's old place in the root, and its
        // first child's plane is the OnionPlane.
        OnionView onionView = (OnionView) root.getChildAt(0);
        OnionPlane onion = (OnionPlane) ((PlaneViewGroup) onionView.getChildAt(0)).getPlane();

        // The renderer hands on the touches of its surface, which covers the layout.
        float x = button.getLeft() + 100;
        float y = button.getTop() + 50;
        // The first arguments are frame times. The down and up events are 100 ms apart, and both
        // must be taken by the onion.
        assertTrue(onion.onTouchEvent(1.0, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0), onionView.getHeight()));
        assertTrue(onion.onTouchEvent(1.1, MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x, y, 0), onionView.getHeight()));
        // Android posts the click on ACTION_UP, so the main looper must run before the click is
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicks.get());
    }

    @Test
    public void theWrappedLayoutKeepsItsPlaceAndAViewMovedInItIsLaidOutWithItsVideo() {
        ((FrameLayout.LayoutParams) callLayout.getLayoutParams()).topMargin = 50;
        // The margin is laid out before the position is read, so the comparison covers an offset
        // that is not zero.
        callLayout.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        int[] unwrapped = new int[2];
        local.getLocationOnScreen(unwrapped);
        provider.getVideoDeviceHandler().setVideoSurface(callLayout);
        shadowOf(Looper.getMainLooper()).idle();
        int[] wrapped = new int[2];
        local.getLocationOnScreen(wrapped);
        // Wrapping must not move the local view on screen.
        assertArrayEquals(unwrapped, wrapped);
        OnionView onionView = (OnionView) root.getChildAt(0);
        PipPlane pip = ReflectionHelpers.getField(ReflectionHelpers.getField(onionView, "localVideo"), "videoPlaneLocal");
        // The local view at the top left gives the NW corner.
        assertEquals(PipPlane.Corner.NW, pip.getPipCorner());

        local.setLayoutParams(new FrameLayout.LayoutParams(160, 120, Gravity.BOTTOM | Gravity.END));
        shadowOf(Looper.getMainLooper()).idle();
        // Moved to bottom-end, the view sits 160 from the right and 120 from the bottom of the
        // call layout, and the corner becomes SE.
        assertEquals(callLayout.getWidth() - 160, local.getLeft());
        assertEquals(callLayout.getHeight() - 120, local.getTop());
        assertEquals(PipPlane.Corner.SE, pip.getPipCorner());
    }

    @Test
    public void videoOfEachCallIsShownThroughTheLayoutsPlanes() {
        // Kept so the end of the test can check that the very same params object is given back.
        ViewGroup.LayoutParams params = callLayout.getLayoutParams();
        provider.getVideoDeviceHandler().setVideoSurface(callLayout);
        shadowOf(Looper.getMainLooper()).idle();

        // The layout is wrapped in place; the transmitting surface becomes the movable corner.
        OnionView onionView = (OnionView) root.getChildAt(0);
        assertSame(root, onionView.getParent());
        // The call layout sits one container below the OnionView rather than directly in it.
        assertTrue(callLayout.getParent().getParent() == onionView);
        assertEquals(VideoSurfaceStyle.MOVABLE_CORNER, local.getVideoStyle());
        assertNotNull(onionView.getRemoteVideoSink());
        // The shadowed local layer counts drawn frames and records mirroring.
        ShadowVideoLayerLocal localLayer = Shadow.extract(onionView.getVideoLayerLocal());
        OnionPlane onion = (OnionPlane) ((PlaneViewGroup) onionView.getChildAt(0)).getPlane();

        call();
        // The front camera's picture is mirrored in the local layer, which the onion draws.
        await(localLayer::isMirrored);
        // Baseline count: each onDrawFrame during a call draws the local layer exactly once.
        int drawn = localLayer.getDrawnFrames();
        onion.onDrawFrame(1.0);
        assertEquals(drawn + 1, localLayer.getDrawnFrames());

        // After the call the local video is hidden and no longer drawn.
        endCall();
        onion.onDrawFrame(2.0);
        // After the call ends, drawing the onion leaves the count unchanged.
        assertEquals(drawn + 1, localLayer.getDrawnFrames());

        // A second call's video is wired and shown again.
        call();
        onion.onDrawFrame(3.0);
        // The second call's video is drawn again, one frame more than the baseline.
        assertEquals(drawn + 2, localLayer.getDrawnFrames());

        // Stopping the provider gives the layout its place and params back, and its draws no
        // longer redraw the plane.
        ViewPlane viewPlane = ReflectionHelpers.getField(onionView, "viewPlane");
        provider.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(callLayout, root.getChildAt(0));
        assertSame(params, callLayout.getLayoutParams());
        // A pre-draw that still reached the plane would overwrite the -1 sentinel, so a value
        // still at -1 shows the link is gone.
        ReflectionHelpers.setField(viewPlane, "requiredRedrawTime", -1L);
        callLayout.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(-1L, (long) ReflectionHelpers.getField(viewPlane, "requiredRedrawTime"));
    }
}
