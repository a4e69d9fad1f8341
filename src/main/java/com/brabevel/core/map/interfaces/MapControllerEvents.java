/*
 * Declares the calls a map controller accepts: reading and changing its container state, selecting
 * a point of interest, and starting or stopping pathfinding.
 */
package com.brabevel.core.map.interfaces;

import com.brabevel.core.map.model.ContainerFragmentState;
import com.brabevel.core.poi.models.PoiContainer;

public interface MapControllerEvents {
    ContainerFragmentState getState();
    void setSelectedPoi(PoiContainer poi);
    void transitStateTo(ContainerFragmentState state);
    void startPathfinding(PoiContainer poi);
    void abortPathfinding();
}
