package com.brabevel.core.dataaccess.models.graph;

import android.content.Context;

import com.brabevel.core.R;
import com.brabevel.core.dataaccess.models.poi.ZoomLevel;
import com.brabevel.core.map.ui.MapDrawable;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.positioning.model.Location;
import com.brabevel.core.utils.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * NodeInterface.java
 * This interface will represent a basic node inside a graph.
 * All objects within the graph will be nodes with the following attributes:
 * - uniqueIdentifier
 * - location
 * - neighbours
 * - nodeType (nodeType + class = level 1 | level 2)
 */
public abstract class NodeInterface implements MapDrawable, Serializable {

    private static final String TAG = NodeInterface.class.getSimpleName();

    protected String uniqueIdentifier;
    protected Location location;
    protected List<NeighbourInterface> neighbours = new ArrayList<>();
    /**
     * Read directly by isPortalType. The switches below use getType() instead.
     */
    protected NodeType type;

    /**
     * Each entry in the NodeType enum below simulates NodeType level 1
     */
    public enum NodeType {
        Unknown, Regular, Rotation, Turn,
        Lift, Escalator, Travelator, AngularStairs,
        RotationalStairs, ServiceLift, SecurityControl, BorderControl,
        Ramp, Steps, ServiceStairs,
        Train
    }

    /**
     * This is a fancy way of simulating NodeType level 2
     */
    public enum NodeClass {
        /**
         * XPortal is produced only for Train. Regular and Virtual nodes are never portals in
         * getNodeClass.
         */
        Unknown, Regular, Portal, XPortal, Virtual
    }

    /**
     * @return NodeClass of a specific node type
     */
    public NodeClass getNodeClass() {

        // The base getType() returns Unknown, so this gives Unknown unless a subclass overrides
        // it. A null type makes the switch throw NullPointerException.
        switch (getType()) {

            /** Portal types **/
            case Lift:
            case RotationalStairs:
            case AngularStairs:
            case ServiceLift:
            case Escalator:
            case Travelator:
            case Ramp:
            case Steps:
            case ServiceStairs:
            case SecurityControl:
            case BorderControl:
                return NodeClass.Portal;

            /** Regular **/
            case Regular:
                return NodeClass.Regular;

            /** Virtual types **/
            case Turn:
            case Rotation:
                return NodeClass.Virtual;

            /** Train types **/
            case Train:
                return NodeClass.XPortal;

            /** Unknown **/
            case Unknown:
                return NodeClass.Unknown;

            /** This should never happen **/
            default:
                // Reachable only if NodeType gains a constant not listed above.
                return NodeClass.Unknown;
        }
    }

    /**
     * getter
     *
     * @return uniqueIdentifier
     */
    public abstract String getUniqueIdentifier();

    /**
     * @return location
     */
    public abstract Location getLocation();

    /**
     * getter
     *
     * @return originalNodeId
     */
    public abstract Long getOriginalNodeId();

    /**
     * @return neighbours
     */
    public abstract List<NeighbourInterface> getNeighbours();

    /**
     * @return nodeType
     */
    public NodeType getType() {
        return NodeType.Unknown;
    }

    /**
     * convert from String to NodeType
     *
     * @param type typeString to convert
     * @return nodeType
     */
    public NodeType typeFromString(String type) {

        // Null gives Unknown with a warning instead of throwing.
        if (type == null) {
            Plog.w("Node type string is null");
            return NodeType.Unknown;
        }

        // Every case label below is lowercase with no spaces, dashes or underscores. Input only
        // matches after this helper produces that form.
        String typeString = StringUtil.removeSpaceDashUnderScoreAndUncapitalize(type);

        switch (typeString) {
            case "lift":
                return NodeType.Lift;
            case "angularstairs":
            // "stairs" is an alias for AngularStairs. There are no labels for Regular, Turn or
            // Rotation, so those strings become Unknown.
            case "stairs":
                return NodeType.AngularStairs;
            case "rotationalstairs":
                return NodeType.RotationalStairs;
            case "escalator":
                return NodeType.Escalator;
            case "travelator":
            case "movingband":
                return NodeType.Travelator;
            // "serviceelevator" and "servicelift" are accepted, so the "Service Lift" text from
            // stringFromType maps back to ServiceLift here.
            case "serviceelevator":
            case "servicelift":
                return NodeType.ServiceLift;
            case "securitycontrol":
                return NodeType.SecurityControl;
            case "bordercontrol":
            case "passportcontrol":
                return NodeType.BorderControl;
            case "ramp":
                return NodeType.Ramp;
            case "steps":
                return NodeType.Steps;
            case "servicestairs":
                return NodeType.ServiceStairs;
            case "train":
            case "metro":
            case "shuttle":
            case "interfacilityportal":
                // Four different inputs collapse into Train, so the original wording is lost.
                return NodeType.Train;
            default:
                // Logs the normalised text, not the raw input.
                Plog.w("Node type string '" + typeString + "' cannot be recognised");
                return NodeType.Unknown;
        }
    }

