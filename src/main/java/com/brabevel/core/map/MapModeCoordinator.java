/*
 * Makes the map follow the user according to the current map mode. The constructor reads the
 * enabled modes and the scroll throttle period from the injected configuration, and setMapMode
 * switches only among those modes and resets the scroll state. Each position passed to
 * updatePositionOfMapAccordingToMode then either does nothing, scrolls smoothly to the user,
 * rotates by the smoothed device orientation, or rotates toward the second node of the current
 * path. previousPosition and nextPosition are the start and end of the next animated scroll and
 * are shared by these paths. Animated scrolls are throttled by mapScrollPeriodForTracking and run
 * through a float-pair interpolator.
 */
package com.brabevel.core.map;

import com.brabevel.PathManagerImpl;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.UserInterfaceConfiguration;
import com.brabevel.core.dataaccess.models.graph.NodeInterface;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.VenueFacilityManager;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.map.model.MapMode;
import com.brabevel.core.map.ui.BasePointrMapView;
import com.brabevel.core.map.ui.FloatPairInterpolator;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.pathfinding.Path;
import com.brabevel.core.positioning.model.Location;
import com.brabevel.core.positioning.model.Position;

import java.util.EnumSet;

public class MapModeCoordinator {
    private static final String TAG = MapModeCoordinator.class.getSimpleName();

    /**
     * Throttle period used when the configuration gives none or cannot be read.
     */
    public static final int FALLBACK_MAP_SCROLL_PERIOD = 1500;

    private MapMode mode = MapMode.Free;
    /**
     * Modes allowed by configuration; stays empty without UI configuration, so setMapMode then
     * rejects every mode.
     */
    private MapMode[] modes;

    /**
     * Held while reading the second path node and the node count in path tracking.
     */
    private final Object lock = new Object();
    private BasePointrMapView map;
    private Path path;

    private PathManagerImpl pathManager;
    private VenueFacilityManager venueFacilityManager;

    /**
     * Distances are compared with calculateActualDistanceBetweenLocations results: under 2 the
     * next node counts as too close when more than two nodes remain, and a portal node under 15
     * also suppresses rotation.
     */
    private float mapRotationNodeDistanceThreshold = 2;
    private float mapRotationPortalNodeDistanceThreshold = 15;

    /**
     * previousPosition is cleared after each animated scroll; nextPosition holds the latest
     * position received.
     */
    private Position previousPosition;
    private Position nextPosition;
    private final long mapScrollPeriodForTracking;

    /**
     * Reused in path tracking while rotation is suppressed; reset to 0 when entering a rotational
     * mode.
     */
    private int lastMapOrientation = 0;
    /**
     * Reset to 0 on mode change so the first scroll in the new mode is not throttled.
     */
    private long lastScrollTimeStamp;
    /**
     * -1 means POI views were never filtered here, so the first check passes.
     */
    private long lastPoiFilterTimestamp = -1;

    private static final long POI_FILTER_REFRESH_PERIOD = 2000;

    private final FloatPairInterpolator interpolatedAnimator = new FloatPairInterpolator(300);

    public MapModeCoordinator(BasePointrMapView basePointrMapView) {
        CoreConfiguration config = Injector.findObjectForClass(CoreConfiguration.class);
        UserInterfaceConfiguration uiConfig = null;
        map = basePointrMapView;

        if (config != null) {
            uiConfig = config.getUserInterfaceConfiguration();
        }

        // Without UI configuration only the scroll period is set, no mode is enabled and the
        // managers stay null.
        if (uiConfig == null) {
            mapScrollPeriodForTracking = FALLBACK_MAP_SCROLL_PERIOD;
            modes = new MapMode[0];
            Plog.w("There is something wrong, cannot get user interface config from coreconfig.");
        } else {
            EnumSet<MapMode> enabledMapModes = uiConfig.getEnabledMapModes();

            // Enabled set is turned into an array that isEnabledMode scans.
            modes = (MapMode[]) enabledMapModes.toArray(new MapMode[enabledMapModes.size()]);
            pathManager = (PathManagerImpl) Pointr.getPointr().getPathManager();
            venueFacilityManager = Pointr.getPointr().getVenueFacilityManager();

            Long perf = uiConfig.getMapScrollPeriodForTracking();
            // A null period from configuration falls back to 1500.
            mapScrollPeriodForTracking = (perf != null) ? perf : FALLBACK_MAP_SCROLL_PERIOD;
        }
    }

    /**
     * Responsible for returning mapMode object
     *
     * @return Map Mode
     */
    public MapMode getMapMode() {
        return mode;
    }

