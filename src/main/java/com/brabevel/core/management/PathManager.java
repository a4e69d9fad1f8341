package com.brabevel.core.management;

import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.pathfinding.Path;
import com.brabevel.core.pathfinding.PathFindingMode;
import com.brabevel.core.pathfinding.models.PathManagementError;
import com.brabevel.core.positioning.model.Location;

import java.util.List;

/**
 * You can access the {@link Path} and some of its data.
 */
@Singleton
public interface PathManager {

    /**
     * Implement this interface, then use {@link #addListener(Listener)} to register
     * your listener. It will inform you when certain events occur.
     */
    interface Listener {

        /**
         * This method is called whenever a path is calculated.
         * @see #startPathFinding()
         * @param path path contains the new calculated path.
         */
        void onPathCalculated(Path path);

        /**
         * This method is called whenever the path calculation is aborted
         */
        void onPathCalculationAborted();

        /**
         * This method is called whenever the path calculation failed
         * @param error The type of error
         */
        void onPathCalculationFailed(PathManagementError error);

        /**
         * This method is called whenever the user arrives to the selected destination.
         * @param arrivedDestination destination arrived by the user.
         */
        void onDestinationReached(Poi arrivedDestination);
    }

    /**
     * Registers a listener for path events.
     * @param listener the listener to add
     */
    void addListener(Listener listener);

    /**
     * Unregisters a listener added with {@link #addListener(Listener)}.
     * @param listener the listener to remove
     */
    void removeListener(Listener listener);

    /**
     * This function aborts an already started pathfinding.
     * @see #startPathFinding()
     */
    void abortPathFinding();

    /**
     * This function starts calculating a path from the current location to the destination
     * selected by the mode set via {@link #setCurrentMode(PathFindingMode)}.
     * Once the path is calculated, the callback onPathCalculated is called with the calculated path.
     */
    void startPathFinding();

    /**
     * This function calculates a path between locations for the selected points.
     *
     * @return the calculated path between start and end point.
     */
    Path calculatePath();

    /**
     * This function calculates a path between the given locations.
     *
     * @param start     start location
     * @param endPoints end location
     * @return the calculated path between start and end point.
     */
    Path calculatePath(Location start, Location endPoints);

    /**
     * This function calculates a path between the start location and the given end locations.
     *
     * @param start     start location
     * @param endPoints end locations
     * @return the calculated path between start and end point.
     */
    Path calculatePath(Location start, List<Location> endPoints);

    /**
     * Returns the current path.
     *
     * @return the current path.
     */
    Path getCurrentPath();

    /**
     * Stops the PathManager
     */
    void stop();

    /**
     * Starts the PathManager
     */
    void start();

    /**
     * Use this method to set the type of path planning. Once you set this, you need to call {@link #startPathFinding()} to start calculating your path.
     * @param pathFindingMode set one of the possible modes.
     */
    void setCurrentMode(PathFindingMode pathFindingMode);

    /**
     * Get the current destination POI.
     *
     * @return
     *      The current destination POI.
     *      Null if not set.
     */
    Poi getCurrentDestinationPoi();

    /**
     * Checks if the current pathfinding process running, or not
     * @return true if the pathFinding process is running, false otherwise.
     */
    boolean isPathfindingStarted();
}
