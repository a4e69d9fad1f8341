/*
 * Builds 2D shapes from points and merges them with JTS. A shape is either one ring held in its
 * own point list or a list of ring sub-shapes, and counts, indexing and toPath walk the sub-shapes
 * in order when any exist. union turns both operands into JTS geometry and merges them.
 * fromGeometry then splits the result into one sub-shape per exterior, hole or line, and keeps the
 * merged geometry so that later toGeometry and addShape calls reuse it instead of rebuilding it
 * from rings.
 */
package com.brabevel;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * A shape made of rings. Built point by point it is one ring; a union result holds every ring of the
 * merged geometry (exteriors and holes of the polygons, and open lines for two-corner walls), one
 * sub-shape per ring. The polygon work is done by JTS.
 */
public final class PolygonShape implements Shape {
    /**
     * Shared default JTS factory, with floating precision, for every geometry built in this class.
     */
    private static final GeometryFactory FACTORY = new GeometryFactory();

    /**
     * Points of a single-ring shape; once subShapes is non-empty they are no longer used by
     * counts, indexing or geometry.
     */
    private final List<Point2> points = new ArrayList<>();
    private final List<Boolean> edgeFlags = new ArrayList<>();
    private final List<PolygonShape> subShapes = new ArrayList<>();
    /**
     * True by default, so three or more points form a polygon unless setClosed(false) is called.
     */
    private boolean closed = true;
    /** The merged geometry of a union result; its rings are mirrored in subShapes. */
    private Geometry merged;

    @Override
    public void addPoint(double x, double y) {
        addPoint(new Point2(x, y));
    }

    @Override
    public void addPoint(Point2 point) {
        points.add(new Point2(point.x, point.y));
        edgeFlags.add(Boolean.TRUE);
    }

    @Override
    public void setEdgeFlag(int index, boolean flag) {
        edgeFlags.set(index, flag);
    }

    @Override
    public void setClosed(boolean flag) {
        closed = flag;
    }

