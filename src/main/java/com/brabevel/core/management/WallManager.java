package com.brabevel.core.management;

import com.brabevel.core.dataaccess.models.wall.Wall;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.interfaces.Advertiser;
import com.brabevel.core.management.interfaces.PointrManager;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;

import java.util.List;

/**
 * getWalls() with no arguments returns null until walls are loaded. The ranged overload loads them
 * if needed and returns null only on error.
 */
@Singleton
public interface WallManager extends Advertiser<WallManager.Listener>, PointrManager{

    /**
     * Get the walls currently registered
     * @return A list of {@link Wall} objects that can have places and offers
     * Will be null if not already loaded
     */
    List<Wall> getWalls();

    /**
     * Get the limited list of walls after inited. Will init if the list of walls was not loaded
     * @param loadingStartMs is ms from epoch from which the walls need to be loaded
     * @param loadingEndMs is ms from epoch to which the walls need to be loaded
     * @return A list of {@link Wall} objects that can have places and offers
     * Will be null if error occurred
     */

    List<Wall> getWalls(Integer loadingStartMs, Integer loadingEndMs);

    Object getInternalWalls();

    /**
     * Get default call-back listener
     */
    interface Listener{
        /**
         * No wall data is passed, so listeners read the new state back through getWalls.
         */
        void onWallUpdated();
    }

    /**
     * Check if content is prepared for venue
     * @param pointrVenue
     */
    public boolean hasContentForVenue(Venue pointrVenue);

    /**
     * Check if content is prepared for facility
     * @param pointrFacility
     */
    public boolean hasContentForFacility(Facility pointrFacility);

}
