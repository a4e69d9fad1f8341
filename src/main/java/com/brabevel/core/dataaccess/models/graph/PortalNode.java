/*
 * Models a portal node that links two endpoint records, startNode and endNode, and appears in the
 * graph as one of them. The constructor picks that endpoint through isStartNode and takes the
 * node's identifier and location from it and from the facility. getOriginalNodeId makes the same
 * choice again on each call. Neighbours are added afterwards through addNeighbour. isEqual and
 * equals both compare identifier, location and neighbour list. copy rebuilds every field, copying
 * nested objects through their own copy methods.
 */
package com.brabevel.core.dataaccess.models.graph;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.positioning.model.Location;

import java.util.ArrayList;
import java.util.List;

public class PortalNode extends NodeInterface {

    private static final String TAG = PortalNode.class.getSimpleName();

    @Expose
    @SerializedName("startNode")
    protected StartEndNode startNode;

    @Expose
    @SerializedName("endNode")
    protected StartEndNode endNode;

    /**
     * Chooses the effective endpoint, true for startNode and false for endNode. It is not exposed
     * to Gson, so a node read from JSON keeps it null until setIsStartNode is called.
     */
    protected Boolean isStartNode;

    /**
     * getType returns this field rather than the type field inherited from NodeInterface.
     */
    @Expose
    @SerializedName("type")
    protected NodeInterface.NodeType type;

    @Expose
    @SerializedName("travelTime")
    protected Integer travelTime;

    @Expose
    @SerializedName("isAccessible")
    protected Boolean isAccessible;

    protected Boolean isComfortable;

    protected Facility facility;

    /**
     * Constructor
     *
     * @param startNode start node
     * @param endNode   end node
     * @param isStartNode whether this node is used as a start node
     * @param type        nodeType
     * @param travelTime  travel time
     * @param isAccessible whether this portal node is accessible
     * @param isComfortable whether this portal node is comfortable
     * @param facility    parent facility
     */
    public PortalNode(StartEndNode startNode, StartEndNode endNode, boolean isStartNode, NodeType type, Integer travelTime, boolean isAccessible, boolean isComfortable, Facility facility) {
        this.startNode = startNode;
        this.endNode = endNode;
        this.isStartNode = isStartNode;
        this.type = type;
        this.travelTime = travelTime;
        this.isAccessible = isAccessible;
        this.isComfortable = isComfortable;
        this.facility = facility;

        // For example, with isStartNode true the start endpoint's id, x, y and level feed the
        // identifier and location below. The chosen endpoint and facility must be non-null, and
        // its id, x, y and level must be non-null to unbox.
        StartEndNode effectiveNode = this.isStartNode ? this.startNode : this.endNode;

        // assign uniqueIdentifier | location | neighbour(interface)
        uniqueIdentifier = new GraphHelper().getUniqueIdentifier(this.facility.getFacilityId(), effectiveNode.getId().longValue());
        // The location's last argument is the facility id, the same one used for the identifier.
        location = new Location(effectiveNode.getX().floatValue(), effectiveNode.getY().floatValue(), effectiveNode.getLevel().intValue(), -999, this.facility.getFacilityId());
        // Starts empty; neighbours are appended later through addNeighbour.
        neighbours = new ArrayList<>();
    }

    /**
     * Leaves every field unset; copy uses it and then fills each field itself.
     */
    public PortalNode() {

    }

    /**
     * Both endpoints must be non-null, because each one's own isValid is called.
     */
    public boolean isValid() {
        return startNode.isValid() && endNode.isValid();
    }

    public void addNeighbour(NeighbourInterface neighbour) {

        // Recreates the list when it is null, so the first add does not fail.
        if (this.neighbours == null) {
            this.neighbours = new ArrayList<>();
        }

        this.neighbours.add(neighbour);
    }

    public StartEndNode getStartNode() {
        return startNode;
    }

    public void setStartNode(StartEndNode startNode) {
        this.startNode = startNode;
    }

    public StartEndNode getEndNode() {
        return endNode;
    }

    public void setEndNode(StartEndNode endNode) {
        this.endNode = endNode;
    }

