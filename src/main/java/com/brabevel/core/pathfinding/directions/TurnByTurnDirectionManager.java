/*
 * Builds and maintains the turn-by-turn instructions stored on a Path. addDirections turns the
 * path's node list into PathDirection entries: straight legs, left or right turns, security and
 * border control steps, and level or facility changes. It merges runs of level changes, can add a
 * rotation step, and trims the head through nearPortalCheck. As the user moves, updatePosition
 * stores the latest position and updateDirections re-runs calculateRotation, which calls
 * calculateActionNotification first, then nearPortalCheck, then rewrites the head of the path. The
 * methods share the stored position and the static flag, so updatePosition must be called before
 * any direction or rotation update.
 */
package com.brabevel.core.pathfinding.directions;

import com.brabevel.core.configuration.FacilityConfiguration;
import com.brabevel.core.dataaccess.models.graph.GraphNode;
import com.brabevel.core.dataaccess.models.graph.NodeInterface;
import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Initializer;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.MapManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.pathfinding.Path;
import com.brabevel.core.positioning.model.Position;
import com.brabevel.core.positioning.model.PositioningTypes;
import com.brabevel.PathDistanceCalculator;
import com.brabevel.Vector2D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class should calculate user friendly directions from beginning to end point.
 */
@Singleton
public class TurnByTurnDirectionManager {

    private static final String TAG = PathDirection.class.getSimpleName();

    private static final float ROTATION_ANGLE = 90f;
    private static final float TURN_THRESHOLD = 0.25f;
    /**
     * This and the two thresholds around it are compared with pathFinder.distanceToNode results
     * from the stored position. The order is 0.25 < 0.5 < 2.0, so the steps in
     * calculateActionNotification apply as the user closes in.
     */
    private static final float END_PREP_THRESHOLD = 0.5f;
    private static final float START_PREP_THRESHOLD = 2.0f;
    private static final float BREADCRUMB_THRESHOLD = .25f;
    /**
     * Set when calculateActionNotification consumes a turn the user has reached. While it is true,
     * calculateRotation adds no rotation step. addDirections and a GO_STRAIGHT head in
     * updateDirections reset it. It is static, so its value is shared by every instance.
     */
    private static boolean flag;

    private static float k1MinutePortalInsteadOfWalkingDistance = 40;

    /**
     * Absolute turn angles in degrees, measured between consecutive legs in addDirections. At or
     * below 15 no turn is added, under 60 a slight turn is added, and anything else is a full
     * turn.
     */
    private static final float SLIGHT_TURN_THRESHOLD_IN_DEGREES = 60;
    private static final float STRAIGHT_INFLECTION_THRESHOLD_IN_DEGREES = 15;

    /**
     * The angle from current course to new course for straight direction
     */
    private static final float STRAIGHT_DIRECTION_ANGLE = 60; // between 0 and 60 degrees

    private static final float kAverageHumanWalkingSpeed = 1.0f;

    // Distance below which a level change counts as near
    private static final float nearPortalDistanceThreshold = 20f;

    // Distance below which a facility change counts as near
    private static final float nearXPortalDistanceThreshold = 40f;

    /**
     * Injected. It supplies distanceToNode for position checks and coreConfiguration, whose map
     * width and height in metres scale raw node coordinates.
     */
    @Dependency
    private PathDistanceCalculator pathFinder;

    /**
     * Last position passed to updatePosition. It is read without a null check by distance and
     * rotation code, so it must be set before updateDirections, or before addDirections when that
     * rotates.
     */
    private Position position;

    private Map<Integer, List<Poi>> roomsByFloor;

    @Initializer
    public void init() {
        roomsByFloor = new HashMap<>();
    }

