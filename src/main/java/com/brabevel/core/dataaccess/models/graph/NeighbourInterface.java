package com.brabevel.core.dataaccess.models.graph;

import java.io.Serializable;

/**
 * NeighbourInterface.java
 * This is an interface for a neighbour inside the graph. When representing a connection between two nodes,
 * we do not store/save a duplicate from of that node inside a neighbours array of that original node.
 * We simply provide a unique identifier from that neighbour node that would tell us exactly what that
 * neighbour is
 */
public class NeighbourInterface implements Serializable {

    /**
     * Id of the neighbour node. Together with the facility it gives uniqueIdentifier, and isEqual
     * compares both.
     */
    long originalNodeId;
    String uniqueIdentifier;

    public NeighbourInterface(Long originalNodeId, int facilityId) {
        this.originalNodeId = originalNodeId;
        // The identifier is built from the facility id and the node id, so the same node id in two
        // facilities gives two different neighbours.
        this.uniqueIdentifier = new GraphHelper().getUniqueIdentifier(facilityId, this.originalNodeId);
    }

    /**
     * Leaves uniqueIdentifier null. isValid and isEqual then throw until it is set, as copy does.
     */
    public NeighbourInterface() {

    }

    /**
     * checks whether this neighbourInterface is valid
     *
     * @return whether it's valid
     */
    public boolean isValid() {
        // Empty identifier means invalid. A null identifier throws rather than returning false.
        return uniqueIdentifier.length() > 0;
    }

    /**
     * Checks whether a given neighbourInterface is equal to this
     *
     * @param neighbourInterface given neighbourInterface to compare
     * @return equality
     */
    public boolean isEqual(NeighbourInterface neighbourInterface) {
        // Both the identifier and the node id must match. A null argument throws.
        return this.uniqueIdentifier.equals(neighbourInterface.uniqueIdentifier) &&
                this.originalNodeId == neighbourInterface.originalNodeId;
    }

    /**
     * getter
     *
     * @return uniqueIdentifier
     */
    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    /**
     * getter
     *
     * @return originalNodeId
     */
    public long getOriginalNodeId() {
        return originalNodeId;
    }

    /**
     * setter
     *
     * @param originalNodeId originalNodeId to be set
     */
    public void setOriginalNodeId(long originalNodeId) {
        this.originalNodeId = originalNodeId;
    }

    /**
     * copy method
     *
     * @return new copy of this neighbourInterface
     */
    public NeighbourInterface copy() {
        NeighbourInterface neighbourInterface = new NeighbourInterface();

        // set primitive members
        neighbourInterface.originalNodeId = this.originalNodeId;
        // Strings are immutable, so sharing the reference is enough for an independent copy.
        neighbourInterface.uniqueIdentifier = this.uniqueIdentifier;

        return neighbourInterface;
    }


}
