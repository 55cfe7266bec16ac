/*
 * A video surface view that reads its direction, style, corner radius and border width from XML
 * attributes and exposes them to the call-provider base class. Only the constructors taking an
 * AttributeSet read those attributes. The single-argument constructor keeps the field defaults.
 * Style values are translated to and from the call provider's own style enum by constant name.
 */
package com.jaltatia.ocs.Services.Device.Video;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.jaltatia.callprovider.view.AbstractVideoSurfaceView;
import com.jaltatia.ocs.R;
import com.jaltatia.ocs.Services.Device.Video.Enums.VideoSurfaceDirection;
import com.jaltatia.ocs.Services.Device.Video.Enums.VideoSurfaceStyle;

public class VideoSurfaceView extends AbstractVideoSurfaceView {
    /**
     * These integer codes are what init compares the styleable attribute values against.
     */
    public static int VIDEO_SURFACE_STYLE_FIXED = 0;
    public static int VIDEO_SURFACE_STYLE_MOVABLE_CORNER = 1;
    public static int VIDEO_SURFACE_DIRECTION_RECEIVE = 0;
    public static int VIDEO_SURFACE_DIRECTION_TRANSMIT = 1;
    private VideoSurfaceStyle videoStyle = VideoSurfaceStyle.FIXED;
    /**
     * The field default is TRANSMIT, but init falls back to RECEIVE when the attribute is absent.
     * An inflated view without videoDirection therefore receives, while one built from a Context
     * alone transmits.
     */
    private VideoSurfaceDirection videoDirection = VideoSurfaceDirection.TRANSMIT;
    private int videoCornerRadius = 0;
    private int videoBorderWidth = 0;

    public VideoSurfaceView(Context context) {
        super(context);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init (attrs);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init (attrs);
    }


    private void init (AttributeSet attrs) {
        // Both default style arguments are 0, so no default style attribute or style resource
        // supplies values.
        TypedArray videoSurfaceAttributes = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.VideoSurfaceView,
                0,
                0
        );

        int attributeValue = videoSurfaceAttributes.getInteger(R.styleable.VideoSurfaceView_videoDirection, VIDEO_SURFACE_DIRECTION_RECEIVE);

        // Read the rounded corner and frame border width from a template
        videoCornerRadius = videoSurfaceAttributes.getInteger (R.styleable.VideoSurfaceView_videoCornerRadius, 0);
        videoBorderWidth = videoSurfaceAttributes.getInteger (R.styleable.VideoSurfaceView_videoBorderWidth, 0);

        // An unrecognised value such as 5 matches neither branch and leaves the field at its
        // TRANSMIT default. The same holds for the style below, which keeps FIXED.
        if (attributeValue == VIDEO_SURFACE_DIRECTION_RECEIVE) {
            setVideoDirection(VideoSurfaceDirection.RECEIVE);
        }
        else if (attributeValue == VIDEO_SURFACE_DIRECTION_TRANSMIT) {
            setVideoDirection(VideoSurfaceDirection.TRANSMIT);
        }

        attributeValue = videoSurfaceAttributes.getInteger(R.styleable.VideoSurfaceView_videoStyle, VIDEO_SURFACE_STYLE_FIXED);

        if (attributeValue == VIDEO_SURFACE_STYLE_FIXED) {
            setVideoStyle(VideoSurfaceStyle.FIXED);
        }
        else if (attributeValue == VIDEO_SURFACE_STYLE_MOVABLE_CORNER){
            setVideoStyle(VideoSurfaceStyle.MOVABLE_CORNER);
        }
        // The TypedArray must not be read after recycling, so this stays after the last
        // getInteger.
        videoSurfaceAttributes.recycle();
    }

    public VideoSurfaceStyle getVideoStyle() {
        return videoStyle;
    }

    public void setVideoStyle (VideoSurfaceStyle videoStyle) {
        this.videoStyle = videoStyle;

    }

    public VideoSurfaceDirection getVideoDirection() {
        return videoDirection;
    }

    public void setVideoDirection (VideoSurfaceDirection videoDirection) {
        this.videoDirection = videoDirection;
    }

    @Override
    public boolean isTransmitting () {
        // Any direction other than TRANSMIT, including RECEIVE, reports false.
        return videoDirection == VideoSurfaceDirection.TRANSMIT;
    }

    @Override
    public com.jaltatia.callprovider.cp.handlers.videodisplay.enums.VideoSurfaceStyle getInternalVideoSurfaceStyle() {
        // valueOf by name needs both enums to share constant names. A name missing from the target
        // enum throws IllegalArgumentException.
        return com.jaltatia.callprovider.cp.handlers.videodisplay.enums.VideoSurfaceStyle.valueOf(videoStyle.name());
    }

    @Override
    public void setInternalVideoSurfaceStyle(com.jaltatia.callprovider.cp.handlers.videodisplay.enums.VideoSurfaceStyle videoStyle) {
        // The same name-based mapping applies in reverse, with the same exception for a name this
        // enum lacks.
        this.videoStyle = VideoSurfaceStyle.valueOf(videoStyle.name());
    }

    @Override
    public int getVideoCornerRadius() {
        // The value is the raw integer from the attribute; this class does no unit conversion.
        return this.videoCornerRadius;
    }

    @Override
    public int getVideoBorderWidth() {
        return this.videoBorderWidth;
    }

}
