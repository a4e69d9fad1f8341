/*
 * Joins the graphs of every facility in a venue with the portal nodes that link facilities. The
 * constructor stores its three inputs and then fills the inherited allNodes map, keyed by unique
 * identifier. It adds each facility graph's nodes first and then each inter-facility portal node.
 * isValid checks the venue and then every part in turn.
 */
package com.brabevel.core.dataaccess.models.graph;

import com.brabevel.core.management.models.Venue;

import java.util.HashMap;
import java.util.Map;

public class VenueGraph extends GraphInterface {

    Venue venue;
    Map<Integer, FacilityGraph> facilityGraphMap = new HashMap<>();
    Map<String, InterFacilityPortalNode> interFacilityPortalNodes = new HashMap<>();

    public VenueGraph(Venue venue, Map<Integer, FacilityGraph> facilityGraphMap, Map<String, InterFacilityPortalNode> interFacilityPortalNodes) {
        this.venue = venue;
        this.facilityGraphMap = facilityGraphMap;
        this.interFacilityPortalNodes = interFacilityPortalNodes;

        // Runs last because it reads both maps. The setters below do not call it again, so
        // allNodes keeps the contents built here.
        populateAllNodes();
    }

    private void populateAllNodes() {
        Map<String, NodeInterface> nodelist = new HashMap<>();

        for (int key : facilityGraphMap.keySet()) {
            nodelist.putAll(facilityGraphMap.get(key).allNodes);
        }

        // Added last, so an inter-facility portal replaces any facility node that has the same
        // key. Between facilities, HashMap key order decides which duplicate is kept.
        nodelist.putAll(interFacilityPortalNodes);

        this.allNodes = nodelist;
    }

    @Override
    public boolean isValid() {

        if (this.venue == null)
            return false;

        // An empty facility map is invalid, while an empty portal map passes.
        if (this.facilityGraphMap.isEmpty())
            return false;

        for (Integer key : this.facilityGraphMap.keySet()) {
            if (!this.facilityGraphMap.get(key).isValid()) {
                return false;
            }
        }

        for(String uniqueIdentifier : this.interFacilityPortalNodes.keySet()) {
            if (!this.interFacilityPortalNodes.get(uniqueIdentifier).isValid()) {
                return false;
            }
        }

        return true;
    }

    public Venue getVenue() {
        return venue;
    }

    public void setVenue(Venue venue) {
        this.venue = venue;
    }

    public Map<Integer, FacilityGraph> getFacilityGraphMap() {
        return facilityGraphMap;
    }

    public void setFacilityGraphMap(Map<Integer, FacilityGraph> facilityGraphMap) {
        this.facilityGraphMap = facilityGraphMap;
    }

    public Map<String, InterFacilityPortalNode> getInterFacilityPortalNodes() {
        return interFacilityPortalNodes;
    }

    public void setInterFacilityPortalNodes(Map<String, InterFacilityPortalNode> interFacilityPortalNodes) {
        this.interFacilityPortalNodes = interFacilityPortalNodes;
    }
}
