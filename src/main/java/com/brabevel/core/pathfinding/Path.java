/*
 * Holds one computed route as an ordered node list, per-step PathDirection objects, and totals for
 * cost, walking distance and time. It implements LineDrawable by turning the nodes' locations into
 * a point list. Callers fill it through setters. The node list starts null, so setNodes must run
 * before setFirstNode, getLastNode or removeObjectsInRange. copy() deep-copies nodes and
 * directions but leaves identifier and the interactive flag at their defaults. The drawable traits
 * are fixed: anchor 0,0, rotatable, min zoom out and max zoom in.
 */
package com.brabevel.core.pathfinding;

import com.brabevel.core.dataaccess.models.graph.NodeInterface;
import com.brabevel.core.dataaccess.models.poi.ZoomLevel;
import com.brabevel.core.map.ui.LineDrawable;
import com.brabevel.core.pathfinding.directions.PathDirection;
import com.brabevel.core.positioning.model.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the path between two nodes and contains the nodes, directions and other info like travel time, walking distance, etc.
 */
public class Path implements LineDrawable{

    private String identifier;
    private boolean isInteractive;
    private List<PathDirection> directions = new ArrayList<>();
    /**
     * Null until setNodes is called; setFirstNode, removeObjectsInRange and getLastNode all
     * dereference it.
     */
    private List<NodeInterface> nodes;

    private float travelCost;
    private float walkingDistance;
    /**
     * Stored as a float but returned truncated by getTravelTime, so 12.9 reads as 12.
     */
    private float travelTime;

    /**
     * Sets the start node of this path
     */
    public void setFirstNode(NodeInterface node) {
        // Replaces index 0 in place, so the list must be non-empty and must support set.
        this.nodes.set(0, node);
    }
    /**
     * The nodes in this path
     */
    public List<NodeInterface> getNodes() {
        return nodes;
    }

    public void setNodes(List<NodeInterface> nodes) {
        this.nodes = nodes;
    }

    /**
     * Keeps only the nodes from index i onward, so i=2 on [A,B,C,D] leaves [C,D]. An i at or past
     * the size yields an empty list. A new list replaces the old one, so references from earlier
     * getNodes() calls keep the old contents.
     */
    public void removeObjectsInRange(int i) {
        List<NodeInterface> tempArray = new ArrayList<NodeInterface>();
        for (int j = i; j < nodes.size(); j++) {
            tempArray.add(nodes.get(j));
        }
        nodes = tempArray;
    }

    /**
     * The last node in this path
     */
    public NodeInterface getLastNode() {
        // Throws if the node list is null or empty.
        return getNodes().get(getNodes().size() - 1);
    }

    /**
     * The directions in the path
     */
    public List<PathDirection> getDirections() {
        return directions;
    }
    public void setDirections(List<PathDirection> directions) {
        this.directions = directions;
    }

    /**
     * The travel cost of the path
     */
    public float getTravelCost() {
        return travelCost;
    }
    public void setTravelCost(float travelCost) {
        this.travelCost = travelCost;
    }

    /**
     * Walking distance of the path
     */
    public float getWalkingDistance() {
        return walkingDistance;
    }
    public void setWalkingDistance(float walkingDistance) {
        this.walkingDistance = walkingDistance;
    }

    public void setTravelTime(float time) {
        this.travelTime=time;
    }
    public int getTravelTime() {
        return (int) this.travelTime;
    }

    public Path() {

    }

    /**
     * Copies each direction and node through its own copy(), keeps null entries, and turns a null
     * list into an empty one. The identifier and isInteractive are not carried over, so the copy
     * has a null identifier and is not interactive.
     */
    public Path copy() {
        Path ret = new Path();
        if (this.getDirections() != null) {
            List<PathDirection> newArr = new ArrayList<PathDirection>();
            for (PathDirection o : this.getDirections()) {
                newArr.add(o == null ? null : o.copy());
            }
            ret.setDirections(newArr);
        } else {
            ret.setDirections(new ArrayList<PathDirection>());
        }

        if (this.getNodes() != null) {
            List<NodeInterface> newArr = new ArrayList<NodeInterface>();
            for (NodeInterface o : this.getNodes()) {
                newArr.add(o == null ? null : o.copy());
            }
            ret.setNodes(newArr);
        } else {
            ret.setNodes(new ArrayList<NodeInterface>());
        }

        ret.travelCost = this.travelCost;
        ret.walkingDistance = this.walkingDistance;
        ret.travelTime = this.travelTime;

        return ret;
    }


    @Override
    public float getX() {
        // Always 0; the route's geometry comes from the node locations in getPointsArray.
        return 0;
    }

    @Override
    public float getY() {
        return 0;
    }

    @Override
    public List<Location> getPointsArray(){
        List<Location> pointsArray = new ArrayList<>();
        // Returns null rather than an empty list when there are no nodes, so callers must check
        // for null.
        if(nodes == null || nodes.isEmpty()){
            return null;
        }
        for(NodeInterface node: nodes){
            // Adds one location per node in path order; a null node entry would throw here.
            pointsArray.add(node.getLocation());
        }
        return pointsArray;
    }

    @Override
    public boolean isRotatable() {
        return true;
    }

    @Override
    public ZoomLevel getMinZoomLevel(){
        return ZoomLevel.out;
    }

    @Override
    public ZoomLevel getMaxZoomLevel(){
        return ZoomLevel.in;
    }

    @Override
    public boolean isInteractive() {
        return isInteractive;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }
    /**
     * Set the identifier of path
     * @param identifier the identifier of the path
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Sets whether the path is interactive
     * @param isInteractive whether the path is interactive
     */
    public void setInteractive(boolean isInteractive) {
        this.isInteractive = isInteractive;
    }
}
