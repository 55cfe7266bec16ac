package com.jaltatia.clientservices.media.gui;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's EGL as PlaneEGLConfigChooser probes it once per process. The host has
 * no EGL (EGLContext.getEGL() gives nothing), so the probe finds no OpenGL ES configuration: the
 * client version stays below 2 and PlaneViewGroup builds no GL surface and no renderer. The views
 * and planes of the video display are built; nothing is drawn by GL. Tests that build the video
 * display name it in {@code @Config(shadows = ...)}.
 */
@Implements(PlaneEGLConfigChooser.class)
public class ShadowPlaneEGLConfigChooser {

    @Implementation
    protected static void __staticInitializer__() {
        // No EGL display to probe.
    }
}
