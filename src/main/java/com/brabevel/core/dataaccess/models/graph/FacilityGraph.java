/*
 * Joins the level graphs of one facility and its portal nodes into a single node index. The
 * constructor stores the facility and both maps, then merges every level's nodes and all portal
 * nodes into allNodes, which getNode in the base class reads. isValid asks only for a facility and
 * at least one level.
 */
package com.brabevel.core.dataaccess.models.graph;

import com.brabevel.core.management.models.Facility;

import java.util.HashMap;
import java.util.Map;

public class FacilityGraph extends GraphInterface
{
    Facility facility;
    Map<String, PortalNode> portalNodeMap = new HashMap<>();
    Map<Integer, LevelGraph> levelGraphMap = new HashMap<>();

    public FacilityGraph(Facility facility, Map<String, PortalNode> portalNodeMap, Map<Integer, LevelGraph> levelGraphMap)
    {
        super();

        this.facility = facility;
        this.portalNodeMap = portalNodeMap;
        this.levelGraphMap = levelGraphMap;
        // This must run after both maps are stored. The setters below do not call it again, so a
        // map set later is not seen by getNode.
        populateAllNodes();
    }

    private void populateAllNodes()
    {
        Map<String, NodeInterface> nodeMap = new HashMap<>();

        for (int level : levelGraphMap.keySet())
        {
            // Each level graph's index is filled by its own constructor, so getAllNodes returns a
            // map here.
            nodeMap.putAll(levelGraphMap.get(level).getAllNodes());
        }

        // Portal nodes go in last, so a portal node whose key matches a level node replaces that
        // node in the index.
        nodeMap.putAll(portalNodeMap);

        this.allNodes = nodeMap;
    }

    @Override
    public boolean isValid()
    {
        if (facility == null)
        {
            return false;
        }

        if (levelGraphMap.isEmpty())
        {
            return false;
        }

        return true;
    }

    public Facility getFacility()
    {
        return facility;
    }

    public void setFacility(Facility facility)
    {
        this.facility = facility;
    }

    public Map<String, PortalNode> getPortalNodeMap()
    {
        return portalNodeMap;
    }

    public void setPortalNodeMap(Map<String, PortalNode> portalNodeMap)
    {
        this.portalNodeMap = portalNodeMap;
    }

    public Map<Integer, LevelGraph> getLevelGraphMap()
    {
        return levelGraphMap;
    }

    public void setLevelGraphMap(Map<Integer, LevelGraph> levelGraphMap)
    {
        this.levelGraphMap = levelGraphMap;
    }
}