    /**
     * Returns false only for an empty or null path, or when no current facility is known. Every
     * other case returns true, whether or not the head of the path changed.
     */
    public synchronized boolean updateDirections(Path path) {

        if(path != null && path.getNodes() != null && path.getNodes().size() > 0) {

            // This runs before the early returns below, so rotation and action-notification edits
            // happen on every call.
            calculateRotation(path);

            nearPortalCheck(path);

            // If every node is a rotation node, the loop leaves firstNode as the last node.
            NodeInterface firstNode = path.getNodes().get(0);

            // Find the first non-fake node
            for (int i = 0; i < path.getNodes().size(); i++) {
                firstNode =  path.getNodes().get(i);
                if (!isNodeFake(firstNode))
                    break;
            }

            float distance = pathFinder.distanceToNode(position, firstNode);

            // The user is already on the first real node, so the head is left as calculateRotation
            // and nearPortalCheck made it.
            if (distance < BREADCRUMB_THRESHOLD) {
                return true;
            }

            if (path.getDirections() == null || path.getDirections().size() == 0)
                return true;

            // The replacement node built below needs facility and venue ids, so without a current
            // facility nothing is rewritten.
            Facility currentFacility = Pointr.getPointr().getGeofenceManager().getCurrentFacility();

            if (currentFacility == null) {
                Plog.w("Cannot update directions, current facility is not found");
                return false;
            }

            int facilityId = currentFacility.getFacilityId();
            // resolveVenue gives -999 when the facility maps to no venue, and the node is then
            // built with that value.
            int venueId = resolveVenue(facilityId); // DO NOT use hardcoded venue id

            // Only the first direction decides how the head is rewritten.
            switch (path.getDirections().get(0).getType()) {

                case GO_STRAIGHT:
                    path.getNodes().remove(0);
                    // Replaces the first node with a node at the current position and id 0, so the
                    // remaining path and distances start from the user rather than from a node
                    // already passed.
                    path.getNodes().add(0, new GraphNode(0L, this.position.getX(), this.position.getY(), this.position.getLevel(), venueId, facilityId, new ArrayList<>(), new ArrayList<>()));
                    // Walking straight again clears the turn-consumed state, which lets
                    // calculateRotation insert rotations on later calls.
                    flag=false;
                    break;

                case PREPARE_TURN_LEFT:
                case PREPARE_TURN_RIGHT:
                    path.getNodes().remove(0);
                    path.getNodes().add(0, new GraphNode(0L, this.position.getX(), this.position.getY(), this.position.getLevel(), venueId, facilityId, new ArrayList<>(), new ArrayList<>()));
                    break;

                default:
                    // For other directions only a leading rotation node is dropped, together with
                    // its rotation direction.
                    if (isNodeFake(path.getNodes().get(0))) {
                        // This also removes a rotation node that calculateRotation has just
                        // inserted at the head during this call.
                        path.getNodes().remove(0);
                        switch (path.getDirections().get(0).getType()) {
                            case ROTATE_LEFT:
                            case ROTATE_RIGHT:
                            case ROTATE_BACK:
                                path.getDirections().remove(0);
                                break;
                        }
                    }
                    break;

            }

            return true;
        }
        Plog.w("Cannot update directions - path " + path + " invalid or empty");
        return false;
    }

    /**
     * Looks up the venue owning the given facility id through a Facility built from that id.
     * Returns -999 when none is found.
     */
    private int resolveVenue(int facilityId) {
        Venue venue = Pointr.getPointr().getVenueFacilityManager().resolveVenueFromFacility(new Facility(facilityId));
        if (venue == null) {
            return -999;
        }
        return venue.getVenueId();
    }

    /**
     * Rotation nodes are the synthetic nodes calculateRotation inserts at the user's position.
     * They are skipped when looking for the real start of the path.
     */
    private boolean isNodeFake(NodeInterface node) {
        return node.getType().equals(NodeInterface.NodeType.Rotation);
    }


