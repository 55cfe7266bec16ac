package com.jaltatia.callprovider.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jaltatia.callprovider.cp.handlers.videodisplay.enums.VideoSurfaceStyle;

/**
 * A custom view for drawing local or remote video.
 */
public abstract class AbstractVideoSurfaceView extends LinearLayout{

    /**
     * Create new instance of AbstractVideoSurfaceView.
     *
     * @param context  Context
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a reference to a style resource
     *                 that supplies default values for the view.
     */
    public AbstractVideoSurfaceView(final Context context, final AttributeSet attrs, final int defStyle) {
        // Used when the view is inflated with a theme style attribute. A defStyle of 0 applies no
        // default style.
        super(context, attrs, defStyle);
    }

    /**
     * Create new instance of AbstractVideoSurfaceView.
     *
     * @param context Context
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public AbstractVideoSurfaceView(final Context context, final AttributeSet attrs) {
        // The layout inflater calls this constructor for XML declarations, so concrete subclasses
        // need to keep a matching two-argument constructor.
        super(context, attrs);
    }

    /**
     * Create new instance of AbstractVideoSurfaceView.
     *
     * @param context Context
     */
    public AbstractVideoSurfaceView(Context context) {
        // Used when the view is created from code, with no XML attributes.
        super(context);
    }

    /**
     * Get the width of border of {@link VideoSurfaceView}.
     *
     * @return {@link VideoSurfaceView} width of border value.
     */
    public abstract int getVideoBorderWidth();

    /**
     * Get the corner radius value of {@link VideoSurfaceView}.
     *
     * @return {@link VideoSurfaceView} corner radius value.
     */
    public abstract int getVideoCornerRadius();

    /**
     * Get information about {@link VideoSurfaceView} if transmitting the video.
     *
     * @return {@link VideoSurfaceView} value of if is sending the video.
     */
    public abstract boolean isTransmitting();

    /**
     * Set internal {@link VideoSurfaceStyle} for {@link VideoSurfaceView}.
     *
     * @param videoSurfaceStyle the internal video surface style.
     */
    public abstract void setInternalVideoSurfaceStyle(final VideoSurfaceStyle videoSurfaceStyle);

    /**
     * Get internal {@link VideoSurfaceStyle} of {@link VideoSurfaceView}.
     *
     * @return internal video surface style.
     */
    public abstract VideoSurfaceStyle getInternalVideoSurfaceStyle();
}