    /**
     * Sets the mode of map. According to the parameter, it updates the map UI
     *
     * @param newMode
     */
    public void setMapMode(MapMode newMode) {
        Plog.v("Setting map mode - " + newMode);

        if (!isEnabledMode(newMode)) {
            Plog.w("Will not allow map mode (" + newMode + ") since it is not enabled");
            return;
        }

        // Re-selecting the current mode returns before the map, timestamp or positions are
        // touched.
        if (mode == newMode) {
            Plog.v("Map mode is already " + newMode + ". Won't take any actions");
            return;
        }

        mode = newMode;

        // Both tracking kinds show the user's level first; rotational and path tracking also
        // enable rotation and restart the stored orientation at 0.
        switch (newMode) {
            case Tracking:
                tryToDisplayCurrentLevel();
                map.setRotational(false);
                break;
            case RotationalTracking:
            case PathTracking:
                tryToDisplayCurrentLevel();
                map.setRotational(true);
                lastMapOrientation = 0;
                break;
            case Free:
            default:
                map.setRotational(false);
                break;
        }

        if (map != null) {
            map.onMapModeChange(mode);
        }

        // Clearing the timestamp and both positions makes the next update start fresh instead of
        // animating from a position recorded in the old mode.
        lastScrollTimeStamp = 0;

        synchronized (this) {
            previousPosition = null;
            nextPosition = null;
        }
    }

    /**
     * Previews only when a position exists and is a valid normalised one; otherwise the shown
     * level is left as is.
     */
    private void tryToDisplayCurrentLevel() {
        Position currentPosition = map.getCurrentPosition();

        if (currentPosition != null && currentPosition.isValidNormalisedPosition()) {
            map.previewLevel(currentPosition.getLevel());
        }
    }

    /**
     * Is final check for the map modes on the app layer.
     *
     * @param mode which map mode to check
     * @return If the map mode is enabled in the configuration
     */
    private boolean isEnabledMode(MapMode mode) {
        // Matches by ordinal, so the result is whether the mode appears in the configured array.
        for (MapMode m : modes) {
            if (m.ordinal() == mode.ordinal()) {
                return true;
            }
        }
        return false;
    }

    public void updatePositionOfMapAccordingToMode(Position position) {
        Plog.v("onPositionChange - mode " + mode);

        float x = (float) position.getX();
        float y = (float) position.getY();

        switch (mode) {
            case Free:
                break;

            // On the first update after a scroll, previousPosition is seeded with it; later
            // updates only move nextPosition, so the next scroll animates from that seed to the
            // latest position.
            case Tracking:
                if (map.shouldForceTracking()) {
                    synchronized (this) {
                        previousPosition = previousPosition == null ? position : previousPosition;
                        nextPosition = position;
                    }

                    smoothScrollMapOnUserLocation();
                }
                break;

            // The orientation is smoothed across the 0/360 boundary. This path also sets both
            // positions, so scrolling becomes animated from the second update on.
            case RotationalTracking: {
                Position nextPosition = getSmoothedRotationOrientation(position);

                adjustMapForRotationalTracking(x, y, (int) nextPosition.getOrientation());

                map.getPoiViewFilter().filterPOIViews(nextPosition.getOrientation());

                break;
            }
            case PathTracking:
                // Node 1 is used as the direction target, so at least two nodes are required;
                // otherwise the mode drops to Free, which setMapMode ignores if Free is not
                // enabled.
                if (path != null && path.getNodes() != null && path.getNodes().size() > 1) {
                    NodeInterface firstNode;
                    int nodeCount;

                    synchronized (lock) {
                        firstNode = path.getNodes().get(1);
                        nodeCount = path.getNodes().size();
                    }

                    // When rotation is suppressed the last orientation is kept so the map does not
                    // turn near a close node or portal; POI filtering here is throttled by
                    // shouldFilterPoiViews.
                    if (shouldRotateTheMap(position, firstNode, nodeCount)) {
                        float nodeX = (float) firstNode.getLocation().getX();
                        float nodeY = (float) firstNode.getLocation().getY();

                        int orientation = findOrientation(x, y, nodeX, nodeY);

                        adjustMapForRotationalTracking(x, y, orientation);

                        if (shouldFilterPoiViews()) {
                            map.getPoiViewFilter().filterPOIViews(orientation);
                        }
                    } else {
                        adjustMapForRotationalTracking(x, y, lastMapOrientation);

                        if (shouldFilterPoiViews()) {
                            map.getPoiViewFilter().filterPOIViews(lastMapOrientation);
                        }
                    }
                } else {
                    Plog.w("Cannot rotate map based on path, no path is found");

                    setMapMode(MapMode.Free);
                }

                break;
        }
    }

    /**
     * Shifts the last position into previousPosition and stores a copy of the new one, so the
     * scroll that follows animates between them.
     */
    private Position getSmoothedRotationOrientation(Position position) {
        synchronized (this) {
            previousPosition = nextPosition;
            nextPosition = position.copy();
        }

        return prepareAnimationContext();
    }