    @Override
    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    @Override
    public Long getOriginalNodeId() {
        // Worked out afresh from the current fields, so after setIsStartNode or setStartNode it
        // can differ from the endpoint that produced uniqueIdentifier in the constructor.
        StartEndNode effectiveNode = isStartNode ? startNode : endNode;
        return effectiveNode.getId();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public List<NeighbourInterface> getNeighbours() {
        return neighbours;
    }

    @Override
    public NodeType getType() {
        return type;
    }

    @Override
    public boolean isEqual(NodeInterface node) {
        // A null argument or any other node type gives false.
        if (!(node instanceof PortalNode)) {
            return false;
        }

        PortalNode portalNode = (PortalNode) node;
        return this.uniqueIdentifier.equals(portalNode.getUniqueIdentifier()) &&
                this.location.equals(portalNode.getLocation()) &&
                this.hasSameNeighbours(portalNode);
    }

    /**
     * copy method
     * @return new copy of this portal node
     */
    @Override
    public NodeInterface copy() {
        // Endpoints, facility, location and neighbours are copied through their own copy methods.
        // The identifier string and the boxed values are shared.
        PortalNode copiedNode = new PortalNode();

        // set objects
        copiedNode.setStartNode(this.startNode == null ? null : this.startNode.copy());
        copiedNode.setEndNode(this.endNode == null ? null : this.endNode.copy());

        // set non top level primitives
        copiedNode.isStartNode = this.isStartNode;
        copiedNode.type = this.type;
        copiedNode.travelTime = this.travelTime;
        copiedNode.isAccessible = this.isAccessible;
        copiedNode.isComfortable = this.isComfortable;
        copiedNode.facility = this.facility == null ? null : this.facility.copy();


        // set TopLevelNode terms (top level)
        copiedNode.uniqueIdentifier = this.uniqueIdentifier;
        copiedNode.location = this.location == null ? null : this.location.copy();

        // set NodeInterface terms (top level)
        List<NeighbourInterface> neighboursCopy = new ArrayList<>();
        // Keeps list order, and a null entry stays null in the copy.
        for (NeighbourInterface n: this.neighbours) {
            neighboursCopy.add(n == null ? null : n.copy());
        }
        copiedNode.neighbours = neighboursCopy;


        return copiedNode;
    }

    @Override
    public boolean equals(Object o) {
        // Same test as isEqual, so equals and isEqual agree for every argument.
        if (!(o instanceof PortalNode)) {
            return false;
        }

        PortalNode portalNode = (PortalNode) o;
        return this.uniqueIdentifier.equals(portalNode.getUniqueIdentifier()) &&
                this.location.equals(portalNode.getLocation()) &&
                this.hasSameNeighbours(portalNode);
    }

    /**
     * Passes when each neighbour here has an equal entry in the other node's list. Entries found
     * only in the other list are not checked. For example, this [A] against [A, B] gives true,
     * this [A, A] against [A] gives true, and an empty list here always gives true.
     */
    public boolean hasSameNeighbours(PortalNode node) {

        for(NeighbourInterface o: this.neighbours) {
            boolean isMatchingNBR = false;
            List<NeighbourInterface> matchingList = node.getNeighbours();
            for(NeighbourInterface d: matchingList) {
                // Two neighbours match when both their identifier and their original node id are
                // equal.
                if (o.isEqual(d)) {
                    isMatchingNBR = true;
                    break;
                }
            }

            if (!isMatchingNBR) {
                return false;
            }
        }

        return true;
    }

    public void setType(NodeType type) {
        this.type = type;
    }

    public Integer getTravelTime() {
        return travelTime;
    }

    public void setTravelTime(Integer travelTime) {
        this.travelTime = travelTime;
    }

    public Boolean getIsAccessible() {
        return isAccessible;
    }

    public void setIsAccessible(Boolean accessible) {
        isAccessible = accessible;
    }

    public Facility getFacility() {
        return facility;
    }

    public void setFacility(Facility facility) {
        this.facility = facility;
    }

    /**
     * whether this portal node is accessible
     * @return isAccessible
     */
    public Boolean isAccessible() {
        return isAccessible;
    }

    public void setAccessible(Boolean accessible) {
        isAccessible = accessible;
    }

    /**
     * setter
     * @param startNode isStartNode to set
     */
    public void setIsStartNode(Boolean startNode) {
        isStartNode = startNode;
    }

    /**
     * getter
     * @return isStartNode
     */
    public boolean isStartNode() {
        // Unboxes isStartNode, so a null value, as after Gson reads the node, throws
        // NullPointerException.
        return isStartNode;
    }

    /**
     * whether this portal node is comfortable
     * @return isComfortable
     */
    public Boolean isComfortable() {
        return isComfortable;
    }

    /**
     * setter
     * @param comfortable isComfortable to set
     */
    public void setComfortable(Boolean comfortable) {
        isComfortable = comfortable;
    }
}
