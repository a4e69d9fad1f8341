/*
 * Turns Pointr path directions into display steps and measures distances between map points.
 * Coordinates arrive in normalized map units and are scaled by the current facility's width and
 * height in meters. Each level crossed adds 40 to the straight-line distance, and a change of
 * facility adds 200 in the Location version. Each distance call first checks that the Pointr
 * instance exists and is RUNNING; otherwise it logs and returns 0, so callers get 0 rather than an
 * error before start-up. generateNavigationStepsFromDirections ties the image, message and
 * distance helpers together for each direction.
 */
package com.brabevel.cordova.pointr.core.util;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

import com.almefen.unionsquare.R;
import com.brabevel.cordova.pointr.core.NavigationStepModel;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.FacilityConfiguration;
import com.brabevel.core.dataaccess.models.graph.NodeInterface;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PointrBase;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.pathfinding.Path;
import com.brabevel.core.pathfinding.directions.PathDirection;
import com.brabevel.core.positioning.model.Location;
import com.brabevel.core.positioning.model.Position;

import java.util.ArrayList;
import java.util.List;

public class PointrUtils {

    /**
     * Added per level of difference in both distance methods, and used as the divisor in the
     * travel-time figure.
     */
    public static final float k1MinutePortalInsteadOfWalkingDistance = 40.0f;
    /**
     * Added only by calculateActualDistanceBetweenLocations, and only when the two facility ids
     * differ.
     */
    public static final float k5MinutesInterFacilityPortalInsteadOfWalkingDistance = 200.0f;

    /**
     * GO_STRAIGHT and any type not listed fall to the default up arrow; CHANGE_LEVEL always shows
     * the escalator image.
     */
    public static int getImageResOfDirection(PathDirection.PathDirectionType pathDirectionType) {

        int imageRes;
        switch (pathDirectionType) {

            case TURN_LEFT: {
                imageRes = R.drawable.ic_arrow_left_blue;
                break;
            }

            case TURN_RIGHT: {
                imageRes = R.drawable.ic_arrow_right_blue;
                break;
            }

            case ROTATE_BACK: {
                imageRes = R.drawable.ic_arrow_rotate_back_blue;
                break;
            }

            case ROTATE_LEFT: {
                imageRes = R.drawable.ic_arrow_rotate_left_blue;
                break;
            }

            case ROTATE_RIGHT: {
                imageRes = R.drawable.ic_arrow_rotate_right_blue;
                break;
            }

            case TURN_SLIGHT_LEFT_AND_KEEP_STRAIGHT: {
                imageRes = R.drawable.ic_arrow_curved_left_blue;
                break;
            }
            case TURN_SLIGHTLY_RIGHT_AND_KEEP_STRAIGHT: {
                imageRes = R.drawable.ic_arrow_curved_right_blue;
                break;
            }

            case CHANGE_LEVEL:
                imageRes = R.drawable.ic_escalator_blue;
                break;

            default: imageRes =  R.drawable.ic_arrow_up_blue;
        }
        return imageRes;
    }

    /**
     * @param direction
     * @param context - to get the resource file
     */
    public static String generateMessageFromDirection(PathDirection direction, Context context) {
        String message;
        // Turns and rotations use localized strings from the given context, while CHANGE_LEVEL and
        // unlisted types use the direction's own message text.
        switch (direction.getType()) {

            case TURN_LEFT: {
                message = context.getString(R.string.turn_left);
                break;
            }

            case TURN_RIGHT: {
                message = context.getString(R.string.turn_right);
                break;
            }

            case ROTATE_BACK: {
                message = context.getString(R.string.rotate_back);
                break;
            }

            case GO_STRAIGHT: {
                message = context.getString(R.string.go_straight);
                break;
            }

            case ROTATE_LEFT: {
                message = context.getString(R.string.rotate_left);
                break;
            }

            case ROTATE_RIGHT: {
                message = context.getString(R.string.rotate_right);
                break;
            }

            case TURN_SLIGHT_LEFT_AND_KEEP_STRAIGHT: {
                message = context.getString(R.string.turn_slight_left_and_keep_straight);
                break;
            }
            case TURN_SLIGHTLY_RIGHT_AND_KEEP_STRAIGHT: {
                message = context.getString(R.string.turn_slight_right_and_keep_straight);
                break;
            }

            case CHANGE_LEVEL:
                message = direction.getMessage();
                break;

            default: message = direction.getMessage();
        }
        return message;
    }