    private Position prepareAnimationContext() {
        long now = System.currentTimeMillis();

        Position start;
        Position end;

        synchronized (this) {
            start = previousPosition;
            end = nextPosition;
        }

        // The first update has nothing to compare with, so the stored copy is returned unchanged.
        if (start == null) {
            return end;
        }

        final Position next = end.copy();
        int curr = end.getOrientation();
        // Integer division by 90 gives the quadrant, 0 to 3 for orientations 0 to 359.
        int currSvg = curr / 90;
        int prev = start.getOrientation();
        int prevSvg = prev / 90;

        // Moving from quadrant 0 to 3 makes the angle negative: prev 10, curr 350 becomes -10, so
        // the change is 20 degrees, not 340.
        if (currSvg == 3 && prevSvg == 0) {
            curr = curr - 360;
        } else if (currSvg == 0 && prevSvg == 3) {
            curr = curr + 360;
            curr = curr % 360;
        }

        next.setOrientation(curr);
        next.setTimeStamp(now);

        return next;
    }

    /**
     * True on the first call or when more than 2000 ms passed since the last true result, which
     * then becomes the new reference; calls 1500 and 2500 ms after the first give false, then
     * true.
     */
    private boolean shouldFilterPoiViews() {
        long now = System.currentTimeMillis();
        long last = lastPoiFilterTimestamp;
        boolean result = last < 0 || (now - last) > POI_FILTER_REFRESH_PERIOD;

        if (result) {
            lastPoiFilterTimestamp = now;
        }

        return result;
    }

    /**
     * Builds the user's location with the current facility and its venue, or venue -999 when none
     * resolves, then measures its distance to the node. Rotation is refused if the node is under 2
     * away with more than two nodes left, or is a portal under 15 away; e.g. distance 1 with two
     * non-portal nodes still returns true.
     */
    private boolean shouldRotateTheMap(Position position, NodeInterface firstPath, int nodeCount) {
        Facility facility = Pointr.getPointr().getGeofenceManager().getCurrentFacility();
        int facilityId = facility.getFacilityId();
        Venue venue = venueFacilityManager.resolveVenueFromFacility(facility);

        if (venue == null) {
            Plog.w("Cannot associate any Venue with given facility (" + facilityId + "). Will use INVALID_VENUE");

            venue = new Venue(-999);
        }

        int venueId = venue.getVenueId();
        Location locationObject = new Location(position.getX(), position.getY(),
                position.getLevel(), venueId, facilityId);

        float nodeDistance = pathManager.pathManagerWrapper.calculateActualDistanceBetweenLocations(locationObject, firstPath.getLocation());
        boolean locationNearBy = nodeDistance < mapRotationNodeDistanceThreshold;

        if (locationNearBy && nodeCount > 2) {
            Plog.v("Don't rotate map because first node is too close");
        } else if (firstPath.isPortalType() && nodeDistance < mapRotationPortalNodeDistanceThreshold) {
            Plog.v("Don't rotate map because portal is near");
        } else {
            return true;
        }

        return false;
    }

    private int findOrientation(float x, float y, float xNode, float yNode) {
        // Angle from user to node, shifted by 360 to stay positive and by 90, truncated, then
        // reduced mod 360: a node along increasing x gives 90, along increasing y gives 180, along
        // decreasing y gives 0.
        return (int) (Math.toDegrees(Math.atan2(-y + yNode, -x + xNode)) + 360 + 90) % 360;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public Path getCurrentPath() {
        return this.path;
    }

    public void adjustMapForRotationalTracking(float x, float y, int orientation) {
        // -999 means keep the current rotation
        if (orientation != -999) {
            map.rotate(-orientation);
        }

        lastMapOrientation = orientation;

        // Without both positions (every path-tracking update and the first rotational one) the map
        // jumps straight there; otherwise it takes the throttled animated scroll.
        if (previousPosition == null || nextPosition == null) {
            map.scrollToAndNearCenter(x, y);
        } else {
            scrollMap(map::scrollToAndNearCenter);
        }
    }

    private void smoothScrollMapOnUserLocation() {
        scrollMap(map::scrollToAndCenter);
    }

    /**
     * Runs only when both positions exist and more than the period passed since the last scroll;
     * e.g. with 1500, a scroll at 10000 blocks one at 11000 but allows one at 11600.
     */
    private void scrollMap(MapScrollFunction function) {
        if (previousPosition == null || nextPosition == null) {
            return;
        }

        long now = System.currentTimeMillis();

        if ((now - lastScrollTimeStamp) > mapScrollPeriodForTracking) {
            lastScrollTimeStamp = now;

            interpolatedAnimator.start(
                    previousPosition.getX(),
                    previousPosition.getY(),
                    nextPosition.getX(),
                    nextPosition.getY(),
                    function::apply);

            // Clearing the start makes the next animation begin at a newly seeded or shifted
            // position.
            previousPosition = null;
        }
    }

    /**
     * Receives each interpolated point; bound to scrollToAndCenter in tracking and
     * scrollToAndNearCenter in rotational modes.
     */
    interface MapScrollFunction {
        void apply(float x, float y);
    }
}
