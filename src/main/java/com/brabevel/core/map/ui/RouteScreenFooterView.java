/*
 * White footer bar for the route screen, built by inflating a layout and adding a navigate icon on
 * top of it. The constructor does all the work: it inflates route_footer, pins a 60dp icon to the
 * right edge and styles the inflated start label. getStartImageId exposes the icon's generated id
 * so callers can find it or anchor other views to it.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brabevel.core.R;
import com.brabevel.core.map.util.UnitUtil;

public class RouteScreenFooterView extends RelativeLayout {

    private RelativeLayout.LayoutParams lpIcon;
    private TextView startView;
    private TextView backView;
    private Button startButton;
    private Button hideButton;
    private Button cancelButton;
    private ImageView startImage;
    private ImageView backImage;
    private int startImageId;


    public RouteScreenFooterView(Context context) {
        this(context, null);
    }

    public RouteScreenFooterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * getBackGroundColor is public and is called during construction, so a subclass override runs
     * before that subclass's own fields are initialized.
     */
    public RouteScreenFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Basic variable and view initialization
        this.setBackgroundColor(getBackGroundColor());
        inflate(context, R.layout.route_footer, this);


        // Main icon instantiation
        lpIcon = new RelativeLayout.LayoutParams((int) UnitUtil.convertDpToPixel(60, context), (int)
                UnitUtil.convertDpToPixel(60, context));
        // Margins are left 50dp, top -20dp, right 15dp and bottom 20dp; the negative top margin
        // shifts the icon 20dp upward past the footer's top edge.
        lpIcon.setMargins((int) UnitUtil.convertDpToPixel(50, context), -((int) UnitUtil.convertDpToPixel(20, context)), (int)
                UnitUtil.convertDpToPixel(15, context), (int) UnitUtil.convertDpToPixel(20, context));
        lpIcon.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        startImage = new ImageView(context);
        startImageId = generateViewId();
        startImage.setId(startImageId);
        startImage.setImageResource(R.drawable.navigate_blue);
        this.addView(startImage, lpIcon);
        // bringToFront keeps the icon drawn over the views inflated from the layout.
        startImage.bringToFront();



        startView = (TextView) findViewById(R.id.textView4);
        startView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        startView.setTextColor(getResources().getColor(R.color.path_blue));
    }

    public int getStartImageId() {
        return startImageId;
    }

    public int getBackGroundColor() {
        return getResources().getColor(R.color.white);
    }

}