    /**
     * Method for creating PathDirections for entire path.
     * Calling this creates new list and sets it to path directions
     */
    public boolean addDirections(Path path, boolean rotate) {
        // Rebuilds the whole direction list, so the consumed-turn state from earlier navigation is
        // cleared. A single-node path yields no directions, sets an empty list and returns false.
        flag = false;

        if (path != null && path.getNodes() != null && path.getNodes().size() > 0) {
            List<PathDirection> pathDirections = new ArrayList<>();
            NodeInterface currentNode = path.getNodes().get(0);
            NodeInterface previousNode;
            PathDirection previousDirection = null;

            // Turns are measured on legs scaled to metres, as the map's width and height differ.
            FacilityConfiguration facilityConfiguration = pathFinder.coreConfiguration.getFacilityConfiguration();
            // Without a facility configuration the scale is 1, so turn angles are measured in raw
            // map units.
            float widthMeters = facilityConfiguration != null ? facilityConfiguration.getMapWidthMeters() : 1f;
            float heightMeters = facilityConfiguration != null ? facilityConfiguration.getMapHeightMeters() : 1f;

            // iterate through all the nodes in path and create corresponding path directions
            for (int i = 1; i < path.getNodes().size(); i++) {
                previousNode = currentNode;
                currentNode = path.getNodes().get(i);

                // Each loop pass appends exactly one direction for the leg from previousNode to
                // currentNode. A Regular start node may also get a turn direction placed before
                // that leg.
                if (previousNode.getType() == NodeInterface.NodeType.Regular) {

                    // A turn is only measured when the previous leg ended on the same level as
                    // this node. After a level change, the exit node gets no turn.
                    if(previousDirection != null && previousDirection.endNode.getLocation().getLevel() == previousNode.getLocation().getLevel()) {
                        NodeInterface before = previousDirection.startNode;

                        Vector2D v1 = new Vector2D((previousNode.getLocation().getX() - before.getLocation().getX()) * widthMeters,
                                (previousNode.getLocation().getY() - before.getLocation().getY()) * heightMeters);

                        Vector2D v2 = new Vector2D((currentNode.getLocation().getX() - previousNode.getLocation().getX()) * widthMeters,
                                (currentNode.getLocation().getY() - previousNode.getLocation().getY()) * heightMeters);

                        // Signed angle between the incoming leg v1 and the outgoing leg v2,
                        // converted to degrees. Example: v1 at 0 and v2 at π/2 rad give diff 90.
                        float diff = (float)((v2.angle() - v1.angle()) * (180 / Math.PI));

                        // One wrap brings the difference into [-180, 180]. For example, -200
                        // becomes 160 and 190 becomes -170.
                        if(diff < -180f)
                            diff += 360f;
                        else if(diff > 180f)
                            diff -= 360f;


                        // For example, diff 10 adds nothing, diff 30 adds a slight turn and diff
                        // -90 adds a full turn with toLeft true.
                        if(Math.abs(diff) > STRAIGHT_INFLECTION_THRESHOLD_IN_DEGREES) {

                            boolean toLeft;
                            if(diff < 0)
                                toLeft = true;
                            else
                                toLeft = false;

                            PathDirection direction;
                            if(Math.abs(diff) < SLIGHT_TURN_THRESHOLD_IN_DEGREES) {
                                // The last argument is the outgoing leg's angle in radians,
                                // shifted back by a quarter turn.
                                direction = new PathDirection()
                                        .initTurnSlightDirectionAtNode(previousNode, toLeft, (float)(v2.angle() - Math.PI / 2));
                            } else {
                                direction = new PathDirection()
                                        .initTurnDirectionAtNode(previousNode, toLeft, (float)(v2.angle() - Math.PI / 2));
                            }

                            pathDirections.add(direction);
                        }

                    }

                    // Kept as previousDirection so the next pass can use its start node to form
                    // the incoming leg.
                    previousDirection = new PathDirection().initStraightDirectionFrom(previousNode, currentNode);
                } else if (previousNode.getType() == NodeInterface.NodeType.SecurityControl) {
                    // Add security control direction
                    if (currentNode.getType() == NodeInterface.NodeType.SecurityControl) {
                        previousDirection = new PathDirection().initSecurityDirection(previousNode, currentNode);
                    } else {
                        // Leaving the security control, walk straight on
                        previousDirection = new PathDirection().initStraightDirectionFrom(previousNode, currentNode);
                    }
                } else if (previousNode.getType() == NodeInterface.NodeType.BorderControl) {
                    // Add border control direction
                    if (currentNode.getType() == NodeInterface.NodeType.BorderControl) {
                        previousDirection = new PathDirection().initBorderControlDirection(previousNode, currentNode);
                    } else {
                        // Leaving the border control, walk straight on
                        previousDirection = new PathDirection().initStraightDirectionFrom(previousNode, currentNode);
                    }
                } else if (currentNode.getType() == previousNode.getType()) {

                    // Any other pair of nodes of the same type is read as a portal ride. The
                    // facility ids decide between a level change and a facility change.
                    if (previousNode.getLocation().getFacilityId() == currentNode.getLocation().getFacilityId()) {
                        // Change level since both nodes are in the same facility
                        previousDirection = new PathDirection().initChangeFloorDirectionFrom(previousNode, currentNode);
                    } else {
                        // Change facility since node is on different facility
                        previousDirection = new PathDirection().initChangeFacilityDirectionFrom(previousNode, currentNode);
                    }
                } else {
                    // Leaving a portal, walk straight on
                    previousDirection = new PathDirection().initStraightDirectionFrom(previousNode, currentNode);
                }

                pathDirections.add(previousDirection);


            }

            // Merge consecutive level changes
            if (pathDirections.size() > 1) {
                List<PathDirection> refinedPathDirections = new ArrayList<>();

                // The loop stops one before the end because each pass looks at a pair. The last
                // element is only added through the size-2 checks below.
                for (int i = 0; i < pathDirections.size() - 1; i++) {
                    PathDirection currentPathDirection = pathDirections.get(i);
                    PathDirection nextPathDirection = pathDirections.get(i + 1);


                    if (currentPathDirection.type == PathDirection.PathDirectionType.CHANGE_LEVEL
                            && nextPathDirection.type == PathDirection.PathDirectionType.CHANGE_LEVEL) {
                        PathDirection sameStartPathDirection = currentPathDirection;
                        PathDirection sameEndPathDirection = nextPathDirection;

                        // Scans past the pair for more level changes. On the first other
                        // direction, i steps back one so the outer i++ lands on that direction.
                        for (i += 2; i < pathDirections.size(); i++) {
                            PathDirection tempPathDirection = pathDirections.get(i);
                            if (tempPathDirection.type != PathDirection.PathDirectionType.CHANGE_LEVEL) {
                                // Finish merging
                                i--;
                                break;
                            }

                            sameEndPathDirection = pathDirections.get(i);
                        }

                        // Add merged level change
                        refinedPathDirections.add(new PathDirection()
                                .initChangeFloorDirectionFrom(sameStartPathDirection.startNode, sameEndPathDirection.endNode));

                        // Keep the direction after the merged run when it is the last one
                        if (i == pathDirections.size() - 2)
                            refinedPathDirections.add(pathDirections.get(i + 1));
                    } else {
                        refinedPathDirections.add(currentPathDirection);

                        // The last element is never the current one in this loop, so it is added
                        // with the final pair.
                        if (i == pathDirections.size() - 2)
                            refinedPathDirections.add(nextPathDirection);
                    }
                }

                path.setDirections(refinedPathDirections);
            } else {
                path.setDirections(pathDirections);
            }

            // Rotation needs the stored position and its orientation. Without rotate, the list
            // starts at the path's first leg.
            if (rotate)
                calculateRotation(path);

            nearPortalCheck(path);

            // Based on the unmerged list. Merging never empties a non-empty list, so the result
            // matches the stored directions.
            return pathDirections.size() > 0;
        }

        Plog.w("Cannot add directions - path " + path + " invalid or empty");

        return false;
    }

