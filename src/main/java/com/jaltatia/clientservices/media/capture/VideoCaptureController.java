package com.jaltatia.clientservices.media.capture;

import android.content.Context;

import com.jaltatia.clientservices.media.Logger;
import com.jaltatia.clientservices.media.MediaServicesInstance;
import com.jaltatia.clientservices.media.Utils;
import com.jaltatia.clientservices.media.gui.Destroyable;
import com.jaltatia.clientservices.media.gui.VideoLayerLocal;
import com.jaltatia.clientservices.media.gui.VideoSource;

/**
 * Controller for any local media capture device.
 * It also defines common video capture parameters such
 * as resolution and frame rate.
 */
public class VideoCaptureController implements Destroyable {
    private static final Logger mLog = Logger.getInstance(VideoCaptureController.class);
    protected final static String Tag = "VideoCaptureController";

    /**
     * Capture parameters.
     * Arguments are: input size, output size, frame-rate, rotate, scale.
     */
    public enum Params {
        /**
         * Three-value entries keep the output size equal to the input. For example, p720_30
         * captures and outputs 1280x720 at 30 fps with no rotate or scale.
         */
        p1080_30(1920, 1080, 30),
        p1080_15(1920, 1080, 15),

        p720_30(1280, 720, 30),
        p720_15(1280, 720, 15),

        /**
         * Output differs from input here: 1280x960 in, 960x540 out.
         */
        p540_30(1280, 960, 960, 540, 30),
        p540_30_native(960, 540, 30),
        p540_15(1280, 960, 960, 540, 15),

        p480_30(848, 480, 30),
        p480_15(848, 480, 15),

        p360_30(640, 360, 30),
        p360_15(640, 360, 15),

        /**
         * 640x360 in, 624x352 out.
         */
        p352_30(640, 360, 624, 352, 30),
        p352_15(640, 360, 624, 352, 15),

        // 4:3 input
        p272_30(640, 480, 480, 270, 30),
        p272_15(640, 480, 480, 270, 15),

        p240_30(320, 240, 30),
        p240_15(320, 240, 15),

        p180_30(320, 240, 320, 180, 30),
        p180_15(320, 240, 320, 180, 15),


        /**
         * LandscapePortrait entries set rotate. The p540 and p272 ones also set scale, e.g.
         * 1280x720 in, 960x540 out.
         */
        LandscapePortrait_p1080_30(1920, 1080, 1920, 1080, 30, true, false),
        LandscapePortrait_p1080_15(1920, 1080, 1920, 1080, 15, true, false),

        LandscapePortrait_p720_30(1280, 720, 1280, 720, 30, true, false),
        LandscapePortrait_p720_15(1280, 720, 1280, 720, 15, true, false),

        LandscapePortrait_p540_30(1280, 720, 960, 540, 30, true, true),
        LandscapePortrait_p540_15(1280, 720, 960, 540, 15, true, true),

        // 4:3 input
        LandscapePortrait_p272_30(640,480, 480,270,30, true, true),
        LandscapePortrait_p272_15(640, 480, 480, 270, 15, true, true);

        /**
         * The output size defaults to the input size; rotate and scale are off.
         */
        Params(int inputWidth, int inputHeight, int frameRate) {
            this(inputWidth, inputHeight, inputWidth, inputHeight, frameRate, false, false);
        }

        /**
         * Rotate and scale are off.
         */
        Params(int inputWidth, int inputHeight, int outputWidth, int outputHeight, int frameRate) {
            this(inputWidth, inputHeight, outputWidth, outputHeight, frameRate, false, false);
        }

        Params(int inputWidth, int inputHeight, int outputWidth, int outputHeight, int frameRate, boolean rotate, boolean scale) {
            this.inputWidth = inputWidth;
            this.inputHeight = inputHeight;
            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;
            this.framesPerSecond = frameRate;
            this.outputRotate = rotate;
            this.outputScale = scale;
        }

        public final int inputWidth;
        public final int inputHeight;
        public final int outputWidth;
        public final int outputHeight;
        public final int framesPerSecond;
        public final boolean outputRotate;
        public final boolean outputScale;
    }

