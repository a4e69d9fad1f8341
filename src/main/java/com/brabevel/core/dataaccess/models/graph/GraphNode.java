/*
 * Models one navigation node with its original id, location, neighbour edges, portal neighbour
 * keys and node type. The full constructor uses GraphHelper to build both the node's own key and
 * each portal neighbour key in the "f<facility>_<id>" form, so they follow the same scheme. equals
 * and isEqual run the same four checks. copy makes a new node that keeps the same key.
 */
package com.brabevel.core.dataaccess.models.graph;

import com.brabevel.core.positioning.model.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GraphNode extends NodeInterface
{
    private static final String TAG = GraphNode.class.getSimpleName();

    private Long originalNodeId;
    private List<String> portalNeighbours;

    /**
     * Only portalNeighbours is set here; copy fills in the remaining fields.
     */
    public GraphNode()
    {
        this.portalNeighbours = new ArrayList<>();
    }

    public GraphNode(long originalNodeId, float x, float y, int level, int navigationGroupId, int facilityId, List<NeighbourInterface> neighbours,
                     List<Long> portalNeighbourIds)
    {
        this.originalNodeId = originalNodeId;
        this.location = new Location(x, y, level, navigationGroupId, facilityId);
        this.neighbours = neighbours;
        portalNeighbours = new ArrayList<>();
        if (portalNeighbourIds != null)
        {
            for (Long neighbourId : portalNeighbourIds)
            {
                // Portal neighbours are keyed within this node's facility, so facility 2 and
                // neighbour id 15 become "f2_15".
                portalNeighbours.add(new GraphHelper().getUniqueIdentifier(facilityId, neighbourId));
            }
        }
        // The key is built from the same facility id, so node 42 in facility 2 gets "f2_42".
        this.uniqueIdentifier = new GraphHelper().getUniqueIdentifier(facilityId, originalNodeId);
    }

    public GraphNode(float x, float y, int level, int navigationGroupId,  int facilityId)
    {
        // This form leaves originalNodeId, neighbours, the key and portalNeighbours null. The
        // comparisons below iterate neighbours and portalNeighbours without a null check.
        this.location = new Location(x, y, level, navigationGroupId, facilityId);
    }

    public boolean isValid()
    {
        if (location == null || !location.isValid())
        {
            return false;
        }

        // A node without a neighbour list counts as valid once its location is valid; otherwise
        // every neighbour must report valid.
        if (neighbours == null)
        {
            return true;
        }

        for (NeighbourInterface neighbour : neighbours)
        {
            if (!neighbour.isValid())
                return false;
        }
        return true;
    }

    /**
     * This method ignores unique identifier.
     */
    @Override
    public boolean isEqual(NodeInterface nodeInterface)
    {
        if (!(nodeInterface instanceof GraphNode))
        {
            return false;
        }

        GraphNode graphNode = (GraphNode) nodeInterface;
        // Objects.equals lets two null original ids match.
        if (!Objects.equals(originalNodeId, graphNode.originalNodeId))
        {
            return false;
        }

        // This node's location must be non-null.
        if (!location.equals(graphNode.location))
        {
            return false;
        }

        if (!hasSameNeighbours(graphNode))
        {
            return false;
        }

        if (!hasSamePortalNeighbours(graphNode))
        {
            return false;
        }

        return true;
    }

    @Override
    public NodeInterface copy()
    {
        GraphNode graphNode = new GraphNode();
        List<NeighbourInterface> copiedNeighbours = null;
        if (neighbours != null)
        {
            copiedNeighbours = new ArrayList<>();
            for (NeighbourInterface neighbour : neighbours)
            {
                // Null entries stay null, and every other neighbour goes through its own copy
                // method.
                copiedNeighbours.add(neighbour == null ? null : neighbour.copy());
            }
        }
        // The Long id and the key string are immutable, so sharing them is enough.
        graphNode.originalNodeId = originalNodeId;
        graphNode.location = location == null ? null : location.copy();
        graphNode.neighbours = copiedNeighbours;
        // A fresh list holds the same key strings.
        graphNode.portalNeighbours = portalNeighbours == null ? null : new ArrayList<>(portalNeighbours);
        graphNode.uniqueIdentifier = uniqueIdentifier;
        // The raw field is copied, so a null type stays null and getType still reports Regular for
        // both nodes.
        graphNode.type = type;
        return graphNode;
    }

    @Override
    public boolean equals(Object obj)
    {
        // A null argument fails this instanceof test and returns false.
        if (!(obj instanceof GraphNode))
        {
            return false;
        }

        GraphNode graphNode = (GraphNode) obj;

        if (!Objects.equals(this.originalNodeId, graphNode.originalNodeId))
        {
            return false;
        }

        if (!this.location.equals(graphNode.location))
        {
            return false;
        }

        if (!hasSameNeighbours(graphNode))
        {
            return false;
        }

        if (!hasSamePortalNeighbours(graphNode))
        {
            return false;
        }


        return true;
    }

    public boolean hasSameNeighbours(GraphNode graphNode)
    {
        // This is a one-way containment check that ignores counts: each neighbour of this node
        // must match some neighbour of the other, but not the reverse. With this node holding [A]
        // and the other holding [A, B], the result is true; swapped, it is false. So equals can
        // depend on which node is the receiver.
        for (NeighbourInterface neighbour : neighbours)
        {
            boolean exists = false;
            // Both neighbour lists must be non-null here.
            for (NeighbourInterface otherNeighbour : graphNode.getNeighbours())
            {
                if (neighbour.isEqual(otherNeighbour))
                {
                    exists = true;
                    break;
                }
            }
            if (!exists)
            {
                return  false;
            }
        }

        return true;
    }

    public boolean hasSamePortalNeighbours(GraphNode graphNode)
    {
        // This is the same one-way check using String.equals: ["f1_5"] against ["f1_5", "f1_6"] is
        // true, and the reverse is false.
        for (String neighbour : portalNeighbours)
        {
            boolean exists = false;
            for (String otherNeighbour : graphNode.getPortalNeighbours())
            {
                if (neighbour.equals(otherNeighbour))
                {
                    exists = true;
                    break;
                }
            }
            if (!exists)
            {
                return  false;
            }
        }

        return true;
    }

    @Override
    public Long getOriginalNodeId()
    {
        return originalNodeId;
    }

    @Override
    public Location getLocation()
    {
        return location;
    }


    @Override
    public List<NeighbourInterface> getNeighbours()
    {
        return neighbours;
    }

    public List<String> getPortalNeighbours()
    {
        return portalNeighbours;
    }
    public void setPortalNeighbours(List<String> portalNeighbours)
    {
        this.portalNeighbours = portalNeighbours;
    }

    @Override
    public String getUniqueIdentifier()
    {
        return uniqueIdentifier;
    }

    @Override
    public NodeType getType()
    {
        // A node whose type was never set is reported as Regular.
        return type == null ? NodeType.Regular : type;
    }

    public void setType(NodeType type)
    {
        this.type = type;
    }

    public void setLocation(Location loc) {
        this.location = loc;
    }
}