    /**
     * Looks at up to the first five directions. The first level or facility change whose start
     * node is close to the path's first node becomes the new head. The directions before it and
     * the nodes before its start node are then dropped. If none qualifies, nothing is removed. The
     * directions list must be non-null and mutable, because it is cut through a subList view.
     */
    private void nearPortalCheck(Path path) {

        List<PathDirection> directions = path.getDirections();

        int chosen = 0;

        for (int i = 0; i < Math.min(directions.size(), 5 /* Just test first few*/); i++) {

            PathDirection candidate = directions.get(i);

            if (!(candidate.getType() == PathDirection.PathDirectionType.CHANGE_FACILITY || candidate.getType() == PathDirection.PathDirectionType.CHANGE_LEVEL)) {
                continue;
            }

            // Closeness is measured from the path's current first node, not from the stored
            // position.
            NodeInterface firstNode = path.getNodes().get(0);
            NodeInterface startNode = candidate.getStartNode();
            float dx = firstNode.getLocation().getX() - startNode.getLocation().getX();
            float dy = firstNode.getLocation().getY() - startNode.getLocation().getY();

            FacilityConfiguration facilityConfiguration = pathFinder.coreConfiguration.getFacilityConfiguration();
            float dxMeters;
            float dyMeters;
            if (facilityConfiguration != null) {
                dxMeters = dx * facilityConfiguration.getMapWidthMeters();
                dyMeters = dy * facilityConfiguration.getMapHeightMeters();
            } else {
                Plog.w("Calculating distance without facility configuration");
                // Without a facility configuration the walking part is 0, so only the level and
                // facility penalties count.
                dxMeters = 0f;
                dyMeters = 0f;
            }

            // Walking distance plus penalties for changing level and facility
            float walkingDistance = (float) Math.sqrt(PathDistanceCalculator.square(dxMeters) + PathDistanceCalculator.square(dyMeters));
            // Each level of difference adds 40 and a different facility adds 200. A facility
            // difference alone already exceeds both thresholds.
            float levelPenalty = Math.abs(firstNode.getLocation().getLevel() - startNode.getLocation().getLevel()) * 40f;
            float facilityPenalty = 0f;
            if (firstNode.getLocation().getFacilityId() != startNode.getLocation().getFacilityId()) {
                facilityPenalty = 200f;
            }
            float distance = walkingDistance + levelPenalty + facilityPenalty;

            //Must be sufficiently close
            float threshold = candidate.getType() == PathDirection.PathDirectionType.CHANGE_LEVEL ? nearPortalDistanceThreshold : nearXPortalDistanceThreshold;
            // Example with a map 500 m wide: dx 0.01 on the same level and facility gives 5, which
            // is under 20, so a level change there is chosen.
            if (distance < threshold) {
                chosen = i;
                break;
            }
        }

        // strip elements before this one;
        List<PathDirection> subList = directions.subList(0, chosen);
        // The start node is looked up by equality in the node list. If it is not found, indexOf
        // gives -1 and no nodes are removed.
        int firstNode = chosen > 0 ? path.getNodes().indexOf(directions.get(chosen).getStartNode()) : 0;
        if (firstNode > 0) path.getNodes().subList(0, firstNode).clear();
        subList.clear();
        path.setDirections(directions);
    }

