/*
 * Renders a route's directions as list rows, with the last original step at the top and an extra
 * row for the starting point at the bottom. The constructor reverses the direction and travel time
 * lists in place and appends an empty PathDirection for the start row. getView draws that final
 * row as either the pin and name given to setStartPoint or a pulsing current position marker.
 * Every other row shows its travel time and is drawn by direction type: turning and straight steps
 * become a follow-the-line row, facility changes show their message with a train icon, and the
 * rest show an icon chosen from the start node type.
 */
package com.brabevel.core.map.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabevel.core.R;
import com.brabevel.core.dataaccess.models.graph.NodeInterface;
import com.brabevel.core.map.ui.PathView;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.pathfinding.directions.PathDirection;

import java.util.Collections;
import java.util.List;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

public class RouteDirectionsListItem extends ArrayAdapter {
    List<PathDirection> directionList = null;
    private final float SCALING_FACTOR = 0.8f;
    private static final String TAG = RouteDirectionsListItem.class.getSimpleName();

    /**
     * A null name or image turns the custom start row off; the previous values stay stored but are
     * not used.
     */
    public void setStartPoint(String name, Integer pinImageResource) {
        if (pinImageResource == null || name == null) {
            this.isStartPointSet = false;
            return;
        }

        this.isStartPointSet = true;
        this.startPointImageRes = pinImageResource;
        this.startPointName = name;
    }

    private int startPointImageRes;
    private String startPointName;
    private boolean isStartPointSet = false;

    private int resource;

    List<Integer> travelTimeList = null;

    /**
     * travelTimeInMinutes needs at least one entry per direction, since row i reads entry i of the
     * reversed list. For directions [A, B, C] with times [5, 3, 1], the rows become C, B and A
     * reading 1, 3 and 5 minutes, then the start row.
     */
    public RouteDirectionsListItem(Context context, int resource, List<PathDirection> list, List<Integer> travelTimeInMinutes) {
        super(context, resource, list);

        // Both lists are reversed in place, so the caller's lists change too, and the directions
        // list also gains the placeholder entry.
        Collections.reverse(travelTimeInMinutes);
        this.travelTimeList = travelTimeInMinutes;

        Collections.reverse(list);
        // The blank PathDirection only pads the count; the last position is always drawn as the
        // start row and never reads it.
        list.add(new PathDirection());
        directionList = list;
        this.resource = resource;
    }

