/*
 * Drives camera capture and the on-screen display of local and remote video, reacting to
 * notifications on the default EventBus. It joins the bus in the constructor and leaves it in
 * shutdown(). Stream requests show or hide both previews. Video update notifications are compared
 * with two stored active flags to start or stop each direction, connect the capture source and the
 * remote source to channel sinks, and post a MediaNotification. All capture goes through one
 * process-wide VideoCaptureController, so camera, resolution and preference settings are shared by
 * every instance. setVideoSurface() must come first; until then, steps that need the view are
 * skipped.
 */
package com.jaltatia.callprovider.cp.handlers;

import android.hardware.Camera;
import android.util.Log;
import android.view.ViewGroup;

import com.jaltatia.callprovider.base.logger.Logger;
import com.jaltatia.callprovider.cp.handlers.videodisplay.OnionView;
import com.jaltatia.callprovider.enums.CameraType;
import com.jaltatia.callprovider.enums.VideoCaptureOrientation;
import com.jaltatia.callprovider.enums.VideoCapturePreference;
import com.jaltatia.callprovider.enums.VideoResolution;
import com.jaltatia.callprovider.interfaces.VideoDeviceInterface;
import com.jaltatia.callprovider.notifications.MediaNotification;
import com.jaltatia.callprovider.notifications.VideoStreamNotification;
import com.jaltatia.callprovider.notifications.VideoUpdatedNotification;
import com.jaltatia.clientservices.call.MediaDirection;
import com.jaltatia.clientservices.call.VideoMode;
import com.jaltatia.clientservices.media.MediaServicesInstance;
import com.jaltatia.clientservices.media.VideoInterface;
import com.jaltatia.clientservices.media.capture.VideoCamera;
import com.jaltatia.clientservices.media.capture.VideoCaptureCompletionHandler;
import com.jaltatia.clientservices.media.capture.VideoCaptureController;
import com.jaltatia.clientservices.media.capture.VideoCaptureException;
import com.jaltatia.clientservices.media.gui.Destroyable;
import com.jaltatia.clientservices.media.gui.VideoSink;
import com.jaltatia.clientservices.media.gui.VideoSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles camera selection and local/remote video rendering in the CP.
 */
public class VideoHandler implements VideoDeviceInterface {

    private static final String TAG = VideoHandler.class.getSimpleName();
    private Logger mLogger = Logger.getLogger(TAG);

    /*
     * Stores supported camera capture resolutions. Made static as the device
     * only needs to be queried once.
     */
    private static Map<String, VideoResolution> supportedCameraResolutions = null;

    /*
     * Stores preferred resolution presets.
     */
    private static Map<String, VideoCapturePreference> supportedCameraResolutionPreference = null;

    // video destroyable resources
    private final List<Destroyable> destroyables = new ArrayList<>();

    /**
     * Holds the camera setupCamera actually chose, so it can end up BACK after a FRONT request.
     */
    private CameraType currentCameraType = CameraType.FRONT;
    /**
     * setupCamera sets this to SEND_RECEIVE once any camera is selected, and this class never sets
     * it back to RECEIVE_ONLY.
     */
    private VideoMode videoMode = VideoMode.RECEIVE_ONLY;
    private VideoCaptureController.Params videoParams = null;

    /**
     * Null until setCameraCaptureResolution is called; getCameraCaptureResolution returns it as
     * is.
     */
    private VideoResolution cameraResolution = null;

    /**
     * Shared by all instances and created lazily. It is volatile so the double-checked creation in
     * getVideoCaptureController publishes a fully built controller to other threads.
     */
    private static volatile VideoCaptureController videoCaptureController;

    /**
     * Displays local and remote video inside the ViewGroup given to setVideoSurface. It is null
     * before that call and after shutdown.
     */
    private OnionView onionView;

    private MediaServicesInstance mediaEngine;

