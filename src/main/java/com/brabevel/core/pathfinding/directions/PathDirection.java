package com.brabevel.core.pathfinding.directions;

import android.content.Context;

import com.brabevel.core.R;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.FacilityConfiguration;
import com.brabevel.core.dataaccess.models.graph.NodeInterface;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.MapManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.concurrent.TimeUnit;

/**
 * A class that holds the information about a particular direction as part of a path
 */
public class PathDirection {

    private final static String TAG = PathDirection.class.getSimpleName();

    /**
     * The types of direction available.
     * @see #TURN_LEFT
     * @see #TURN_RIGHT
     * @see #TURN_SLIGHT_LEFT_AND_KEEP_STRAIGHT
     * @see #TURN_SLIGHTLY_RIGHT_AND_KEEP_STRAIGHT
     * @see #CHANGE_LEVEL
     * @see #CHANGE_FACILITY
     * @see #GO_STRAIGHT
     */
    public enum PathDirectionType {
        /**
         * Go straight
         */
        GO_STRAIGHT,
        /**
         * Slightly turn left and continue on straight line
         */
        TURN_SLIGHT_LEFT_AND_KEEP_STRAIGHT,
        /**
         * Turn left
         */
        TURN_LEFT,
        /**
         * Slightly turn right and continue on straight line
         */
        TURN_SLIGHTLY_RIGHT_AND_KEEP_STRAIGHT,
        /**
         * Turn right
         */
        TURN_RIGHT,
        /**
         * Change level
         */
        CHANGE_LEVEL,
        /**
         * Change facility
         */
        CHANGE_FACILITY,
        /**
         * Rotate back
         */
        ROTATE_BACK,
        /**
         * These constants produce the same follow-line message as the straight and turn
         * directions.
         */
        ROTATE_RIGHT,
        ROTATE_LEFT,
        PREPARE_TURN_RIGHT,
        PREPARE_TURN_LEFT,
        /**
         * Security check
         */
        SECURITY,
        /**
         * Border control
         */
        BORDER_CONTROL
    }

    /**
     * The type of direction
     */
    PathDirectionType type;
    /**
     * The angle in which this direction should be taken. Useful for turns
     */
    float angle;
    /**
     * The start of the path direction
     */
    NodeInterface startNode;
    /**
     * The end of the path direction
     */
    NodeInterface endNode;
    /**
     * A user-friendly message describing the direction
     * @see #getMessage()
     */
    String message;
    /**
     * Filled by Injector.satisfyDependencies in the no-arg constructor. produceMessage reads it,
     * so it must be set before any message is built.
     */
    @Dependency
    Context context;
    private float walkingDistance;
    private float travelTime;

    /**
     * The formatted message describing this path direction
     * @return the direction message
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Creates an empty direction
     */
    public PathDirection() {
        // Injection has to happen here, before any init method runs, because every init method
        // calls produceMessage, which uses context.
        Injector.satisfyDependencies(this);
    }

    /**
     * Set this direction to a straight direction that can be drawn on a map
     * @param start the start node of the direction
     * @param end the end node of the direction
     */
    public PathDirection initStraightDirectionFrom(NodeInterface start, NodeInterface end) {
        this.startNode = start;
        this.endNode = end;
        this.type = PathDirectionType.GO_STRAIGHT;
        // Must run after startNode, endNode and type are assigned, since the message is built from
        // those fields.
        this.message = produceMessage();
        this.angle = 0;
        return this;
    }

    /**
     * Set this direction to a turn-direction.
     * @param start the start node of the direction
     * @param left whether the turn is left or right
     * @param angle the angle of the turn
     */
    public PathDirection initTurnDirectionAtNode(NodeInterface start, boolean left, float angle) {
        this.startNode = start;
        // endNode is cleared so a reused instance carries no end node from an earlier init.
        this.endNode = null;
        this.type = left ? PathDirectionType.TURN_LEFT : PathDirectionType.TURN_RIGHT;
        this.message = produceMessage();
        this.angle = angle;
        return this;
    }

