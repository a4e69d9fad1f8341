// Stands in for com.qozix.tileview.geom.CoordinateTranslater (TileView library), written from the project's
// callers (DebugTools, BaseContainerFragment, BasePointrMapView): converts between relative coordinates inside
// the bounds given to TileView.defineBounds and pixels of the unscaled map, plus the scaled and rotated forms.
package com.qozix.tileview.geom;

public class CoordinateTranslater {

    private double left = 0;
    private double top = 0;
    private double right = 1;
    private double bottom = 1;
    private int width;
    private int height;
    private boolean boundsDefined = false;

    public void setBounds(double left, double top, double right, double bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        boundsDefined = true;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    private double spanX() {
        return boundsDefined ? right - left : width;
    }

    private double spanY() {
        return boundsDefined ? bottom - top : height;
    }

    private double originX() {
        return boundsDefined ? left : 0;
    }

    private double originY() {
        return boundsDefined ? top : 0;
    }

    /**
     * Relative x to a pixel x of the unscaled map.
     */
    public int translateX(double x) {
        double span = spanX();
        if (span == 0) {
            return 0;
        }
        return (int) Math.round((x - originX()) / span * width);
    }

    /**
     * Relative y to a pixel y of the unscaled map.
     */
    public int translateY(double y) {
        double span = spanY();
        if (span == 0) {
            return 0;
        }
        return (int) Math.round((y - originY()) / span * height);
    }

    public int translateAndScaleX(double x, float scale) {
        return FloatMathHelper.scale(translateX(x), scale);
    }

    public int translateAndScaleY(double y, float scale) {
        return FloatMathHelper.scale(translateY(y), scale);
    }

    /**
     * Pixel x of the unscaled map to a relative x.
     */
    public double translateAbsoluteToRelativeX(float x) {
        if (width == 0) {
            return originX();
        }
        return originX() + x / width * spanX();
    }

    /**
     * Pixel y of the unscaled map to a relative y.
     */
    public double translateAbsoluteToRelativeY(float y) {
        if (height == 0) {
            return originY();
        }
        return originY() + y / height * spanY();
    }

    /**
     * Rotates a point given in scaled map pixels by the given degrees about the centre of the scaled map.
     *
     * @return {x', y'} in scaled map pixels
     */
    public float[] rotateXY(int x, int y, float scale, float degrees) {
        return FloatMathHelper.rotateXY(x, y, width * scale / 2f, height * scale / 2f, degrees);
    }

    /**
     * Relative coordinates to scaled map pixels, rotated by the given degrees about the centre of the
     * scaled map.
     *
     * @return {x', y'} in scaled map pixels
     */
    public float[] translateAndScaleAndRotateXY(double x, double y, float scale, float degrees) {
        return rotateXY(translateAndScaleX(x, scale), translateAndScaleY(y, scale), scale, degrees);
    }
}
