/*
 * Base for graphs that index their nodes by unique key in allNodes, which subclasses fill.
 */
package com.brabevel.core.dataaccess.models.graph;

import java.io.Serializable;
import java.util.Map;

public abstract class GraphInterface implements Serializable
{
    Map<String, NodeInterface> allNodes;

    float dx;

    public abstract boolean isValid();

    public NodeInterface getNode(String uniqueIdentifier)
    {
        // Returns null both when the map is unset and when the key is absent.
        if (allNodes != null)
            return allNodes.get(uniqueIdentifier);
        else
            return null;
    }

    public Map<String, NodeInterface> getAllNodes()
    {
        return allNodes;
    }
    public void addNode(NodeInterface node)
    {
        // allNodes must be set; a node whose key already exists replaces the old entry.
        allNodes.put(node.getUniqueIdentifier(), node);
    }

}
