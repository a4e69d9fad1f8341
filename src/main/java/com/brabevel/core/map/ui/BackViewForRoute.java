/*
 * A cancel control for the route screen. It inflates a layout holding an icon and a label into
 * itself, sets its size to half the display width by 70 dp, and shows the cancel string in 18 sp
 * text until setBackText replaces it.
 */
package com.brabevel.core.map.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabevel.core.R;
import com.brabevel.core.map.util.UnitUtil;

public class BackViewForRoute extends LinearLayout {

    private ImageView backImage;
    private TextView backView;

    public BackViewForRoute(Context context) {
        this(context, null);
    }

    public BackViewForRoute(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BackViewForRoute(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Passing this as the root attaches the inflated children directly to this layout.
        inflate(context, R.layout.route_back_view, this);

        // The context must be an Activity; it is cast to one to read the default display's
        // metrics, and any other Context throws ClassCastException.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        // Width is half the display width in pixels, so a 1080 px display gives 540. Height is 70
        // dp converted to pixels by UnitUtil.
        LayoutParams layoutParams = new LayoutParams(width / 2, (int)UnitUtil.convertDpToPixel(70,context));

        this.setLayoutParams(layoutParams);

        this.backView = (TextView)this.findViewById(R.id.back_text);

        this.backView.setText(this.getResources().getString(R.string.route_screen_cancel));
        // Sizes in sp scale with the user's font size setting.
        this.backView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        this.backImage= (ImageView)this.findViewById(R.id.back_image);
    }

    public void setBackText(String text){
        this.backView.setText(text);
        // The text size is applied again each time the text changes.
        this.backView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    }
}
