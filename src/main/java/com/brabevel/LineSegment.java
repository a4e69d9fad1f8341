/*
 * Stores a 2D segment with its precomputed direction, length and cross terms, and classifies other
 * segments against the infinite line through it for BspTree.
 */
package com.brabevel;

public final class LineSegment {
    double x1, y1, x2, y2;
    private double dy, dx;
    private double length;
    private double crossTerm1, crossTerm2;

    public LineSegment(Point2 a, Point2 b) {
        this(a.x, a.y, b.x, b.y);
    }

    public LineSegment(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        dy = y2 - y1;
        dx = x2 - x1;
        length = Math.sqrt(dy*dy + dx*dx);
        crossTerm1 = x2 * y1;
        crossTerm2 = x1 * y2;
    }

    // 0: on the line, 1: one side, 2: the other side
    private int sideOf(double x, double y) {
        // Signed perpendicular distance from (x, y) to the line, where under 1e-5 counts as on it.
        // For (0,0)-(10,0) it reduces to -y, so (5,-5) is side 1.
        final double s = (dy*x - dx*y + crossTerm1 - crossTerm2) / length;
        if (Math.abs(s) < 1e-5)
            return 0;
        return (s < 0) ? 2 : 1;
    }

    // 0: collinear, 1/2: entirely on one side, 3: spanning both sides
    public final int relateTo(LineSegment other) {
        final int sideA = sideOf(other.x1, other.y1);
        final int sideB = sideOf(other.x2, other.y2);

        // A segment with one end on the line takes the other end's side; only both ends on the
        // line gives 0.
        if (sideA == 2 && sideB == 2)
            return 2;
        else if (sideA == 1 && sideB == 1)
            return 1;
        else if (sideA == 0 && sideB != 0)
            return sideB;
        else if (sideA != 0 && sideB == 0)
            return sideA;
        else if (sideA != sideB)
            return 3;
        else
            return 0;
    }
}