    /**
     * Finds the first non-rotation direction (last) and the direction after it (next). It then
     * uses the distance to next's start node to stage the next manoeuvre: it swaps in a
     * prepare-turn notice, moves the head to the current position, or drops directions and nodes
     * the user has reached. Returns early when fewer than two directions exist or when no
     * direction follows last.
     */
    private void calculateActionNotification(Path path) {

        if (path.getDirections() == null || path.getDirections().size() < 2)
            return;

        PathDirection last = null;
        PathDirection next = null;
        int index = 0;
        for (int i = 0; i < path.getDirections().size(); i++) {
            index = i;
            last = path.getDirections().get(i);
            switch (last.type) {
                case ROTATE_LEFT:
                case ROTATE_RIGHT:
                case ROTATE_BACK:
                    continue;
            }
            try {
                next = path.getDirections().get(i + 1);
                break;
            } catch (Exception e) {
                return;
            }


        }


        // The stored position must be set, because this distance drives every threshold below.
        float distance = pathFinder.distanceToNode(position, next.getStartNode());

        // A turn as the current direction enters staging at any distance. Other directions only
        // enter within 2.0 of next's start.
        if (distance < START_PREP_THRESHOLD || last.getType() == PathDirection.PathDirectionType.TURN_LEFT || last.getType() == PathDirection.PathDirectionType.TURN_RIGHT || last.getType() == PathDirection.PathDirectionType.TURN_SLIGHT_LEFT_AND_KEEP_STRAIGHT || last.getType() == PathDirection.PathDirectionType.TURN_SLIGHTLY_RIGHT_AND_KEEP_STRAIGHT) {
            switch (next.getType()) {
                case GO_STRAIGHT: {
                    // Replace the reached node with the current position
                    Facility currentFacility = Pointr.getPointr().getGeofenceManager().getCurrentFacility();

                    if (currentFacility == null) {
                        Plog.w("Current facility is null, cannot update path properly");
                        return;
                    }

                    int facilityId = currentFacility.getFacilityId();
                    // The path is shortened at the head and at index, and a node at the current
                    // position is placed at index. Id 0 marks it as a synthetic node.
                    GraphNode positionNode = new GraphNode(0L, position.getX(), position.getY(), position.getLevel(), resolveVenue(facilityId), facilityId, new ArrayList<>(), new ArrayList<>());
                    path.getNodes().remove(0);
                    path.getDirections().remove(index);
                    path.getNodes().remove(index);
                    path.getNodes().add(index, positionNode);
                    return;
                }
                case TURN_LEFT:
                case TURN_SLIGHT_LEFT_AND_KEEP_STRAIGHT:
                    // The direction at index (last) is replaced by a prepare notice on the side of
                    // the upcoming turn. Slight and full turns share one notice.
                    path.getDirections().remove(index);
                    path.getDirections().add(index, new PathDirection(PathDirection.PathDirectionType.PREPARE_TURN_LEFT));
                    break;
                case TURN_RIGHT:
                case TURN_SLIGHTLY_RIGHT_AND_KEEP_STRAIGHT:
                    path.getDirections().remove(index);
                    path.getDirections().add(index, new PathDirection(PathDirection.PathDirectionType.PREPARE_TURN_RIGHT));
                    break;
            }


            // Within 0.5 the prepare notice is dropped. An upcoming level change is dropped
            // together with the node at index.
            if (distance < END_PREP_THRESHOLD) {
                switch (path.getDirections().get(index).type) {

                    case PREPARE_TURN_LEFT:
                    case PREPARE_TURN_RIGHT:
                        path.getDirections().remove(index);
                        break;
                }


                switch (next.getType()) {
                    case CHANGE_LEVEL:
                        path.getDirections().remove(index);
                        path.getNodes().remove(index);
                        break;

                }
            }

            // This uses the original last object. The direction now at index may differ after the
            // replacements above.
            if (distance < BREADCRUMB_THRESHOLD) {

                switch (last.type) {
                    case TURN_LEFT:
                    case TURN_RIGHT:
                    case TURN_SLIGHT_LEFT_AND_KEEP_STRAIGHT:
                    case TURN_SLIGHTLY_RIGHT_AND_KEEP_STRAIGHT:
                        path.getDirections().remove(index);
                        path.getNodes().remove(index);
                        // Consuming a turn stops calculateRotation from adding a rotation until
                        // the flag is reset.
                        flag = true;
                        break;
                }
            }

        }
    }

