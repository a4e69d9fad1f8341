/*
 * Draws a destination flag marker on the map at a fixed square size, 64dp by default, held in
 * iconSize. That size is used both for the marker's MarkerLayout params and for the centered icon.
 * The constructors chain to the three-argument one, which builds the image view;
 * onAttachedToWindow then centers it, and setSize can resize both later.
 */
package com.brabevel.cordova.pointr.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.almefen.unionsquare.R;
import com.brabevel.core.map.ui.DrawablePointView;
import com.brabevel.core.map.util.UnitUtil;
import com.qozix.tileview.markers.MarkerLayout;

public class HammersonDestinationMarkerView extends DrawablePointView {

    private int iconSize;

    public HammersonDestinationMarkerView(Context context) {
        this(context, null);
    }

    public HammersonDestinationMarkerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HammersonDestinationMarkerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Cast truncates to whole pixels; at density 1.5 this gives 96.
        iconSize = (int) UnitUtil.convertDpToPixel(64, context);
        MarkerLayout.LayoutParams layoutParams = new MarkerLayout.LayoutParams(iconSize, iconSize);

        setLayoutParams(layoutParams);

        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setAdjustViewBounds(true);
        imageView.setImageResource(R.drawable.ic_destination_flag_blue);
        // setIconView stores the view in the inherited iconView field, which addView then adds as
        // a child.
        setIconView(imageView);
        addView(iconView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Applied on attach with the iconSize current at that moment; -1 is RelativeLayout.TRUE
        // for the CENTER_IN_PARENT rule.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iconSize, iconSize);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        iconView.setLayoutParams(lp);
    }

    /**
     * Null leaves the size unchanged. The marker and its icon take the new size at once.
     */
    public void setSize(Integer sizeDp) {
        if (sizeDp != null) {
            // Rounds instead of truncating: 30dp at density 1.33 gives 40 here where a cast would
            // give 39.
            this.iconSize = Math.round(UnitUtil.convertDpToPixel(sizeDp.intValue(), getContext()));
            getLayoutParams().width = getLayoutParams().height = iconSize;
            setIconDimensions(iconSize, iconSize);
        }
    }
}
