/*
 * Dark blue turn-by-turn header with a direction icon on the left and two text lines to its right:
 * the current instruction and the one after it. The constructor builds all three views in code and
 * starts both lines on the loading text; updateNextDirection then rewrites them from the head of a
 * direction list. Simple movement steps (going straight, plain or slight turns, rotations) and
 * missing types are shown as a generic follow-line prompt, while any other type shows the
 * direction's own message. setVisibility(boolean) lets Hideable callers show or collapse the
 * header.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabevel.core.R;
import com.brabevel.core.map.interfaces.Hideable;
import com.brabevel.core.map.util.UnitUtil;
import com.brabevel.core.pathfinding.directions.PathDirection;

import java.util.List;

/**
 * This class represent the view for the header of the default turn-by-turn feedback
 */

public class TurnByTurnHeaderView extends RelativeLayout implements Hideable {

    private ImageView directionView;
    protected TextView currentDirectionText;
    private TextView nextDirectionText;

    public TurnByTurnHeaderView(Context context) {
        this(context, null);
    }

    public TurnByTurnHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TurnByTurnHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setBackgroundColor(getResources().getColor(R.color.dark_blue));

        // Outer margins are 16dp and the gap between the two text lines is 4dp, each converted to
        // whole pixels once here.
        int margin = (int) UnitUtil.convertDpToPixel(16, context);
        int smallMargin = (int) UnitUtil.convertDpToPixel(4, context);

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        relativeParams.setMargins(margin, margin, margin, margin);
        relativeParams.addRule(CENTER_VERTICAL);


        directionView = new ImageView(context);
        directionView.setImageResource(R.drawable.pointr_mark);
        // Ids are generated so the text views' END_OF and BELOW rules can refer to the icon and to
        // the first line.
        int directionId = generateViewId();
        directionView.setId(directionId);
        addView(directionView, relativeParams);

        currentDirectionText = new TextView(context);
        RelativeLayout.LayoutParams relativeTitleParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        relativeTitleParams.topMargin = margin;
        relativeTitleParams.addRule(END_OF, directionId);
        currentDirectionText.setTextColor(getResources().getColor(R.color.light_blue));
        currentDirectionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        currentDirectionText.setText(R.string.loading_text);

        int currentId = generateViewId();
        currentDirectionText.setId(currentId);
        addView(currentDirectionText, relativeTitleParams);

        nextDirectionText = new TextView(context);
        RelativeLayout.LayoutParams relativeNextParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        relativeNextParams.bottomMargin = margin;
        relativeNextParams.topMargin = smallMargin;
        // The second line sits below the first and to the end of the icon, with 4dp above it and
        // 16dp below it.
        relativeNextParams.addRule(BELOW, currentId);
        relativeNextParams.addRule(END_OF, directionId);
        nextDirectionText.setTextColor(getResources().getColor(R.color.transparent_white));
        nextDirectionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nextDirectionText.setText(R.string.loading_text);
        addView(nextDirectionText, relativeNextParams);
    }

    @Override
    public void setVisibility(boolean visible) {
        setVisibility(visible ? RelativeLayout.VISIBLE : RelativeLayout.GONE);
    }

    public void updateNextDirection(List<PathDirection> directions) {

        // An empty list returns early and keeps the previous text; a null list throws
        // NullPointerException.
        if (directions.size() == 0) {
            return;
        }
        PathDirection firstDirection = directions.get(0);
        String caption;
        PathDirection.PathDirectionType directionType = firstDirection.getType();
        // A null type or any of these eight simple movement types shows the generic follow-line
        // text instead of the direction's message.
        if (directionType == null || directionType == PathDirection.PathDirectionType.GO_STRAIGHT ||
                directionType == PathDirection.PathDirectionType.TURN_LEFT ||
                directionType == PathDirection.PathDirectionType.TURN_RIGHT ||
                directionType == PathDirection.PathDirectionType.TURN_SLIGHT_LEFT_AND_KEEP_STRAIGHT ||
                directionType == PathDirection.PathDirectionType.TURN_SLIGHTLY_RIGHT_AND_KEEP_STRAIGHT ||
                directionType == PathDirection.PathDirectionType.ROTATE_LEFT ||
                directionType == PathDirection.PathDirectionType.ROTATE_RIGHT ||
                directionType == PathDirection.PathDirectionType.ROTATE_BACK) {
            currentDirectionText.setText(R.string.follow_line_text);
        } else {
            caption = firstDirection.getMessage();
            currentDirectionText.setText(caption);
        }

        // With only one direction there is no next step, so the type below stays null and the
        // second line also shows the follow-line text.
        PathDirection nextPathDirection = directions.size() > 1 ? directions.get(1) : null;

        // Both variables are reset so values from the first direction cannot carry over into the
        // second line.
        caption = null;
        directionType = null;
        if (nextPathDirection != null) {
            caption = nextPathDirection.getMessage();
            directionType = nextPathDirection.getType();
        }
        // Example: for [TURN_LEFT, D], where D has a type not listed here, the first line shows
        // the follow-line text and the second shows D's message.
        if(directionType == null || directionType == PathDirection.PathDirectionType.GO_STRAIGHT ||
                directionType == PathDirection.PathDirectionType.TURN_LEFT ||
                directionType == PathDirection.PathDirectionType.TURN_RIGHT ||
                directionType == PathDirection.PathDirectionType.TURN_SLIGHT_LEFT_AND_KEEP_STRAIGHT ||
                directionType == PathDirection.PathDirectionType.TURN_SLIGHTLY_RIGHT_AND_KEEP_STRAIGHT ||
                directionType == PathDirection.PathDirectionType.ROTATE_LEFT ||
                directionType == PathDirection.PathDirectionType.ROTATE_RIGHT ||
                directionType == PathDirection.PathDirectionType.ROTATE_BACK) {
            nextDirectionText.setText(R.string.follow_line_text);
        } else {
            nextDirectionText.setText(caption);
        }
    }
}
