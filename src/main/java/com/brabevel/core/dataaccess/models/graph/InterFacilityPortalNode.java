/*
 * Models a portal joining two facilities as a graph node. Each instance stands for one side, start
 * or end, chosen by isStartNode. That side's node and facility id supply the node's key, location
 * and facility, while both facility ids are kept. Neighbours start as an empty list and grow
 * through addNeighbour. copy rebuilds every field on a fresh instance.
 */
package com.brabevel.core.dataaccess.models.graph;

import com.brabevel.core.management.models.Facility;
import com.brabevel.core.positioning.model.Location;

import java.util.ArrayList;
import java.util.List;

public class InterFacilityPortalNode extends  PortalNode
{
    private static final String TAG = InterFacilityPortalNode.class.getSimpleName();

    private int startFacilityId;
    private int endFacilityId;

    public InterFacilityPortalNode(StartEndNode startNode, StartEndNode endNode, boolean isStartNode, int startFacilityId, int endFacilityId, NodeInterface.NodeType type, Integer travelTime, boolean isAccessible, boolean isComfortable)
    {
        // The base receives the facility of the side this instance stands for.
        super(startNode, endNode, isStartNode, type, travelTime, isAccessible, isComfortable, new Facility(isStartNode ? startFacilityId : endFacilityId));
        this.startFacilityId = startFacilityId;
        this.endFacilityId = endFacilityId;

        // The side is read back from the fields the base constructor received. With facilities 1
        // and 2, isStartNode false and an end node with id 30, the key becomes "f2_30".
        StartEndNode node = this.isStartNode ? this.startNode : this.endNode;
        int currentFacilityId = this.isStartNode ? startFacilityId : endFacilityId;
        this.uniqueIdentifier = new GraphHelper().getUniqueIdentifier(currentFacilityId, node.getId());
        // Every portal location gets the fixed navigation group value -999.
        this.location = new Location(node.getX(), node.getY(), node.getLevel(), -999, currentFacilityId);

        this.neighbours = new ArrayList<>();
    }

    /**
     * Only copy uses this constructor, and copy sets every field itself.
     */
    private InterFacilityPortalNode()
    {

    }

    @Override
    public void addNeighbour(NeighbourInterface neighbour)
    {
        // The list is created on demand, so adding never fails on a null list.
        if (neighbours == null)
        {
            neighbours = new ArrayList<>();
        }
        neighbours.add(neighbour);
    }

    @Override
    public NodeInterface copy()
    {
        InterFacilityPortalNode interFacilityPortalNode = new InterFacilityPortalNode();
        // The start node, end node, facility and location are each copied through their own copy
        // methods, with null kept as null.
        interFacilityPortalNode.setStartNode(startNode == null ? null : startNode.copy());
        interFacilityPortalNode.setEndNode(endNode == null ? null : endNode.copy());
        interFacilityPortalNode.isStartNode = isStartNode;
        interFacilityPortalNode.type = type;
        interFacilityPortalNode.travelTime = travelTime;
        interFacilityPortalNode.isAccessible = isAccessible;
        interFacilityPortalNode.isComfortable = isComfortable;
        interFacilityPortalNode.facility = facility == null ? null : facility.copy();
        interFacilityPortalNode.uniqueIdentifier = uniqueIdentifier;
        interFacilityPortalNode.location = location == null ? null : location.copy();
        List<NeighbourInterface> copiedNeighbours = new ArrayList<>();
        // The constructor and copy both leave a list here, which this loop relies on.
        for (NeighbourInterface neighbour : neighbours)
        {
            copiedNeighbours.add(neighbour == null ? null : neighbour.copy());
        }
        interFacilityPortalNode.neighbours = copiedNeighbours;
        interFacilityPortalNode.startFacilityId = startFacilityId;
        interFacilityPortalNode.endFacilityId = endFacilityId;
        return interFacilityPortalNode;
    }

    @Override
    public boolean isValid()
    {
        // Validity depends only on the two end nodes, not on the location or the neighbours.
        return getStartNode().isValid() && getEndNode().isValid();
    }

    public int getStartFacilityId()
    {
        return startFacilityId;
    }

    public void setStartFacilityId(int startFacilityId)
    {
        this.startFacilityId = startFacilityId;
    }

    public int getEndFacilityId()
    {
        return endFacilityId;
    }

    public void setEndFacilityId(int endFacilityId)
    {
        this.endFacilityId = endFacilityId;
    }

    @Override
    public String getUniqueIdentifier() { return this.uniqueIdentifier; }

    @Override
    public Location getLocation() { return this.location; }

    @Override
    public List<NeighbourInterface> getNeighbours() { return this.neighbours; }

    /**
     * Returns the raw type, which can be null, unlike GraphNode.getType.
     */
    @Override
    public NodeType getType() { return this.type; }
}