    /**
     * Set this direction to a slight-turn-direction.
     * @param start the start node of the direction
     * @param left whether the turn is left or right
     * @param angle the angle of the turn
     */
    public PathDirection initTurnSlightDirectionAtNode(NodeInterface start, boolean left, float angle) {
        this.startNode = start;
        this.endNode = null;
        this.type = left ? PathDirectionType.TURN_SLIGHT_LEFT_AND_KEEP_STRAIGHT : PathDirectionType.TURN_SLIGHTLY_RIGHT_AND_KEEP_STRAIGHT;
        this.message = produceMessage();
        this.angle = angle;
        return this;
    }

    /**
     * Set this direction to a change level direction that can be drawn on a map
     * @param start the start node of the direction
     * @param end the end node on the other level
     */
    public PathDirection initChangeFloorDirectionFrom(NodeInterface start, NodeInterface end) {
        this.startNode = start;
        this.endNode = end;
        this.type = PathDirectionType.CHANGE_LEVEL;
        // For a level change both nodes and their locations must be non-null, because the message
        // compares their levels.
        this.message = produceMessage();
        this.angle = 0;
        return this;
    }

    /**
     * Set this direction to a change facility direction that can be drawn on a map
     * @param start the start node of the direction
     * @param end the end node on the other facility
     */
    public PathDirection initChangeFacilityDirectionFrom(NodeInterface start, NodeInterface end) {
        this.startNode = start;
        this.endNode = end;
        this.type = PathDirectionType.CHANGE_FACILITY;
        this.message = produceMessage();
        this.angle = 0;
        return this;
    }

    /**
     * Set this direction to a security direction that can be drawn on a map
     * @param start the start node of the direction
     * @param end the end node of the direction
     */
    public PathDirection initSecurityDirection(NodeInterface start, NodeInterface end) {
        this.startNode = start;
        this.endNode = end;
        this.type = PathDirectionType.SECURITY;
        this.message = produceMessage();
        this.angle = 0;
        return this;
    }

    /**
     * Set this direction to a border control direction that can be drawn on a map
     * @param start the start node of the direction
     * @param end the end node of the direction
     */
    public PathDirection initBorderControlDirection(NodeInterface start, NodeInterface end) {
        this.startNode = start;
        this.endNode = end;
        this.type = PathDirectionType.BORDER_CONTROL;
        this.message = produceMessage();
        this.angle = 0;
        return this;
    }


    /**
     * Create a path direction
     *
     * @param type the direction type
     */
    public PathDirection(PathDirectionType type) {
        this.startNode = null;
        this.endNode = null;
        this.type = type;
        Injector.satisfyDependencies(this);
        this.message = produceMessage();
        this.angle = 0;
    }

    /**
     * Get the direction type
     */
    public PathDirectionType getType() {
        return type;
    }

    /**
     * Get the start node
     */
    public NodeInterface getStartNode() {
        return startNode;
    }

    /**
     * Get the end node
     */
    public NodeInterface getEndNode() {
        return endNode;
    }

    /**
     * Only SECONDS and MINUTES are handled; any other unit returns 0. Minutes are truncated, so
     * 150 seconds gives 2.
     */
    public int getTravelTime(TimeUnit timeUnit) {
        float travelTimeInTimeUnit = 0;
        switch (timeUnit) {
            case SECONDS:
                travelTimeInTimeUnit = this.travelTime;
                break;
            case MINUTES:
                travelTimeInTimeUnit = this.travelTime / 60;
                break;
        }

        return (int) travelTimeInTimeUnit;
    }

    /**
     * Returns null when there is no MapManager, and String.format then prints "null" into the
     * message.
     */
    private String getLevelName(int level, int facilityId) {
        MapManager mapManager = Pointr.getPointr().getMapManager();
        if(mapManager == null){
            Plog.e("Cannot get map manager, will not be able to return level names.");
            return null;
        }
            return mapManager.getLevelName(level, facilityId);
    }

    /**
     * Time and distance can only be set from this package or a subclass; the init methods leave
     * them at 0.
     */
    protected void setTravelTime(float travelTime) {
        this.travelTime = travelTime;
    }

