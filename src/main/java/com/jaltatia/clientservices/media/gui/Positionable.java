package com.jaltatia.clientservices.media.gui;

/**
 * An object placed on the GL surface. Coordinates are in pixels with the origin at the bottom-left
 * of the surface.
 */
public interface Positionable {

    /**
     * Sets the position and size.
     */
    void setBounds(int x, int y, int width, int height);

    /**
     * Sets the position and keeps the size.
     */
    void setPosition(int x, int y);
}
