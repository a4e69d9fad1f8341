/*
 * Declares the graph manager contract: it exposes a venue graph, reports whether a venue has graph
 * content, and tells registered listeners when the graph updates.
 */
package com.brabevel.core.management;

import com.brabevel.core.dataaccess.models.graph.VenueGraph;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.interfaces.Advertiser;
import com.brabevel.core.management.interfaces.PointrManager;
import com.brabevel.core.management.models.Venue;

@Singleton
public interface GraphManager extends Advertiser<GraphManager.Listener>, PointrManager {

    VenueGraph getGraph();

    boolean hasContentForVenue(Venue venue);

    //region Listeners
    public interface Listener {
        public void onGraphUpdated();
    }
    //endregion
}
