/*
 * Builds a binary space partition over 2D line segments. Each Node keeps one splitting segment and
 * two lazily created child subtrees. insert asks the node's segment which side a new segment lies
 * on and passes it down that side; a segment crossing the line is cut at the crossing, and each
 * half continues down its own side.
 */
package com.brabevel;

public final class BspTree<T> {
    public Node root;

    /**
     * Nodes made through insertFront and insertBack use the private constructor, so only a node
     * built with the public one carries a value.
     */
    public final class Node {
        private Node front;
        private Node back;
        private LineSegment segment;
        private T value;

        private Node(LineSegment segment) {
            this.segment = segment;
        }

        public Node(LineSegment segment, T value) {
            this.segment = segment;
            this.value = value;
        }

        /**
         * Side 1 of this node's line goes to front and side 2 to back. A spanning segment is split
         * at the crossing, and a collinear one (relation 0) goes to front.
         */
        public final void insert(LineSegment segment) {
            if (segment == null)
                return;
            // relateTo returns 0, 1, 2 or 3; a segment touching the line at one end takes the side
            // of its other end.
            final int relation = this.segment.relateTo(segment);
            if (relation == 3) {
                double x1 = this.segment.x1;
                double y1 = this.segment.y1;
                double x2 = this.segment.x2;
                double y2 = this.segment.y2;
                double x3 = segment.x1;
                double y3 = segment.y1;
                double x4 = segment.x2;
                double y4 = segment.y2;

                // Vertical lines get the slope sentinel 1E20 instead of dividing by zero, and the
                // branches below test for it to solve with x fixed.
                double a1 = NumberUtils.approxEquals(x1, x2) ? 1E20 : (y1 - y2) / (x1 - x2);
                double a2 = NumberUtils.approxEquals(x3, x4) ? 1E20 : (y3 - y4) / (x3 - x4);
                double b1 = y1 - a1*x1;
                double b2 = y3 - a2*x3;

                double x = x1;
                double y;

                if (NumberUtils.approxEquals(a1, 1E20)) {
                    y = a2*x + b2;
                } else if (NumberUtils.approxEquals(a2, 1E20)) {
                    x = x3;
                    y = a1*x + b1;
                } else {
                    // Both lines are non-vertical here, so it solves a1*x+b1 = a2*x+b2; two
                    // vertical lines are parallel and never give relation 3.
                    x = -(b1 - b2) / (a1 - a2);
                    y = a1*x + b1;
                }

                Point2 int1 = new Point2(x, y);

                LineSegment seg1 = new LineSegment(x3, y3, int1.x, int1.y);
                LineSegment seg2 = new LineSegment(int1.x, int1.y, x4, y4);

                int new1 = this.segment.relateTo(seg1);
                int new2 = this.segment.relateTo(seg2);

                // Each half has one end on the line, so its relation is the side of its other end.
                // Example: node (0,0)-(10,0) and inserted (5,-5)-(5,5) meet at (5,0); seg1
                // (5,-5)-(5,0) relates as 1, so seg1 goes front and seg2 back.
                if (new1 == 1 || new2 == 2) {
                    insertFront(seg1);
                    insertBack(seg2);
                } else {
                    insertFront(seg2);
                    insertBack(seg1);
                }
            } else if (relation == 1 || relation == 0) {
                insertFront(segment);
            } else if (relation == 2) {
                insertBack(segment);
            }
        }

        private void insertFront(LineSegment segment) {
            if (front == null)
                front = new Node(segment);
            else
                front.insert(segment);
        }

        private void insertBack(LineSegment segment) {
            if (back == null)
                back = new Node(segment);
            else
                back.insert(segment);
        }
    }
}
