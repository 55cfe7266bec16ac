/*
 * Builds VideoSurfaceView from Robolectric attribute sets to check how layout attributes map to
 * its direction, style, corner radius and border width, and what it falls back to when none are
 * given. Values are supplied as the strings a layout file would carry, and are read back through
 * the view's getters.
 */
package com.jaltatia.ocs.Services.Device.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltatia.ocs.R;
import com.jaltatia.ocs.Services.Device.Video.Enums.VideoSurfaceDirection;
import com.jaltatia.ocs.Services.Device.Video.Enums.VideoSurfaceStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoSurfaceViewTest {

    @Test
    public void attributesGiveDirectionStyleCornerRadiusAndBorderWidth() {
        // Enum attributes use the names "Transmit" and "MovableCorner", and the numbers come back
        // unchanged: "12" reads as 12 and "3" as 3.
        VideoSurfaceView view = new VideoSurfaceView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.videoDirection, "Transmit")
                .addAttribute(R.attr.videoStyle, "MovableCorner")
                .addAttribute(R.attr.videoCornerRadius, "12")
                .addAttribute(R.attr.videoBorderWidth, "3")
                .build());
        assertEquals(VideoSurfaceDirection.TRANSMIT, view.getVideoDirection());
        assertTrue(view.isTransmitting());
        assertEquals(VideoSurfaceStyle.MOVABLE_CORNER, view.getVideoStyle());
        // The view keeps its public style and a matching internal style from the call provider
        // package, and MOVABLE_CORNER maps to the constant of the same name there.
        assertEquals(com.jaltatia.callprovider.cp.handlers.videodisplay.enums.VideoSurfaceStyle.MOVABLE_CORNER,
                view.getInternalVideoSurfaceStyle());
        assertEquals(12, view.getVideoCornerRadius());
        assertEquals(3, view.getVideoBorderWidth());
    }

    @Test
    public void anInflatedViewWithoutAttributesReceivesFixed() {
        // An empty attribute set yields RECEIVE, which makes isTransmitting false, FIXED style and
        // corner radius 0; the border width default is not checked.
        VideoSurfaceView view = new VideoSurfaceView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        assertEquals(VideoSurfaceDirection.RECEIVE, view.getVideoDirection());
        assertFalse(view.isTransmitting());
        assertEquals(VideoSurfaceStyle.FIXED, view.getVideoStyle());
        assertEquals(0, view.getVideoCornerRadius());
    }
}