    /**
     * Compares the stored orientation with the direction of the first real leg and classifies the
     * difference as straight, left, right or back. Any stale rotation step at the head is
     * replaced. A rotation node and its direction are inserted at the head unless the result is
     * straight, the flag is set, or the head is already that rotation or a level change.
     */
    private void calculateRotation(Path path) {

        calculateActionNotification(path);

        if (path.getNodes().size() <= 1)
            return;

        PathDirection.PathDirectionType rotation = null;
        NodeInterface node1 = null;
        NodeInterface node2 = null;

        // node2 may itself be a rotation node, because only node1 is checked.
        for (int i = 0; i < path.getNodes().size() - 1; i++) {

            if (!isNodeFake(path.getNodes().get(i))) {
                node1 = path.getNodes().get(i);
                node2 = path.getNodes().get(i + 1);
                break;
            }
        }

        if (node1 != null && node2 != null) {

            // Unlike addDirections, this leg is not scaled to metres.
            float dx = node2.getLocation().getX() - node1.getLocation().getX();
            float dy = node2.getLocation().getY() - node1.getLocation().getY();

            Vector2D vector = new Vector2D(dx, dy);

            // Without a heading (-999) there is nothing to rotate from.
            if (position.getOrientation() == PositioningTypes.INVALID_ORIENTATION)
                return;

            // Calculate difference between path angle and current position angle
            float currentAngle = position.getOrientation();
            // Example: a leg along +x has angle 0. After the quarter-turn offset below, pathAngle
            // is 90.
            float pathAngle = (float) (vector.angle() * (180 / Math.PI));

            // Normalize to [-180, 180]
            if (pathAngle < -180f)
                pathAngle += 360f;
            else if (pathAngle > 180f)
                pathAngle -= 360f;

            // Offset the path angle by a quarter turn to compare it with the orientation
            pathAngle = pathAngle + 90f;

            // Example: pathAngle 90 with orientation 0 gives delta 90, which falls between 60 and
            // 150 and gives ROTATE_RIGHT. Orientation 170 gives delta -80 and ROTATE_LEFT.
            float delta = pathAngle - currentAngle;

            // Normalize to [-180, 180]
            if (delta < -180f)
                delta += 360f;
            else if (delta > 180f)
                delta -= 360f;

            // Classify the angle difference into a rotation
            if ((delta >= -STRAIGHT_DIRECTION_ANGLE && delta < 0) || (delta > 0 && delta <= STRAIGHT_DIRECTION_ANGLE) || delta == 0) {
                // Bands: |delta| <= 60 is straight, -150 < delta < -60 is left, 60 < delta < 150
                // is right, and |delta| >= 150 is back. For example, delta -150 is ROTATE_BACK.
                rotation = PathDirection.PathDirectionType.GO_STRAIGHT;
            } else if (delta > -STRAIGHT_DIRECTION_ANGLE * 2.5f && delta < -STRAIGHT_DIRECTION_ANGLE) {
                rotation = PathDirection.PathDirectionType.ROTATE_LEFT;
            } else if (delta >= STRAIGHT_DIRECTION_ANGLE * 2.5f || delta <= -STRAIGHT_DIRECTION_ANGLE * 2.5f) {
                rotation = PathDirection.PathDirectionType.ROTATE_BACK;
            } else if (delta > STRAIGHT_DIRECTION_ANGLE && delta < STRAIGHT_DIRECTION_ANGLE * 2.5f) {
                rotation = PathDirection.PathDirectionType.ROTATE_RIGHT;
            }

            if (path.getDirections() == null || path.getDirections().size() == 0)
                return;

            // A level change at the head is never preceded by a rotation.
            if (path.getDirections().get(0).type == rotation || path.getDirections().get(0).type == PathDirection.PathDirectionType.CHANGE_LEVEL)
                return;

            if (path.getDirections().size() != 0) {
                switch (path.getDirections().get(0).type) {
                    case ROTATE_BACK:
                    case ROTATE_RIGHT:
                    case ROTATE_LEFT:
                        // A previous rotation step is removed only together with its rotation
                        // node, so nodes and directions stay paired.
                        if (isNodeFake(path.getNodes().get(0))) {
                            path.getDirections().remove(0);
                            path.getNodes().remove(0);
                        }
                        break;

                }
            }

            // Add new rotation node action if it makes sense
            if (rotation != PathDirection.PathDirectionType.GO_STRAIGHT && !flag) {

                Facility currentFacility = Pointr.getPointr().getGeofenceManager().getCurrentFacility();

                if (currentFacility == null) {
                    Plog.w("Current facility is null, cannot update path properly");
                    return;
                }

                int facilityId = currentFacility.getFacilityId();
                int venueId = resolveVenue(facilityId); // DO NOT use hardcoded venue id
                GraphNode rotationNode = new GraphNode(0L, position.getX(), position.getY(), position.getLevel(), venueId, facilityId, new ArrayList<>(), new ArrayList<>());
                rotationNode.setType(NodeInterface.NodeType.Rotation);
                // The rotation node and its direction are both inserted at index 0, so the new
                // rotation becomes the first step.
                path.getNodes().add(0, rotationNode);
                path.getDirections().add(0, new PathDirection(rotation));
            }


        }
    }

