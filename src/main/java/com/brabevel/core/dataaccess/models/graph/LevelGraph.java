/*
 * Indexes the nodes of one level of one facility by their keys.
 */
package com.brabevel.core.dataaccess.models.graph;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LevelGraph extends GraphInterface
{
    private int facilityId;
    private int level;

    public LevelGraph(int facilityId, int level, List<GraphNode> nodes)
    {
        super();

        this.level = level;
        this.facilityId = facilityId;
        Map<String, NodeInterface> nodeMap = new HashMap<>();
        // nodes must be non-null. A later node with the same key replaces an earlier one, so two
        // nodes both keyed "f1_5" leave only the second.
        for (GraphNode node : nodes)
        {
            nodeMap.put(node.getUniqueIdentifier(), node);
        }
        this.allNodes = nodeMap;
    }

    @Override
    public boolean isValid()
    {
        // allNodes is always set by the constructor, so only emptiness is checked.
        if (allNodes.isEmpty())
        {
            return false;
        }

        return true;
    }

    public GraphNode getGraphNode(String nodeIndex)
    {
        // The cast throws ClassCastException if addNode stored a node that is not a GraphNode.
        if (allNodes != null)
            return (GraphNode) allNodes.get(nodeIndex);
        else
            return null;
    }



    public int getLevel()
    {
        return level;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public int getFacilityId()
    {
        return facilityId;
    }

    public void setFacilityId(int facilityId)
    {
        this.facilityId = facilityId;
    }
}