    /**
     * The last known active state of each direction. handleVideoUpdate uses these flags to react
     * only to changes, and stop() clears both.
     */
    private boolean localVideoActive = false;
    private boolean remoteVideoActive = false;



    /**
     * Registering here means EventBus delivers this handler's subscribed notifications on the main
     * thread until shutdown unregisters it.
     */
    public VideoHandler(MediaServicesInstance mediaEngine) {

        this.mediaEngine = mediaEngine;

        EventBus.getDefault().register(this);
    }

    /**
     * Double-checked locking: the first check avoids taking the lock once the controller exists.
     * The second check, under the lock, stops two threads from each creating a controller.
     */
    public static VideoCaptureController getVideoCaptureController() {

        if (videoCaptureController == null) {

            synchronized (VideoCaptureController.class) {

                if (videoCaptureController == null) {

                    videoCaptureController = new VideoCaptureController();
                }
            }
        }

        return videoCaptureController;
    }

    /**
     * Delegates to setupCamera, which falls back to the back camera when the front one is
     * requested but missing.
     */
    @Override
    public void selectCamera(CameraType cameraType) {

        setupCamera(cameraType);
    }

    @Override
    public CameraType getSelectedCamera() {

        return currentCameraType;
    }

    /**
     * The resolution is mapped first, so a null resolution throws NullPointerException in the
     * switch before anything is stored or sent to the controller.
     */
    @Override
    public void setCameraCaptureResolution(VideoResolution videoResolution) {

        videoParams = videoParamsFromResolution(videoResolution);
        cameraResolution = videoResolution;
        getVideoCaptureController().setParams(videoParams);
    }

    /**
     * Both enums are translated to controller values. Unknown values fall back to Max and
     * LandscapeOrPortrait.
     */
    @Override
    public void setVideoCapturePreference(VideoCapturePreference videoCapturePreference,
        VideoCaptureOrientation videoCaptureOrientation){

        VideoCaptureController.Preference preference = this.getPreferenceFromVideoCapturePreference(videoCapturePreference);
        VideoCaptureController.Orientation orientation = this.getOrientationFromVideoCaptureOrientation(videoCaptureOrientation);
        getVideoCaptureController().setVideoCapturePreference(preference, orientation);
    }


    @Override
    public VideoCapturePreference getVideoCapturePreference() {

        VideoCaptureController.Preference preference = getVideoCaptureController().getVideoCapturePreference();

        // Any controller preference not listed here is reported as Max.
        switch (preference){

            case Min :
                return VideoCapturePreference.VideoCapturePreference_Min;

            case Max :
                return VideoCapturePreference.VideoCapturePreference_Max;

            case p270 :
                return VideoCapturePreference.VideoCapturePreference_270p;

            case p360 :
                return VideoCapturePreference.VideoCapturePreference_360p;

            case p540 :
                return VideoCapturePreference.VideoCapturePreference_540p;

            default:
                return VideoCapturePreference.VideoCapturePreference_Max;
        }
    }

    @Override
    public VideoCaptureOrientation getVideoCaptureOrientation() {

        VideoCaptureController.Orientation orientation = getVideoCaptureController().getVideoCaptureOrientation();

        // Any other orientation is reported as LandscapeOrPortrait.
        switch (orientation){

            case LandscapeOnly :
                return VideoCaptureOrientation.VideoCaptureOrientation_LandscapeOnly;

            case LandscapeOrPortrait :
                return VideoCaptureOrientation.VideoCaptureOrientation_LandscapeOrPortrait;

            default:
                return VideoCaptureOrientation.VideoCaptureOrientation_LandscapeOrPortrait;
        }
    }

    private VideoCaptureController.Orientation getOrientationFromVideoCaptureOrientation(VideoCaptureOrientation videoCaptureOrientation){

        switch (videoCaptureOrientation){

            case VideoCaptureOrientation_LandscapeOnly:
                return VideoCaptureController.Orientation.LandscapeOnly;
            case VideoCaptureOrientation_LandscapeOrPortrait:
                return VideoCaptureController.Orientation.LandscapeOrPortrait;

            default:
                return VideoCaptureController.Orientation.LandscapeOrPortrait;
        }
    }

