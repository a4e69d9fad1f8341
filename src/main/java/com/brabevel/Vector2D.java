package com.brabevel;

/**
 * A 2D vector.
 */
public final class Vector2D {
    /**
     * Returns this vector's angle relative to (1, 0).
     */
    public final float angle() {
        // A vertical vector would divide by zero in atan. The zero vector returns -PI/2.
        if (xValue == 0.0f) {
            return yValue > 0.0f ? (float)(Math.PI/2) : yValue < 0.0f ? (float)(3*Math.PI/2) : (float)(-Math.PI/2);
        }

        // atan only covers (-PI/2, PI/2). The shifts below place x < 0 in (PI/2, 3PI/2) and x > 0,
        // y < 0 in (3PI/2, 2PI), e.g. (-1,-1) gives PI/4 + PI.
        float angle = (float)Math.atan(yValue / xValue);
        if (xValue < 0.0f) {
            angle += Math.PI;
        } else if (yValue < 0.0f) {
            angle += 2 * Math.PI;
        }

        return angle;
    }

    /**
     * @param x The x value.
     * @param y The y value.
     */
    public Vector2D(double x, double y) {
        // Doubles are narrowed to float here, so precision beyond float is lost.
        xValue = (float)x;
        yValue = (float)y;
    }

    /**
     * Copy constructor
     * @param other Vector.
     */
    public Vector2D(Vector2D other){
        xValue = other.xValue;
        yValue = other.yValue;
    }

    /**
     * This vector's x coordinate
     */
    private float xValue;

    /**
     * This vector's y coordinate
     */
    private float yValue;

    /**
     * Gets a string representation of this vector. The string is in the form
     * "(v1,v2)".
     *
     * @return A string representation of this vector.
     */
    @Override
    public final String toString() { return String.format("(%f,%f)", xValue, yValue); }
}