    @Override
    public int getCount() {
        return directionList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so no icon scale, text
        // color or running pulse animation carries over from another row.
        View rowView = inflater.inflate(resource, parent, false);

        TextView primaryText = (TextView) rowView.findViewById(R.id.firstLine);
        TextView secondaryText = (TextView) rowView.findViewById(R.id.secondLine);
        ImageView iconImageView = (ImageView) rowView.findViewById(R.id.icon);

        //If List Item is the start point List then use startPointIcon and name
        if (position == getCount() -1) {
            // The final row's path view is switched to the user pin and redrawn.
            PathView pathView = (PathView)rowView.findViewById(R.id.path);
            pathView.setUserPin();
            pathView.invalidate();

            // The caller's pin is scaled down like the walk icon, while the default pulsing marker
            // is scaled up to 1.2.
            if (this.isStartPointSet) {

                iconImageView.setImageResource(this.startPointImageRes);
                iconImageView.setScaleX(SCALING_FACTOR);
                iconImageView.setScaleY(SCALING_FACTOR);

                primaryText.setText(this.startPointName);
                int blueColor = getContext().getResources().getColor(R.color.path_blue);
                primaryText.setTextColor(blueColor);
                secondaryText.setText("");
            } else {
                PulsatorLayout pulsatorLayout = (PulsatorLayout) rowView.findViewById(R.id.pulsator);
                pulsatorLayout.start();

                iconImageView.setImageResource(R.drawable.pin_blue_no_orientation);
                iconImageView.setScaleX(1.2f);
                iconImageView.setScaleY(1.2f);

                primaryText.setText(R.string.current_position);
                int blueColor = getContext().getResources().getColor(R.color.path_blue);
                primaryText.setTextColor(blueColor);
            secondaryText.setText("");
            }

            return rowView;
        }

        // The travel time is set first and kept for facility changes and node steps, but walking
        // rows blank it again below.
        secondaryText.setText(String.valueOf(travelTimeList.get(position)) + "min");

        PathDirection direction = directionList.get(position);
        PathDirection.PathDirectionType type = direction.getType();

        // All straight, turn, rotate and prepare-turn types render the same way, as a gray
        // follow-line row with the walk icon.
        if (type == PathDirection.PathDirectionType.GO_STRAIGHT || type == PathDirection.PathDirectionType.TURN_LEFT || type == PathDirection.PathDirectionType.TURN_RIGHT ||
                type == PathDirection.PathDirectionType.TURN_SLIGHT_LEFT_AND_KEEP_STRAIGHT || type == PathDirection.PathDirectionType.TURN_SLIGHTLY_RIGHT_AND_KEEP_STRAIGHT ||
                type == PathDirection.PathDirectionType.ROTATE_LEFT || type == PathDirection.PathDirectionType.ROTATE_RIGHT ||
                type == PathDirection.PathDirectionType.ROTATE_BACK || type == PathDirection.PathDirectionType.PREPARE_TURN_LEFT || type == PathDirection.PathDirectionType.PREPARE_TURN_RIGHT) {

            primaryText.setText(R.string.follow_line_text);
            primaryText.setTextColor(getContext().getResources().getColor(R.color.light_gray));
            secondaryText.setText("");
            iconImageView.setImageResource(R.drawable.walk);
            iconImageView.setScaleX(SCALING_FACTOR);
            iconImageView.setScaleY(SCALING_FACTOR);
        } else if (type == PathDirection.PathDirectionType.CHANGE_FACILITY) {
            primaryText.setText(direction.getMessage());
            iconImageView.setImageResource(R.drawable.train_3x);
        } else {
            // A direction without a start node is treated as Unknown and gets the walk icon.
            NodeInterface startNode = direction.getStartNode();

            NodeInterface.NodeType nodeType;
            if (startNode == null)
                nodeType = NodeInterface.NodeType.Unknown;
            else
                nodeType = startNode.getType();


            Plog.v("Direction type (" + type + ") Node type " + nodeType);
            // Several node types share icons: the lift types, the stair types and the two control
            // types each map to one image, and any type not listed falls back to the generic icon.
            switch (nodeType) {
                case Unknown:       iconImageView.setImageResource(R.drawable.walk);         break;
                case Regular:       iconImageView.setImageResource(R.drawable.walk);         break;
                case Lift:          iconImageView.setImageResource(R.drawable.lift);         break;
                case Escalator:     iconImageView.setImageResource(R.drawable.escalator);    break;
                case AngularStairs:      iconImageView.setImageResource(R.drawable.stairs);       break;
                case RotationalStairs:  iconImageView.setImageResource(R.drawable.stairs);       break;
                case ServiceLift:   iconImageView.setImageResource(R.drawable.lift);         break;
                case SecurityControl:   iconImageView.setImageResource(R.drawable.security_control); break;
                case BorderControl:   iconImageView.setImageResource(R.drawable.security_control); break;
                case Ramp:          iconImageView.setImageResource(R.drawable.ramp);         break;
                case Steps:          iconImageView.setImageResource(R.drawable.stairs);         break;
                case ServiceStairs: iconImageView.setImageResource(R.drawable.stairs);       break;
                case Train:         iconImageView.setImageResource(R.drawable.train_3x);          break;
                default:            iconImageView.setImageResource(R.drawable.icon_generic); break;
            }

            iconImageView.setScaleX(0.9f);
            iconImageView.setScaleY(0.9f);

            primaryText.setText(direction.getMessage());
            secondaryText.setTextColor(getContext().getResources().getColor(R.color.light_gray));
        }

        return rowView;
    }
}