    private VideoCaptureController.Preference getPreferenceFromVideoCapturePreference(VideoCapturePreference videoCapturePreference){

        switch (videoCapturePreference){

            case VideoCapturePreference_Min:
                return VideoCaptureController.Preference.Min;
            case VideoCapturePreference_Max:
                return VideoCaptureController.Preference.Max;
            case VideoCapturePreference_270p:
                return VideoCaptureController.Preference.p270;
            case VideoCapturePreference_360p:
                return VideoCaptureController.Preference.p360;
            case VideoCapturePreference_540p:
                return VideoCaptureController.Preference.p540;

            default:
                return VideoCaptureController.Preference.Max;
        }
    }

    /**
     * Maps each resolution to a controller params preset. 640x480 maps to
     * LandscapePortrait_p272_30, and any resolution not listed gets p272_30.
     */
    private VideoCaptureController.Params videoParamsFromResolution(VideoResolution videoResolution) {

        switch (videoResolution) {

            case RESOLUTION_320x180:
                return VideoCaptureController.Params.p180_30;

            case RESOLUTION_480x272:
                return VideoCaptureController.Params.p272_30;

            case RESOLUTION_640x360:
                return VideoCaptureController.Params.p360_30;

            case RESOLUTION_640x480:
                return VideoCaptureController.Params.LandscapePortrait_p272_30;

            case RESOLUTION_960x540:
                return VideoCaptureController.Params.p540_30;

            case RESOLUTION_848x480:
                return VideoCaptureController.Params.p480_30;

            case RESOLUTION_1280x720:
                return VideoCaptureController.Params.p720_30;

            case RESOLUTION_1920x1080:
                return VideoCaptureController.Params.p1080_30;

            default:
                return VideoCaptureController.Params.p272_30;
        }
    }

    /**
     * Toggles based on the stored type, so FRONT requests BACK and anything else requests FRONT.
     * With only a back camera, a FRONT request falls back to BACK, and the toggle leaves the
     * camera unchanged.
     */
    @Override
    public void switchCamera() {

        CameraType cameraType = getSelectedCamera();

        if (cameraType.equals(CameraType.FRONT)) {

            selectCamera(CameraType.BACK);

        } else {

            selectCamera(CameraType.FRONT);
        }
    }

    @Override
    public VideoResolution getCameraCaptureResolution() {

        return cameraResolution;
    }

    @Override
    public void setVideoSurface(ViewGroup vg) {

        mLogger.fine("CP: setting up video surface");

        onionView = new OnionView(vg.getContext(), vg);

        // Every call adds a new view to destroyables. Earlier views stay there until shutdown, and
        // onionView always refers to the latest one.
        destroyables.add(onionView);
    }

    /**
     * The first call queries the device and caches the result for the process. The query always
     * returns a map, so even an empty result is never queried again.
     */
    public static Map<String, VideoResolution> getSupportedCameraCaptureResolutions() {

        if (supportedCameraResolutions == null) {
            supportedCameraResolutions = querySupportedVideoResolutionsOnDevice();
        }
        return supportedCameraResolutions;
    }

    private static Map<String, VideoResolution> querySupportedVideoResolutionsOnDevice() {

        Map<String, VideoResolution> supportedCameraResolutions = new HashMap<String, VideoResolution>();
        Camera.Size cameraMaximumResolution = null;

        // Find one camera, preferably front
        int chosenCamera = -1;
        int cameraCount = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraCount; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);