    /**
     * Builds one step per direction in list order; each distance is the rounded-up start-to-end
     * node distance, or 0 if either node is null.
     */
    public static List<NavigationStepModel> generateNavigationStepsFromDirections(List<PathDirection> pathDirectionList, Context context) {
        List<NavigationStepModel> steps = new ArrayList<>();
        for (PathDirection direction : pathDirectionList) {
            int distance = PointrUtils.getActualDistanceBetweenTwoNodes(direction.getStartNode(), direction.getEndNode());
            int imageRes = PointrUtils.getImageResOfDirection(direction.getType());
            NavigationStepModel navigationStepModel = new NavigationStepModel(imageRes, PointrUtils.generateMessageFromDirection(direction, context), distance);
            // Only level changes are marked as portals, matching the escalator image chosen for
            // them.
            if (direction.getType() == PathDirection.PathDirectionType.CHANGE_LEVEL)
                navigationStepModel.setPortal(true);
            steps.add(navigationStepModel);
        }
        return steps;
    }

    /**
     * Sums point distances between consecutive nodes, so a path with fewer than two nodes gives 0.
     * It also stores a travel time on the path as a side effect.
     */
    public static float calculateWalkingDistanceForPath(Path path) {
        if (path == null) {
            Plog.e("Path is null cannot caluclate walking distance");
            return 0;
        }
        float positioningDistance = 0;
        List<NodeInterface> nodesInThePath = path.getNodes();
        for (int i=0; i < nodesInThePath.size() - 1; i++) {
            NodeInterface nodeFrom = nodesInThePath.get(i);
            NodeInterface nodeTo = nodesInThePath.get(i + 1);
            // Positions carry no facility id, so the inter-facility 200 is never added here, even
            // if the nodes lie in different facilities.
            positioningDistance += PointrUtils.calculateActualDistanceBetweenPoint(new Position(nodeFrom.getLocation().getX(), nodeFrom.getLocation().getY(), nodeFrom.getLocation().getLevel()),
                    new Position(nodeTo.getLocation().getX(), nodeTo.getLocation().getY(), nodeTo.getLocation().getLevel()));
        }
        // Example: a total of 80 gives 80 / 40 * 60 = 120, which is passed to setTravelTime.
        float travelTimeMins = (positioningDistance / k1MinutePortalInsteadOfWalkingDistance) * 60;
        path.setTravelTime(travelTimeMins);
        return positioningDistance;
    }

    private static int getActualDistanceBetweenTwoLocations(Location locationA, Location locationB) {
        // Rounds up, so 12.2 becomes 13 and any positive fraction counts as a whole unit.
        return (int) Math.ceil(calculateActualDistanceBetweenLocations(locationA, locationB));
    }



    /**
     *
     * @param node1 node
     * @param node2 node
     * @return the distance in int
     */

    public static int getActualDistanceBetweenTwoNodes(NodeInterface node1, NodeInterface node2) {
        if (node1 == null || node2 == null) {
            return 0;
        }
        return getActualDistanceBetweenTwoLocations(node1.getLocation(), node2.getLocation());
    }

