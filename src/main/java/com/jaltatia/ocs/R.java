package com.jaltatia.ocs;

/**
 * Generated class for resources
 */
public final class R {

    private R() {}

    /**
     * class for attributes resources
     */
    public static final class attr {

        public static int videoBorderWidth = 2130969937;

        public static int videoCornerRadius = 2130969938;

        public static int videoDirection = 2130969939;

        public static int videoStyle = 2130969940;

        private attr() {}
    }

    /**
     * class for drawable resources
     */
    public static final class drawable {

        public static int cursor = 2131230851;

        public static int pause = 2131230982;
        
        private drawable() {}
    }

    /**
     * class for id resources
     */
    public static final class id {
        public static int Fixed = 2131296261;
        public static int MovableCorner = 2131296263;
        public static int Receive = 2131296265;
        public static int Transmit = 2131296273;

        private id() {}
    }

    /**
     * class for string resources
     */
    public static final class string {
        public static int app_name = 2131820586;
        public static int web_voice = 2131820904;

        private string() {}
    }

    /**
     * class for styleable resources
     */
    public static final class styleable {

        public static int VideoSurfaceView_videoBorderWidth = 0;

        public static int[] VideoSurfaceView = {
                R.attr.videoBorderWidth,
                R.attr.videoCornerRadius,
                R.attr.videoDirection,
                R.attr.videoStyle
                };

        public static int VideoSurfaceView_videoCornerRadius = 1;
        public static int VideoSurfaceView_videoDirection = 2;
        public static int VideoSurfaceView_videoStyle = 3;

        private styleable() {}
    }
}
