/*
 * Mutable 2D point whose package-private coordinates LineSegment and BspTree read directly.
 */
package com.brabevel;

public final class Point2 {
    double x;
    double y;

    public Point2() {
        x = 0;
        y = 0;
    }

    public Point2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public final String toString() {
        return "x: " + x + ", y: " + y;
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Never throws, despite the declared exception.
        return new Point2(this.x, this.y);
    }
}