    /**
     * Stores the reference used by every later distance and rotation check. Call this before
     * updating directions.
     */
    public void updatePosition(Position position) {
        this.position = position;
    }

    /**
     * Uses the map manager's level name when one is available and falls back to generated English
     * floor names otherwise.
     */
    public String getLevelName(int level, int facilityId) {
        MapManager mapManager = Pointr.getPointr().getMapManager();
        if (mapManager == null)
            return stringForFloor(level);
        return mapManager.getLevelName(level, facilityId);
    }

    /**
     * Returns name of the floor depending on floor
     */
    private String stringForFloor(int floor) {

        // Examples: 1 gives "1st floor", 12 gives "12th Floor", 13 gives "13th floor", 23 gives
        // "23rd floor" and -1 gives "Lower Ground Floor".
        if (floor == -1) {
            return "Lower Ground Floor";
        } else if (floor == 0) {
            return "Ground Floor";
        } else if (Math.abs(floor) % 10 == 1) {
            if (floor == 11)
                return "11th Floor";
            else
                return floor + "st floor";
        } else if (Math.abs(floor) % 10 == 2) {
            if (floor == 12)
                return "12th Floor";
            else
                return floor + "nd floor";
        } else if (Math.abs(floor) % 10 == 3 && Math.abs(floor) != 13) {
            return floor + "rd floor";
        } else {
            return floor + "th floor";
        }
    }

    private float getSpeed() {
        return kAverageHumanWalkingSpeed;
    }

}
