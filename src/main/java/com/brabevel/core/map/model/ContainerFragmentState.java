/*
 * The display states of the map container, from the plain map through search and selection to
 * pathfinding.
 */
package com.brabevel.core.map.model;

public enum ContainerFragmentState {
    Map,
    Search,
    PoiSelected,
    PathfindingHeader,
    PathfindingHeaderAndFooter
}