            // The first camera is taken, then each front-facing camera replaces it. Example with
            // camera 0 back, 1 front, 2 front: the choice goes 0, then 1, then 2. With no front
            // camera, camera 0 stays.
            if (chosenCamera == -1 || info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                chosenCamera = i;
            }
        }


        // Save resolutions only for one camera
        if (chosenCamera != -1) {

            // The camera is opened only to read its parameters and is released at once. The sizes
            // are then read from the parameters object already fetched.
            Camera camera = Camera.open(chosenCamera);

            Camera.Parameters parameters = camera.getParameters();
            camera.release();

            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            if (!sizes.isEmpty()) {

                Log.d("VideoResolutions", "Supported camera resolutions for camera " + chosenCamera + ": ");

                for (Camera.Size size : sizes) {

                    // The largest size is the one with the greatest height. A later size with an
                    // equal height does not replace it.
                    if (cameraMaximumResolution == null
                        || cameraMaximumResolution.height < size.height) {

                        cameraMaximumResolution = size;
                    }

                    Log.d("VideoResolutions", " - " + size.width + "x" + size.height);
                }

                Log.d("VideoResolutions", "Best supported camera resolutions: " + cameraMaximumResolution.width + "x" + cameraMaximumResolution.height);

                Log.d("VideoResolutions", "Supported sending resolutions: ");
                if (cameraMaximumResolution != null) {

                    for (VideoResolution resolution : VideoResolution.values()) {

                        // A preset qualifies only if both its width and height are strictly below
                        // the largest camera size. Even then, only RESOLUTION_480x272 is stored,
                        // keyed by its name, so the map holds at most one entry.
                        if (resolution.getHeight() < cameraMaximumResolution.height && resolution.getWidth() < cameraMaximumResolution.width) {

                            if (resolution == VideoResolution.RESOLUTION_480x272) {

                                supportedCameraResolutions.put(resolution.getName(), resolution);
                                Log.d("VideoResolutions", " - " + resolution.getWidth() + "x" + resolution.getHeight());
                            }
                        }
                    }
                }
            }
        }

        return supportedCameraResolutions;
    }


    /**
     * Selects the stored camera and shows both previews. The active flags are left as they are, so
     * later video updates still see each direction as becoming active and connect it.
     */
    private void start() {

        setupCamera(currentCameraType);
        startLocalVideo();
        startRemoteVideo();
    }

    private void startRemoteVideo() {

        if (onionView != null) onionView.setRemoteVideoHidden(false);
    }

    private void startLocalVideo() {

        if (onionView != null) onionView.setLocalVideoHidden(false);
    }

    /**
     * Hides both previews without releasing the camera or detaching any sink.
     */
    private void stop() {

        stopLocalVideo();
        stopRemoteVideo();
        // The next call's video starts from inactive, so it is wired again.
        localVideoActive = false;
        remoteVideoActive = false;
    }

    private void stopRemoteVideo() {

        if (onionView != null)  onionView.setRemoteVideoHidden(true);
    }

    private void stopLocalVideo() {

        if (onionView != null) onionView.setLocalVideoHidden(true);
    }


    /**
     * Front is chosen only when it was requested and is present. Otherwise the back camera is
     * taken if present. If neither applies, or the controller throws, currentCameraType and
     * videoMode keep their previous values and only a log entry is written.
     */
    private VideoMode setupCamera(CameraType cameraType) {

        VideoCaptureController vcc = getVideoCaptureController();
        try {

            if (vcc.hasVideoCamera(VideoCamera.Front) && cameraType ==CameraType.FRONT) {

                currentCameraType = CameraType.FRONT;
                videoMode = VideoMode.SEND_RECEIVE;

                onCameraSelected(VideoCamera.Front);
                mLogger.fine("CP:VideoHandler: Selected front camera");

            } else if (vcc.hasVideoCamera(VideoCamera.Back)) {

                currentCameraType = CameraType.BACK;
                videoMode = VideoMode.SEND_RECEIVE;

                onCameraSelected(VideoCamera.Back);
                mLogger.fine("CP:VideoHandler: Selected rear camera");

            } else {

                mLogger.severe("Could not acquire any camera!");
            }

        } catch (VideoCaptureException ce) {

            mLogger.severe("Camera can't be set. Error: " + ce.getMessage());
        }

        return videoMode;
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void handleVideoUpdate(VideoUpdatedNotification notification) {

        int vChannelId = notification.getVideoChannelId();

        mLogger.fine("CP:VideoHandler - video update received for channelId = " + vChannelId + ", direction = " + notification.getMediaDirection());

        // Only a real channel with a defined direction is compared with the flags. A valid channel
        // with an UNDEFINED direction is ignored entirely.
        if ((notification.getVideoChannelId() != -1) && (notification.getMediaDirection() != MediaDirection.UNDEFINED)) {

            // Each flag is updated right after its start or stop, so a repeated identical
            // notification causes no further action.
            boolean localIsNotActive        = !notification.isLocalVideoActive() && localVideoActive;
            boolean localIsBecomingActive   = notification.isLocalVideoActive() && !localVideoActive;
            boolean remoteIsNotActive       = !notification.isRemoteVideoActive() && remoteVideoActive;
            boolean remoteIsBecomingActive  = notification.isRemoteVideoActive() && !remoteVideoActive;

            if (localIsNotActive) {

                mLogger.fine("CP: VideoHandler: local is now inactive");
                stopLocalVideo();
                localVideoActive = false;
            }

            if (remoteIsNotActive) {

                mLogger.fine("CP: VideoHandler: remote is now inactive");
                stopRemoteVideo();
                remoteVideoActive = false;
            }

            if (localIsBecomingActive) {

                mLogger.fine("CP: VideoHandler: local is now active");
                startLocalVideo();
                startVideoTransmission(vChannelId);
                localVideoActive = true;
            }

            if (remoteIsBecomingActive) {

                mLogger.fine("CP: VideoHandler: remote is now active");
                startRemoteVideo();
                startVideoReception(vChannelId);
                remoteVideoActive = true;
            }

            // At most one event is posted per update, and remote changes take precedence. If both
            // directions change, only VIDEO_ENABLED_STATE_CHANGE is sent. Example: with both flags
            // false, a notification with local true and remote false on channel 5 shows the local
            // preview, connects capture to channel 5 and posts VIDEO_MUTE_STATE_CHANGE with false.
            if (remoteIsBecomingActive || remoteIsNotActive) {

                doPublishNotification(MediaNotification.Event.VIDEO_ENABLED_STATE_CHANGE, remoteIsBecomingActive);

            } else if (localIsBecomingActive || localIsNotActive) {

                doPublishNotification(MediaNotification.Event.VIDEO_MUTE_STATE_CHANGE, localIsNotActive);
            }
        }

        // stop() hides both views and clears localVideoActive and remoteVideoActive.
        if (notification.getVideoChannelId() == -1) {

            stop();
        }
    }

    /**
     * START shows both previews and selects the camera; any other stream value stops video.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void handleVideoStreamRequest(VideoStreamNotification notification) {

        mLogger.fine("CP:VideoHandler - video stream request received [" + notification.getStream() +"]");

        if (VideoStreamNotification.Stream.START.equals(notification.getStream())) {

            start();

        } else {

            stop();
        }
    }



    /**
     * Without a view nothing is connected and no camera is selected here. Otherwise the camera is
     * selected last, after the controller has the local preview layer and the channel's local
     * sink.
     */
    private void startVideoTransmission(int channelId) {

        mLogger.fine("CP:VideoHandler - starting transmitting");

        if (onionView != null) {

            VideoCaptureController vcc = getVideoCaptureController();
            VideoInterface videoInterface = mediaEngine.getVideoInterface();

            VideoSink sink = videoInterface.getLocalVideoSink(channelId);

            vcc.setLocalVideoLayer(onionView.getVideoLayerLocal());
            vcc.getVideoSource().setVideoSink(sink);

            setupCamera(currentCameraType); // this will enable the camera
        }
    }

    /**
     * Selection completes through a callback. On success the local preview is shown for a real
     * camera and hidden for null, which shutdown passes. Errors are only logged.
     */
    private void onCameraSelected(final VideoCamera videoCamera) {

        VideoCaptureController vcc = getVideoCaptureController();

        vcc.useVideoCamera(videoCamera, new VideoCaptureCompletionHandler() {

            @Override
            public void onSuccess() {

                if (onionView != null) {

                    onionView.setLocalVideoHidden(videoCamera == null);
                }

                mLogger.fine("CP:VideoHandler - capturing camera");
            }

            @Override
            public void onError(VideoCaptureException e) {

                mLogger.fine("CP:VideoHandler - error capturing camera");
            }
        });
    }

    /**
     * Connects the channel's remote source to the view's remote sink only when both exist. The
     * source is kept in destroyables so shutdown destroys it, and each activation adds another
     * entry.
     */
    private void startVideoReception(int channelId) {

        mLogger.fine("CP:VideoHandler - starting receiving");

        VideoInterface videoInterface = mediaEngine.getVideoInterface();
        VideoSource remoteVideoSource = videoInterface.getRemoteVideoSource(channelId);

        if ((remoteVideoSource != null) && (onionView != null)) {

            remoteVideoSource.setVideoSink(onionView.getRemoteVideoSink());

            destroyables.add(remoteVideoSource);
        }
    }

    /**
     * Any type other than FRONT is checked as the back camera.
     */
    @Override
    public boolean hasVideoCameraAtPosition(CameraType cameraType) {

        boolean retValue = false;

        VideoCaptureController vcc = getVideoCaptureController();

        try {

            // Any exception thrown by the controller is reported as no camera.
            retValue = vcc.hasVideoCamera(cameraType == CameraType.FRONT ? VideoCamera.Front : VideoCamera.Back);

        } catch (Exception ce) {

            mLogger.warning("CP: Unable to check for cameras: "+ce.getMessage());

            retValue = false; //Cant check for cameras so sending false
        }

        return retValue;
    }

    public boolean hasCamera() {

        boolean retValue = false;

        VideoCaptureController vcc = getVideoCaptureController();

        try {

            // The back camera is checked only when the front check returns false.
            if (vcc.hasVideoCamera(VideoCamera.Front) || vcc.hasVideoCamera(VideoCamera.Back)) {

                retValue = true;
            }

        } catch (Exception ce) {

            mLogger.warning("CP: Unable to check for cameras: "+ce.getMessage());

            retValue = false; //Cant check for cameras so sending false
        }

        return retValue;
    }

    /**
     * Wraps the event and its new state in a MediaNotification and posts it on the default
     * EventBus. This handler's own subscriptions take other notification types, so it does not
     * receive the post itself.
     */
    private void doPublishNotification(MediaNotification.Event event, boolean state) {

        doNotify(new MediaNotification(event).setMediaStateChanged(state));
    }

    private void doNotify(MediaNotification notification) {

        EventBus.getDefault().post(notification);
    }

    /**
     * Unregisters first so no event handler runs during teardown. It then deselects the camera,
     * destroys each kept view and remote source, and drops the view so later view steps are
     * skipped.
     */
    public void shutdown() {

        EventBus.getDefault().unregister(this);

        onCameraSelected(null);
        destroy();

        onionView = null;
    }

    private void destroy() {

        mLogger.fine("CP:VideoHandler - destroying video rendering resources [" + destroyables.size() + "]");

        // Resources are destroyed in the order they were added: views from setVideoSurface and
        // remote sources from startVideoReception.
        for (Destroyable destroyable : destroyables) {

            destroyable.destroy();
        }

        mLogger.fine("CP:VideoHandler - destroyed video rendering resources");
    }

}
