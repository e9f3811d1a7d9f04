/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out
 * a DirectGraphics that fills polygons alpha blended. The pixels go out as an RGB
 * image with alpha, since MicroEmulator's Graphics.drawRGB copies them unblended.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /**
     * Only fillPolygon works here. Nokia's DirectGraphics also draws images, pixels and triangles.
     */
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    left = Math.min(left, xPoints[xOffset + i]);
                    right = Math.max(right, xPoints[xOffset + i]);
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                }
                left = Math.max(left, g.getClipX());
                top = Math.max(top, g.getClipY());
                right = Math.min(right, g.getClipX() + g.getClipWidth());
                bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
                int width = right - left, height = bottom - top;
                if (width <= 0 || height <= 0) {
                    return;
                }
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (inside(left + x, top + y, xPoints, xOffset, yPoints, yOffset, nPoints)) {
                            pixels[y * width + x] = argbColor;
                        }
                    }
                }
                g.drawImage(Image.createRGBImage(pixels, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
            }
        };
    }

    /** Even-odd test of the pixel centre (px + 0.5, py + 0.5) against the polygon's edges. */
    static boolean inside(int px, int py, int[] xs, int xOffset, int[] ys, int yOffset, int n) {
        boolean in = false;
        double cx = px + 0.5, cy = py + 0.5;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = xs[xOffset + i], yi = ys[yOffset + i], xj = xs[xOffset + j], yj = ys[yOffset + j];
            if ((yi > cy) != (yj > cy) && cx < (xj - xi) * (cy - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }
}
