/*
 * Builds the string keys under which graph nodes are indexed.
 */
package com.brabevel.core.dataaccess.models.graph;

public class GraphHelper
{
    public GraphHelper()
    {

    }

    public String getUniqueIdentifier(int facilityId, long originalNodeId)
    {
        // For facility 3 and node 42 this gives "f3_42".
        return "f" + facilityId + "_" + originalNodeId;
    }

    public String getUniqueIdentifier(int facilityId, int levelId, long originalNodeId, boolean isStartNode, boolean isCrossPortalNode)
    {
        // The start flag takes precedence over the cross-portal flag: (3, 1, 42, true, true) gives
        // "3_1_42_p", and (3, 1, 42, false, true) gives "3_1_42_xp".
        String startEndNodeIdentifier = isStartNode ? "_p" : isCrossPortalNode ? "_xp" : "";

        return facilityId + "_" + levelId + "_" + originalNodeId + startEndNodeIdentifier;
    }
}