    @Override
    public void addShape(Shape shape) {
        if (shape == null || shape.isEmpty())
            return;
        // When either side is a union result, its holes exist only in merged, so the shapes are
        // merged geometrically and this shape takes over the result's rings and geometry.
        if (merged != null || (shape instanceof PolygonShape && ((PolygonShape) shape).merged != null)) {
            PolygonShape all = (PolygonShape) union(shape);
            subShapes.clear();
            subShapes.addAll(all.subShapes);
            merged = all.merged;
            return;
        }
        // A plain shape is appended as one new ring holding every point it reports, across all its
        // rings, with its closed flag.
        PolygonShape ring = new PolygonShape();
        for (int i = 0; i < shape.getPointCount(); i++)
            ring.addPoint(shape.getX(i), shape.getY(i));
        ring.setClosed(shape.isClosed());
        subShapes.add(ring);
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isValid() {
        // Judged on toGeometry, so a self-crossing single ring is checked after ringGeometry's
        // buffer(0) rebuild.
        return !isEmpty() && toGeometry().isValid();
    }

    @Override
    public boolean isEmpty() {
        return points.isEmpty() && subShapes.isEmpty();
    }

    /** Points of this ring, or of all rings together for a multi-ring shape. */
    @Override
    public int getPointCount() {
        if (subShapes.isEmpty())
            return points.size();
        int count = 0;
        for (PolygonShape s : subShapes)
            count += s.getPointCount();
        return count;
    }

    @Override
    public int getEdgeCount() {
        if (subShapes.isEmpty()) {
            int n = points.size();
            if (n < 2)
                return 0;
            // A closed triangle has 3 edges, the last going back to the first point; two points or
            // an open ring give n - 1, so an open 4-point ring has 3.
            return closed && n > 2 ? n : n - 1;
        }
        int count = 0;
        for (PolygonShape s : subShapes)
            count += s.getEdgeCount();
        return count;
    }

    @Override
    public double getX(int index) {
        return pointAt(index).x;
    }

    @Override
    public double getY(int index) {
        return pointAt(index).y;
    }

    private Point2 pointAt(int index) {
        if (subShapes.isEmpty())
            return points.get(index);
        // With rings of 4 and 3 points, index 5 skips the first ring (5 - 4 = 1) and returns point
        // 1 of the second; an index past the total throws.
        for (PolygonShape s : subShapes) {
            if (index < s.getPointCount())
                return s.pointAt(index);
            index -= s.getPointCount();
        }
        throw new IndexOutOfBoundsException("point " + index);
    }

    @Override
    public int getSubShapeCount() {
        // A plain non-empty ring counts as one sub-shape, and getSubShape(0) then returns the
        // shape itself.
        return subShapes.isEmpty() ? (points.isEmpty() ? 0 : 1) : subShapes.size();
    }

    @Override
    public Shape getSubShape(int index) {
        if (subShapes.isEmpty()) {
            if (index == 0 && !points.isEmpty())
                return this;
            throw new IndexOutOfBoundsException("sub-shape " + index);
        }
        return subShapes.get(index);
    }

    @Override
    public PathData toPath() {
        PathData data = new PathData();
        for (int i = 0; i < getSubShapeCount(); i++) {
            Shape ring = getSubShape(i);
            // Each ring becomes x0, y0, x1, y1 and so on, with no repeated closing point; a
            // 3-point ring gives an array of length 6.
            double[] coords = new double[ring.getPointCount() * 2];
            for (int j = 0; j < ring.getPointCount(); j++) {
                coords[2 * j] = ring.getX(j);
                coords[2 * j + 1] = ring.getY(j);
            }
            data.rings.add(coords);
        }
        return data;
    }

    @Override
    public Shape union(Shape shape) {
        Geometry mine = toGeometry();
        // Other shape kinds are first copied through addShape, so all of their points form one
        // ring.
        Geometry other = shape instanceof PolygonShape ? ((PolygonShape) shape).toGeometry() : fromShape(shape).toGeometry();
        Geometry merged;
        // An empty operand is not passed to JTS union; the other geometry is taken as it is.
        if (mine.isEmpty())
            merged = other;
        else if (other.isEmpty())
            merged = mine;
        else
            merged = mine.union(other);
        return fromGeometry(merged);
    }

    private static PolygonShape fromShape(Shape shape) {
        PolygonShape copy = new PolygonShape();
        copy.addShape(shape);
        return copy;
    }

    Geometry toGeometry() {
        // A union result answers with its stored geometry, which keeps holes that its ring
        // sub-shapes alone would not describe.
        if (merged != null)
            return merged;
        if (subShapes.isEmpty())
            return ringGeometry(points, closed);
        List<Geometry> parts = new ArrayList<>();
        for (PolygonShape s : subShapes)
            parts.add(s.toGeometry());
        // Starts from an empty collection and folds each ring in with JTS union, so overlapping
        // rings merge into one area.
        Geometry result = FACTORY.createGeometryCollection(new Geometry[0]);
        for (Geometry part : parts)
            result = result.isEmpty() ? part : result.union(part);
        return result;
    }

    private static Geometry ringGeometry(List<Point2> ring, boolean closed) {
        int n = ring.size();
        if (n == 0)
            return FACTORY.createGeometryCollection(new Geometry[0]);
        // One point gives a Point; two points or an open ring give a LineString.
        if (n == 1)
            return FACTORY.createPoint(new Coordinate(ring.get(0).x, ring.get(0).y));
        if (n == 2 || !closed) {
            Coordinate[] line = new Coordinate[n];
            for (int i = 0; i < n; i++)
                line[i] = new Coordinate(ring.get(i).x, ring.get(i).y);
            return FACTORY.createLineString(line);
        }
        // A JTS polygon ring must end on its first coordinate, so three points give four
        // coordinates.
        Coordinate[] coords = new Coordinate[n + 1];
        for (int i = 0; i < n; i++)
            coords[i] = new Coordinate(ring.get(i).x, ring.get(i).y);
        coords[n] = coords[0];
        Polygon polygon = FACTORY.createPolygon(coords);
        // Collinear or repeated points enclose no area, so such a ring is kept as a closed line.
        if (polygon.getArea() == 0)
            return FACTORY.createLineString(coords);
        // A self-crossing ring is rebuilt with buffer(0), the usual JTS way to get a valid polygon
        // from it.
        return polygon.isValid() ? polygon : polygon.buffer(0);
    }

    private static PolygonShape fromGeometry(Geometry geometry) {
        PolygonShape result = new PolygonShape();
        result.merged = geometry;
        // getGeometryN on a single polygon or line returns that geometry itself, so single and
        // multi results both go through this loop.
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            Geometry part = geometry.getGeometryN(i);
            if (part instanceof Polygon) {
                Polygon polygon = (Polygon) part;
                result.subShapes.add(fromRing(polygon.getExteriorRing(), true));
                for (int h = 0; h < polygon.getNumInteriorRing(); h++)
                    result.subShapes.add(fromRing(polygon.getInteriorRingN(h), true));
            } else if (part instanceof LineString) {
                result.subShapes.add(fromRing((LineString) part, ((LineString) part).isClosed()));
            } else if (!part.isEmpty() && part.getNumGeometries() > 1) {
                result.subShapes.addAll(fromGeometry(part).subShapes);
            }
        }
        return result;
    }

    private static PolygonShape fromRing(LineString line, boolean closed) {
        PolygonShape ring = new PolygonShape();
        Coordinate[] coords = line.getCoordinates();
        // A closed JTS ring repeats its first coordinate; dropping it turns a 5-coordinate square
        // back into 4 points.
        int n = closed && coords.length > 1 ? coords.length - 1 : coords.length;
        for (int i = 0; i < n; i++)
            ring.addPoint(coords[i].x, coords[i].y);
        ring.setClosed(closed);
        return ring;
    }
}
