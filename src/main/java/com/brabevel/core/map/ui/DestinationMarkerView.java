/*
 * A map marker showing a place icon in a square of 24 dp. The constructor sets MarkerLayout params
 * of that size and adds the icon. After the first layout, a one-shot listener sets the pivot from
 * the anchor point. On each attach, the icon gets params that centre it at the current iconSize.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brabevel.core.R;
import com.brabevel.core.map.util.UnitUtil;
import com.qozix.tileview.markers.MarkerLayout;

public class DestinationMarkerView extends DrawablePointView {

    private int iconSize;

    public DestinationMarkerView(Context context) {
        this(context, null);
    }

    public DestinationMarkerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DestinationMarkerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        this.iconSize = (int) UnitUtil.convertDpToPixel(24, context);
        // These outer params use the constructor size; setSize does not change them.
        this.setLayoutParams(new MarkerLayout.LayoutParams(iconSize, iconSize));

        ImageView destinationIconView = new ImageView(context);
        destinationIconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        destinationIconView.setAdjustViewBounds(true);
        destinationIconView.setImageResource(R.drawable.ic_place);
        this.setIconView(destinationIconView);
        this.addView(iconView);


        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself, so the pivot is set only once, from the size of the first
                // layout.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The pivot is minus the size times the anchor; with a width of 72 px and an
                // anchor of -0.5 it is 36, the centre.
                setPivotX(-1f * getWidth() * getAnchorPointX());
                setPivotY(-1f * getHeight() * getAnchorPointY());
            }
        });

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Built on each attach from the current iconSize, so a setSize call made before attaching
        // changes the icon's size.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        iconView.setLayoutParams(layoutParams);
    }


    /**
     * A null size is ignored. The value is in dp, converted to pixels and rounded. Nothing is
     * re-laid out, so it takes effect only at the next attach, and only for the icon.
     */
    public void setSize(Integer size){
        if (size != null){
            this.iconSize = Math.round(UnitUtil.convertDpToPixel(size, getContext()));
        }
    }
}