    /**
     * Controls the size/rate capture preference
     */
    public enum Preference {
        Max, // highest
        p1080,
        p720,
        p540,
        p480,
        p360,
        p270,
        Min  // smallest size
    }

    /**
     * Controls the size/rate capture orientation
     * LandScapeOnly: force landscape.
     * LandScapeOrPortrait: preserve orientation.
     */
    public enum Orientation {
        LandscapeOnly,
        LandscapeOrPortrait
    }

    public VideoCaptureController() {
        this(null);
    }

    public VideoCaptureController(Context context) {
        String str1080p = Utils.getSystemProperty("jaltatia.video.allow1080p");
        String str720p = Utils.getSystemProperty("jaltatia.video.allow720p");
        String str540P = Utils.getSystemProperty("jaltatia.video.allow540p");
        String str480P = Utils.getSystemProperty("jaltatia.video.allow480p");
        // Only the exact value "1" enables a resolution.
        m_bAllow1080p = str1080p.equals("1");
        m_bAllow720p = str720p.equals("1");
        m_bAllow540p = str540P.equals("1");
        m_bAllow480p = str480P.equals("1");

        // Create capturer in following order:
        //   forced capturer from "jaltatia.video.camera" (1, 2 with context, ndk)
        //   else if VantagePlatform2 then Vantage capturer
        //   else if VantagePlatform3 then NDK cameraNDK capturer
        //   if none of these could be created, camera1 capturer
        mLog.logI(Tag, "Creating m_capturer");

        // check for desired manual capturer override
        String strCamera = Utils.getSystemProperty("jaltatia.video.camera");
        // Precedence: "1" wins. "2" counts only when a context was given; otherwise it falls
        // through to the platform default like any other value.
        boolean bForceCaptureCamera1 = strCamera.equals("1");
        boolean bAvailableCamera2 = context != null; //Camera2 needs a context
        boolean bForceCaptureCamera2 = bAvailableCamera2 && strCamera.equals("2");
        boolean bForceCaptureCamera2Ndk = strCamera.equals("ndk");

        // check for force override
        if (bForceCaptureCamera1){
            mLog.logI(Tag, "Forcing camera1 capturer");
            // Not in a try, so a failure here reaches the caller with no fallback.
            m_capturer = new Camera1Capturer();
        }
        else if (bForceCaptureCamera2){
            mLog.logI(Tag, "Forcing camera2 capturer");
            m_capturer = new Camera2Capturer(context);
        }
        else if (bForceCaptureCamera2Ndk) {
            try {
                mLog.logI(Tag, "Forcing cameraNdk capturer");
                // On failure the platform default below runs; on VantagePlatform3 that tries
                // Camera2Ndk a second time.
                m_capturer = new Camera2Ndk();
            }
            catch (Exception exc) {
                mLog.logW(Tag, "Failed to create cameraNdk, fallback to default capture");
                m_capturer = null;
            }
        }

        // check for default capturer
        if (m_capturer == null) {
            // check for Vantage phone
            if (MediaServicesInstance.IsVantagePlatform2()) {
                try {
                    mLog.logI(Tag, "Using Vantage camera capturer");
                    // If this throws, Camera2Ndk is not tried; the camera1 capturer is used.
                    m_capturer = new VantageCapturer();
                }
                catch (Exception exc) {
                    mLog.logW(Tag, "Failed to create VantageCapturer, fallback to default capturer");
                    m_capturer = null;
                }
            }
            else if (MediaServicesInstance.IsVantagePlatform3()) {
                try {
                    mLog.logI(Tag, "Using cameraNdk capturer");
                    m_capturer = new Camera2Ndk();
                }
                catch (Exception exc) {
                    mLog.logW(Tag, "Failed to create cameraNdk, fallback to default capturer");
                    m_capturer = null;
                }
            }
        }

        // check for default cam1
        if (m_capturer == null) {
            mLog.logI(Tag, "Using camera1 capturer");
            // Last resort, and not in a try.
            m_capturer = new Camera1Capturer();
        }

        // set "default" capture configuration
        setVideoCapturePreference(Preference.Max, Orientation.LandscapeOnly);
    }

