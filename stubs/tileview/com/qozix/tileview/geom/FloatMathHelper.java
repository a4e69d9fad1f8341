// Stands in for com.qozix.tileview.geom.FloatMathHelper (TileView library), written from the project's
// callers (PinView, CoordinateTranslater): scaling an int by a float and rotating a point about a centre.
package com.qozix.tileview.geom;

public final class FloatMathHelper {

    private FloatMathHelper() {
    }

    /**
     * The value multiplied by the scale, rounded to the nearest int.
     */
    public static int scale(int value, float scale) {
        return Math.round(value * scale);
    }

    /**
     * Rotates (x, y) by the given degrees (clockwise on screen) about (centerX, centerY).
     *
     * @return {x', y'}
     */
    public static float[] rotateXY(float x, float y, float centerX, float centerY, float degrees) {
        if (degrees == 0) {
            return new float[]{x, y};
        }
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double dx = x - centerX;
        double dy = y - centerY;
        return new float[]{
                (float) (centerX + dx * cos - dy * sin),
                (float) (centerY + dx * sin + dy * cos)
        };
    }
}