    /**
     * Walking distance of this direction
     */
    public int getWalkingDistance() {
        // The fraction is truncated toward zero.
        return (int) this.walkingDistance;
    }

    protected void setWalkingDistance(float walkingDistance) {
        this.walkingDistance = walkingDistance;
    }

    private String produceMessage() {

        // type must be non-null, because switching on a null enum throws NullPointerException.
        switch (this.type) {
            case GO_STRAIGHT:
            case TURN_RIGHT:
            case TURN_LEFT:
            case TURN_SLIGHT_LEFT_AND_KEEP_STRAIGHT:
            case TURN_SLIGHTLY_RIGHT_AND_KEEP_STRAIGHT:
                return context.getString(R.string.follow_line_text);
            case CHANGE_FACILITY:
                // endNode must be set, because the facility name comes from its location.
                return String.format(context.getString(R.string.shuttle_direction_message), getFacilityName(endNode.getLocation().getFacilityId()));
            case CHANGE_LEVEL:
                // Only a strictly higher end level picks the upper-floor message, so equal levels
                // fall through to the lower-floor message.
                if(this.endNode.getLocation().getLevel() > this.startNode.getLocation().getLevel())
                    return String.format(context.getString(R.string.upper_floor_direction_message), NodeInterface.getUserFriendlyPortalString(startNode.getType(), context), getLevelName(this.endNode.getLocation().getLevel(), this.endNode.getLocation().getFacilityId()));
                else
                    return String.format(context.getString(R.string.lower_floor_direction_message), NodeInterface.getUserFriendlyPortalString(startNode.getType(), context), getLevelName(this.endNode.getLocation().getLevel(), this.endNode.getLocation().getFacilityId()));
            case ROTATE_BACK:
            case ROTATE_RIGHT:
            case ROTATE_LEFT:
            case PREPARE_TURN_LEFT:
            case PREPARE_TURN_RIGHT:
                return context.getString(R.string.follow_line_text);
            case SECURITY:
            case BORDER_CONTROL:
                // The portal name is passed as a format argument to getString, rather than through
                // String.format as in the other cases.
                return context.getString(R.string.please_go_through, NodeInterface.getUserFriendlyPortalString(startNode.getType(), context));
            default:
                Plog.w("Failed to find user-friendly message for direction");
                // Reached only when a PathDirectionType constant has no case above. The message is
                // then null, and so is toString().
                return null;
        }

    }

    private String getFacilityName(int facilityId) {
        ConfigurationManager manager = Pointr.getPointr().getConfigurationManager();
        // Falls back to "Unknown" when the manager or the facility configuration is missing. A
        // null name from facilityConfiguration is passed through as it is.
        String facilityName = "Unknown";
        if(manager != null){
            CoreConfiguration configuration = manager.getConfigurationForFacility(new Facility(facilityId));
            if(configuration != null){
                FacilityConfiguration facilityConfiguration = configuration.getFacilityConfiguration();
                if(facilityConfiguration != null)
                    facilityName = facilityConfiguration.getName();
                else
                    Plog.v("Configuration for facility is null, cannot find facility name.");
            }
            else
                Plog.v("Configuration for facility is absent, cannot find facility name.");

        }
        else
            Plog.v("Configuration manager is null, cannot find facility name.");
        return facilityName;
    }

    @Override
    public String toString() {
        return this.message;
    }

    /**
     * Returns a copy of this {@link PathDirection}.
     *
     * @return a copy of this {@link PathDirection}
     */
    public PathDirection copy() {
        // Built through the no-arg constructor so the copy gets its own injected context. The
        // message is copied rather than recomputed, and the nodes are deep-copied.
        PathDirection ret = new PathDirection();

        ret.startNode = this.startNode == null ? null : this.startNode.copy();
        ret.endNode = this.endNode == null ? null : this.endNode.copy();
        ret.type = this.type;
        ret.message = this.message;
        ret.walkingDistance = this.walkingDistance;
        ret.travelTime = this.travelTime;
        ret.angle = this.angle;
        return ret;
    }
}