    /**
     * Get the video source.
     * @return Feed provided by this VideoCaptureController.
     */
    public VideoSource getVideoSource() {
        VideoSource source = null;
        if (m_capturer != null) {
            source = m_capturer.getVideoSource();
        }
        return source;
    }

    /**
     * Set Blur Bars state.
     *
     * @param blurBars true to enable blur bar processing.
     */
    public void setBlurBars(boolean blurBars) {
        if (m_capturer != null) {
            m_capturer.setBlurBars(blurBars);
        }
    }

    public void setLocalVideoLayer(VideoLayerLocal localVideoLayer) {
        if (m_capturer != null) {
            m_capturer.setLocalVideoLayer(localVideoLayer);
        }
    }

    /**
     * Set a new capture parameterization.
     *
     * @param params capture parameters.
     */
    public void setParams(Params params) {
        // params must not be null, since name() is called before anything else.
        mLog.logI("setParams", params.name());

        if (m_capturer != null) {
            m_capturer.setParams(params);
        }
        // Kept even when a capturer exists, so getParams still has a value after destroy.
        m_Params = params;
    }

    /**
     * Get current capture parameters.
     */
    public Params getParams() {
        if (m_capturer != null) {
            return m_capturer.getParams();
        }
        else {
            return m_Params;
        }
    }

    /**
     * Checks run in this order: ChromeOS without 270p support, then VantagePlatform3, then
     * VantagePlatform2, then the defaults. Only the default branch looks at orient.
     */
    private Params bestParamsForPreferenceWithOrientation(Preference pref, Orientation orient) {
        final boolean isLandscapePortrait = orient == Orientation.LandscapeOrPortrait;

        // ** START device profile specific preferences **
        if (MediaServicesInstance.IsChromeOSPlatform() && !MediaServicesInstance.Supports270pCapture()) {
            // Any preference and orientation gets 320x240 in, 320x180 out.
            return Params.p180_30;
        }
        // ** END device profile specific preferences **

        // ** START video platform preferences **
        if (MediaServicesInstance.IsVantagePlatform3()) {
            // Only two results: Max and p1080 give 1080p at 30 fps, and every other preference,
            // including Min, gives 720p at 30 fps.
            switch (pref) {
                case Max:
                case p1080:
                    return Params.p1080_30;
                default: //rest including HD
                    return Params.p720_30;
            }
        }
        if (MediaServicesInstance.IsVantagePlatform2()) {
            // Cases fall through on purpose, and the first allowed size stops the walk. For
            // example, p720 with 720p off and 540p on gives p540_30_native, and Max with all flags
            // off gives p360_30. 720p runs at 15 fps while the lower sizes run at 30; p270 and Min
            // go straight to p360_15.
            switch (pref) {
                case Max:
                case p1080:
                case p720:
                    // use 720p if the platform allows it, else fall through to lower resolutions
                    if (m_bAllow720p) {
                        return Params.p720_15;
                    }
                case p540:
                    // use 540p if the platform allows it, else fall through to lower resolutions
                    if (m_bAllow540p) {
                        return Params.p540_30_native;
                    }
                case p480:
                    if (m_bAllow480p) {
                        return Params.p480_30;
                    }
                case p360:
                    return Params.p360_30;
                default:
                    return Params.p360_15;         //select min resolution at 15 fps
            }
        }
        // ** END video platform preferences **


        // ** START default preferences **
        // Higher preferences use 540p where capture supports it, everything else uses 272p.
        switch (pref) {
            case Max:
            case p1080:
            case p720:
            case p540:
                // Without 540p support these preferences drop to 272p, like the lower ones.
                if (MediaServicesInstance.Supports540pCapture()) {
                    return isLandscapePortrait ? Params.LandscapePortrait_p540_30 : Params.p540_30;
                }
                break;
            default:
                break;
        }
        // ** END default preferences **

        return isLandscapePortrait ? Params.LandscapePortrait_p272_30 : Params.p272_30;
    }

