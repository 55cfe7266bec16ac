/*
 * Conversions between Android view coordinates, whose y grows downward, and the parent GL canvas;
 * the width and height getters give that canvas's size.
 */
package com.jaltatia.callprovider.cp.handlers.videodisplay;

import android.graphics.Rect;
import android.view.View;

/**
 * Maps view coordinates onto the GL canvas, whose y axis points up.
 */
public interface OpenGLCoordinateMapper {

    int convertY(int y);

    Rect convertViewCoordinatesToOpenGLCoordinates(View view);

    int getParentCanvasWidth();

    int getParentCanvasHeight();

    Rect getViewCoordinatedRelativeToCanvas(View view);
}
