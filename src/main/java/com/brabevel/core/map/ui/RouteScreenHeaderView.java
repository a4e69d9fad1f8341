/*
 * Route screen header that shows a destination icon, a destination label and a travel time on a
 * white background. The constructor inflates route_header for the two text views and prepares the
 * icon view and its layout params. The icon is attached only when addDestinationIcon is called.
 * The label and time are styled and filled by their add methods, which can be called repeatedly.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabevel.core.R;
import com.brabevel.core.map.util.UnitUtil;
import com.brabevel.core.pathfinding.directions.PathDirection;

public class RouteScreenHeaderView extends RelativeLayout {

    private ImageView iconView;
    protected TextView destinationLabel;
    private TextView travelTime;

    private RelativeLayout.LayoutParams lpIcon;
    private RelativeLayout.LayoutParams lpLabel;
    private RelativeLayout.LayoutParams lpTravelTime;

    private PathDirection destination;


    public RouteScreenHeaderView(Context context) {
        this(context, null);
    }

    public RouteScreenHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RouteScreenHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Basic variable and view initialization
        setBackgroundColor(getResources().getColor(R.color.white));
        inflate(context, R.layout.route_header, this);


        // Main icon instantiation
        int margin = (int) UnitUtil.convertDpToPixel(25, context);
        // The icon gets a generated id so RelativeLayout rules can refer to it; it is 64dp square
        // and aligned left, with margins of left 25dp, top 40dp, right 18dp and bottom -15dp.
        int generatedId = generateViewId();
        lpIcon = new RelativeLayout.LayoutParams((int) UnitUtil.convertDpToPixel(64, context), (int)
                UnitUtil.convertDpToPixel(64, context));
        lpIcon.setMargins(margin, (int) UnitUtil.convertDpToPixel(40, context), (int)
                UnitUtil.convertDpToPixel(18, context), -((int) UnitUtil.convertDpToPixel(15, context)));
        lpIcon.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconView = new ImageView(context);
        iconView.setId(generatedId);

        destinationLabel = (TextView) findViewById(R.id.textView2);
        travelTime = (TextView) findViewById(R.id.textView3);
    }

    public PathDirection getDestination() {
        return destination;
    }

    public void addDestinationIcon(int resId) {
        iconView.setImageResource(resId);
        iconView.setScaleX(1.4f);
        iconView.setScaleY(1.4f);

        // Detaching the icon from any current parent first lets addDestinationIcon be called again
        // to swap the image, since addView throws IllegalStateException for a view that already
        // has a parent.
        if (iconView.getParent() != null) {
            ((ViewGroup) iconView.getParent()).removeView(iconView);
        }

        this.addView(iconView, lpIcon);
    }

    public void addDestinationLabel(String label) {
        destinationLabel.setTextColor(getResources().getColor(R.color.green));
        destinationLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        destinationLabel.setText(label);
    }

    public void addTravelTime(String time) {
        travelTime.setTextColor(Color.DKGRAY);
        travelTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        travelTime.setText(time);
    }
}