    /**
     * Set video capture preference - picks "best" params.
     *
     * @param pref determines best capture preference.
     */
    public void setVideoCapturePreference(Preference pref, Orientation orient) {
        // pref and orient must not be null.
        mLog.logI("setVideoCapturePreference", pref.name() + " " + orient.name());

        // Pick best params based on current platform
        final Params params = bestParamsForPreferenceWithOrientation(pref, orient);

        // Apply chosen params
        setParams(params);

        // cache current preference, orientation
        m_Preference = pref;
        // Cached only after setParams returns, so a throw there leaves the previous preference in
        // place.
        m_Orientation = orient;
    }

    /**
     * Get video capture preference.
     *
     * @return current preference, if set, else null.
     */
    public Preference getVideoCapturePreference() {
        // The constructor sets Max, so this is non-null once the object exists.
        return m_Preference;
    }

    /**
     * Get current capture orientation.
     *
     * @return current orientation, if set, else null
     */
    public Orientation getVideoCaptureOrientation() {
        return m_Orientation;
    }

    /**
     * Get the capture frame rate requested by the application.
     * This is handy for figuring out capture/deliver conversion.
     *
     * Example: the capture frame rate is 30fps and the deliver frame rate is 15fps, or the
     * capture frame rate is 15fps and the deliver frame rate is 5fps.
     *
     * @return Requested capture frame rate.
     */
    public int getRequestedCaptureFrameRate() {
        // Returns 0 when there is no capturer, e.g. after destroy.
        int rate = 0;
        if (m_capturer != null) {
            rate = m_capturer.getRequestedCaptureFrameRate();
        }
        return rate;
    }

    /**
     * Get the deliver frame rate requested by the application.
     * This is handy for figuring out capture/deliver conversion.
     *
     * Example: the capture frame rate is 30fps and the deliver frame rate is 15fps, or the
     * capture frame rate is 15fps and the deliver frame rate is 5fps.
     *
     * @return Requested deliver frame rate.
     */
    public int getRequestedDeliverFrameRate() {
        int rate = 0;
        if (m_capturer != null) {
            rate = m_capturer.getRequestedDeliverFrameRate();
        }
        return rate;
    }

    /**
     * Get the capture frame rate supported by the camera.
     *
     * @return Measured capture frame rate.
     */
    public int getMeasuredCaptureFrameRate() {
        int rate = 0;
        if (m_capturer != null) {
            rate = m_capturer.getMeasuredCaptureFrameRate();
        }
        return rate;
    }

    /**
     * Get the deliver frame rate supported by the camera.
     *
     * @return Measured deliver frame rate.
     */
    public int getMeasuredDeliverFrameRate() {
        int rate = 0;
        if (m_capturer != null) {
            rate = m_capturer.getMeasuredDeliverFrameRate();
        }
        return rate;
    }

    /**
     * A second call does nothing. Afterwards the delegating methods return 0, false or null or do
     * nothing, and getParams falls back to the last params set.
     */
    public void destroy() {
        if (m_capturer != null) {
            mLog.logI(Tag, "Destroying m_capturer");
            m_capturer.destroy();
            m_capturer = null;
        }
    }

    public boolean hasVideoCamera(VideoCamera cameraType) throws VideoCaptureException {
        boolean result = false;
        if (m_capturer != null) {
            result = m_capturer.hasVideoCamera(cameraType);
        }
        return result;
    }
    public void useVideoCamera(VideoCamera cameraType, VideoCaptureCompletionHandler callback) {
        if (m_capturer != null) {
            m_capturer.useVideoCamera(cameraType, callback);
        }
    }

    private Params m_Params;
    private Preference m_Preference;
    private Orientation m_Orientation;

    private boolean m_bAllow1080p = false;
    private boolean m_bAllow720p = false;
    private boolean m_bAllow540p = false;
    private boolean m_bAllow480p = false;

    /**
     * Non-null from the end of the constructor until destroy.
     */
    private ICameraCapturer m_capturer = null;  //Camera1Capturer, Camera2Capturer, Camera2Ndk or VantageCapturer
}
