/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves:
 * the one member the game calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** Fills the polygon in the ARGB colour, blended by its alpha. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