    public static float calculateActualDistanceBetweenLocations(Location locationA, Location locationB) {

        if (Pointr.getPointr() == null ||
                Pointr.getPointr().getState() != PointrBase.State.RUNNING) {
            Plog.e("Please start Pointr module to use this module");
            return 0;
        }
        CoreConfiguration configuration = Pointr.getPointr().getConfigurationManager().getCurrentConfiguration();

        float xDifferenceNormalized = locationA.getX() - locationB.getX();
        float yDifferenceNormalized = locationA.getY() - locationB.getY();
        float xDifferenceActual = 0;
        float yDifferenceActual = 0;
        FacilityConfiguration facilityConfiguration = configuration.getFacilityConfiguration();
        // With no facility configuration the horizontal parts stay 0, leaving only the level and
        // facility terms.
        if (facilityConfiguration != null) {
            xDifferenceActual = xDifferenceNormalized * facilityConfiguration.getMapWidthMeters();
            yDifferenceActual = yDifferenceNormalized * facilityConfiguration.getMapHeightMeters();
        }

        float levelDiff = Math.abs(locationA.getLevel() - locationB.getLevel());

        // Facility ids are compared with ==, and any mismatch adds the full 200.
        float differenceInPortals = (locationA.getFacilityId() == locationB.getFacilityId() ? 0 : k5MinutesInterFacilityPortalInsteadOfWalkingDistance);

        // Example: normalized dx 0.1 on a 300 m wide map gives 30 and dy 0.1 on a 400 m high map
        // gives 40, so the straight part is 50. Two levels apart adds 80 and a different facility
        // adds 200, for 330.
        return (float) Math.sqrt(sqr(xDifferenceActual)+
                sqr(yDifferenceActual)) + (levelDiff * k1MinutePortalInsteadOfWalkingDistance) + differenceInPortals;
    }

    public static float calculateActualDistanceBetweenPoint(Position pointA, Position pointB) {

        if (Pointr.getPointr() == null ||
                Pointr.getPointr().getState() != PointrBase.State.RUNNING) {
            Plog.e("Please start Pointr module to use this module");
            return 0;
        }
        CoreConfiguration configuration = Pointr.getPointr().getConfigurationManager().getCurrentConfiguration();

        float xDifferenceNormalized = pointA.getX() - pointB.getX();
        float yDifferenceNormalized = pointA.getY() - pointB.getY();
        float xDifferenceActual = 0;
        float yDifferenceActual = 0;
        FacilityConfiguration facilityConfiguration = configuration.getFacilityConfiguration();
        if (facilityConfiguration != null) {
            xDifferenceActual = facilityConfiguration.getMapWidthMeters() * xDifferenceNormalized;
            yDifferenceActual = facilityConfiguration.getMapHeightMeters() * yDifferenceNormalized;
        }

        // Same as the Location version but without the facility term; for example, two points with
        // equal x and y one level apart give 40.
        float levelDiff = Math.abs(pointA.getLevel() - pointB.getLevel());

        return (float) Math.sqrt(sqr(xDifferenceActual)+
                sqr(yDifferenceActual)) + (levelDiff * k1MinutePortalInsteadOfWalkingDistance);
    }

    /**
     * Takes a boxed Float, so the float arguments above are autoboxed on each call.
     */
    private static float sqr(Float num) {
        return  num * num;
    }

    /**
     * Caps a view's height at maxHeight on every global layout pass and leaves shorter views
     * alone.
     */
    public static class OnViewGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private View view;
        private int maxHeight = 500;

        public OnViewGlobalLayoutListener(View view, float factor) {
            this.view = view;
            // The factor scales this listener's cap, so 1.5 gives 750 and 0.5 gives 250.
            // maxHeight is per listener, so each new listener starts from 500. Two
            // listeners with factor 2 both give 1000.
            maxHeight = (int) (factor * maxHeight);
        }

        @Override
        public void onGlobalLayout() {
            if (view.getHeight() > maxHeight) {
                // Only the layout params height is written, so the new value takes effect at a
                // later layout pass.
                view.getLayoutParams().height = maxHeight;
            }
        }
    }
}
