/*
 * Fixed width and height pairs in pixels, which getName formats; for example, RESOLUTION_1280x720
 * gives "1280x720".
 */
package com.jaltatia.callprovider.enums;

/**
 * Camera capture resolutions.
 */
public enum VideoResolution {
    RESOLUTION_320x180(320, 180),
    RESOLUTION_480x272(480, 272),
    RESOLUTION_640x360(640, 360),
    RESOLUTION_640x480(640, 480),
    RESOLUTION_960x540(960, 540),
    /**
     * Declared after 960x540, so ordinal order is not size order; compare getWidth and getHeight
     * instead.
     */
    RESOLUTION_848x480(848, 480),
    RESOLUTION_1280x720(1280, 720),
    RESOLUTION_1920x1080(1920, 1080);

    private final int mWidth;
    private final int mHeight;

    VideoResolution(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * @return the resolution as "widthxheight", e.g. "480x272"
     */
    public String getName() {
        return mWidth + "x" + mHeight;
    }
}
