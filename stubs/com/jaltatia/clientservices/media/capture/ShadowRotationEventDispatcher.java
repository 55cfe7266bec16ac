package com.jaltatia.clientservices.media.capture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/**
 * Stand-in for the device's window manager rotation watcher. RotationEventDispatcher's constructor
 * registers an IRotationWatcher through hidden system classes loaded from the system class loader;
 * on the host that loader holds the framework without its natives, so the registration fails with
 * an Error. Here the constructor only sets up the listener list: the rotation starts at
 * Surface.ROTATION_0, and rotation changes arrive through dispatchRotationChanged, which is what
 * the registered watcher calls on the device.
 */
@DoNotInstrument
@Implements(className = "com.jaltatia.clientservices.media.capture.RotationEventDispatcher")
public class ShadowRotationEventDispatcher {

    @RealObject
    private Object mRealDispatcher;

    @Implementation
    protected void __constructor__() {
        ReflectionHelpers.setField(mRealDispatcher, "m_listeners", new ArrayList<RotationEventListener>());
    }
}
