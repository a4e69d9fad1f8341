package com.brabevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Polygon union of wall shapes (PolygonShape on JTS) and the edges it hands to the BSP tree. */
public class WallGeometryTest {

    private static Shape square(double x, double y, double size) {
        Shape shape = new PolygonShape();
        shape.addPoint(x, y);
        shape.addPoint(x + size, y);
        shape.addPoint(x + size, y + size);
        shape.addPoint(x, y + size);
        return shape;
    }

    @Test
    public void overlappingWallsMergeAndSeparateOnesStayApart() {
        // folded as LayerGeometryBuilder does: empty, then each wall
        Shape merged = new PolygonShape().union(square(0, 0, 2)).union(square(1, 1, 2));
        assertEquals(1, merged.getSubShapeCount());
        // an L-less union of two squares overlapping at a corner: 8 corners, 8 edges
        assertEquals(8, merged.getSubShape(0).getPointCount());
        assertEquals(8, merged.getSubShape(0).getEdgeCount());

        Shape apart = merged.union(square(10, 10, 1));
        assertEquals(2, apart.getSubShapeCount());
        assertEquals(4, apart.getSubShape(1).getPointCount());
    }

    @Test
    public void ringAroundARoomKeepsItsHoleAndLineWallsSurvive() throws Exception {
        // a frame: outer 0..10 minus inner 1..9 drawn as two overlapping halves; a two-corner wall
        Shape left = new PolygonShape();
        for (double[] p : new double[][]{{0, 0}, {6, 0}, {6, 1}, {1, 1}, {1, 9}, {6, 9}, {6, 10}, {0, 10}}) {
            left.addPoint(p[0], p[1]);
        }
        Shape right = new PolygonShape();
        for (double[] p : new double[][]{{5, 0}, {10, 0}, {10, 10}, {5, 10}, {5, 9}, {9, 9}, {9, 1}, {5, 1}}) {
            right.addPoint(p[0], p[1]);
        }
        Shape line = new PolygonShape();
        line.addPoint(20, 0);
        line.addPoint(20, 5);

        Shape merged = new PolygonShape().union(left).union(right).union(line);

        // outer ring, the hole, and the line wall (one edge)
        assertEquals(3, merged.getSubShapeCount());
        int lines = 0;
        for (int i = 0; i < merged.getSubShapeCount(); i++) {
            lines += merged.getSubShape(i).getEdgeCount() == 1 ? 1 : 0;
        }
        assertEquals(1, lines);
        assertTrue(merged.isValid());

        BspTree<Integer> tree = new BspTree<>();
        for (int i = 0; i < merged.getSubShapeCount(); i++) {
            Shape part = merged.getSubShape(i);
            for (int j = 0; j < part.getEdgeCount(); j++) {
                int k = (j + 1) % part.getPointCount();
                LineSegment segment = new LineSegment(part.getX(j), part.getY(j), part.getX(k), part.getY(k));
                if (tree.root == null) {
                    tree.root = tree.new Node(segment, null);
                } else {
                    tree.root.insert(segment);
                }
            }
        }
        // every edge is in the tree, collinear ones too: outer ring 40, hole 32, line wall 5
        assertEquals(77, length(tree.root), 1e-6);
    }

    /** The summed length of the segments a tree's nodes hold. */
    private static double length(Object node) throws Exception {
        if (node == null) {
            return 0;
        }
        LineSegment segment = (LineSegment) field(node, "segment");
        return Math.hypot(segment.x2 - segment.x1, segment.y2 - segment.y1) + length(field(node, "front")) + length(field(node, "back"));
    }

    private static Object field(Object node, String name) throws Exception {
        java.lang.reflect.Field field = node.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(node);
    }
}