    /**
     * convert from NodeType to String
     *
     * @param type type to convert
     * @return typeString
     */
    public static String stringFromType(NodeType type) {

        // A null type throws NullPointerException. The default branch covers only constants added
        // later.
        switch (type) {

            case Lift: return "Lift";
            case AngularStairs: return "Angular Stairs";
            case RotationalStairs: return "Rotational Stairs";
            case Escalator: return "Escalator";
            case Travelator: return "Travelator";
            case ServiceLift: return "Service Lift";
            case SecurityControl: return "Security Control";
            case BorderControl: return "Border Control";
            case Ramp: return "Ramp";
            case Steps: return "Steps";
            case ServiceStairs:
                return "Service Stairs";

            case Train: return "Train";

            case Turn: return "Turn";
            case Rotation: return "Rotation";
            case Regular: return "Regular";

            case Unknown: return "Unknown";

            default: return "Unknown";
        }
    }

    /**
     * Checks with a NodeType is a portal like type
     *
     * @return isPortal portal check
     */
    public boolean isPortalType() {

        // Anything other than these four values counts as a portal, including a null field.
        boolean isPortal = type != NodeType.Regular && type != NodeType.Turn
                && type != NodeType.Rotation && type != NodeType.Unknown;

        return isPortal;
    }

    /**
     * copy method
     *
     * @returns new copy of this node
     */
    public abstract NodeInterface copy();

    /**
     * checks if another node is equal to this node
     *
     * @param node node to check with
     * @return areEqual
     */
    public abstract boolean isEqual(NodeInterface node);

    @Override
    public float getX() {
        // Throws if location was never set, as happens with a no-arg constructed subclass.
        return location.getX();
    }

    @Override
    public float getY() {
        return location.getY();
    }

    @Override
    public ZoomLevel getMinZoomLevel() {
        // With minimum out and maximum in, the node is drawable at every zoom level.
        return ZoomLevel.out;
    }

    @Override
    public ZoomLevel getMaxZoomLevel() {
        return ZoomLevel.in;
    }

    @Override
    public String getIdentifier() {
        return uniqueIdentifier;
    }

    @Override
    public boolean isInteractive() {
        return false;
    }

    @Override
    public boolean isRotatable() {
        return false;
    }

    /**
     * returns the context-related name of this portal type
     * @param nodeType portal node type
     * @param context application context
     * @return name of the type
     */
    public static String getUserFriendlyPortalString(NodeType nodeType, Context context){
        // Several types share one label: both lift kinds give "lift" and all three stair kinds
        // give "stairs". A null nodeType throws.
        switch (nodeType) {
            case Lift:
            case ServiceLift:
                return context.getString(R.string.lift);

            case RotationalStairs:
            case AngularStairs:
            case ServiceStairs:
                return context.getString(R.string.stairs);

            case Escalator:
                return context.getString(R.string.escalator);

            case Travelator:
                return context.getString(R.string.travelator);

            case Ramp:
                return context.getString(R.string.ramp);

            case Steps:
                return context.getString(R.string.steps);

            case SecurityControl:
                return context.getString(R.string.security_control);

            case BorderControl:
                return context.getString(R.string.border_control);

            case Regular:
                return context.getString(R.string.regular);

            case Turn:
                return context.getString(R.string.turn);

            case Rotation:
                return context.getString(R.string.rotation);

            case Train:
                return context.getString(R.string.train);

            case Unknown:
            default:
                return context.getString(R.string.unknown);
        }
    }


}
