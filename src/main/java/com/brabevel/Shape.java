/*
 * Point-list outline with edge flags and sub-shapes. LayerGeometryBuilder builds PolygonShape
 * outlines from corner points and merges them with union, keeping each returned shape.
 */
package com.brabevel;

public interface Shape {
    void addPoint(double x, double y);
    void addPoint(Point2 point);
    void setEdgeFlag(int index, boolean flag);
    void setClosed(boolean flag);
    void addShape(Shape shape);
    boolean isClosed();
    boolean isValid();
    boolean isEmpty();
    int getPointCount();
    int getEdgeCount();
    double getX(int index);
    double getY(int index);

    PathData toPath();
    Shape getSubShape(int index);
    int getSubShapeCount();
    Shape union(Shape shape);
}
