/*
 * Builds a loading indicator from three stacked, centered image layers and spins two of them in
 * opposite directions while it is shown. The constructor creates the layers and loads both
 * rotation animations once. show(true) and show(false) then reuse those same Animation objects,
 * toggling visibility and starting or clearing the spins. The pin layer never animates, so it
 * stays still at the center of the turning arcs.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brabevel.core.R;

public class PointrProgressSpinner extends FrameLayout {

    private ImageView outerCircle;
    private ImageView innerCircle;
    private ImageView pin;

    private Animation clockWiseRotation;
    private Animation counterClockWiseRotation;

    public PointrProgressSpinner(Context context) {
        this(context, null);
    }

    public PointrProgressSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Views are added in the order outer arc, inner arc, pin, so the pin is drawn on top and the
     * outer arc at the bottom; each gets its own LayoutParams with CENTER gravity so all three
     * share one center.
     */
    public PointrProgressSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        outerCircle = new ImageView(context);
        outerCircle.setImageResource(R.drawable.ic_logo_outer_arc);
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        outerCircle.setLayoutParams(params);
        this.addView(outerCircle);

        innerCircle = new ImageView(context);
        innerCircle.setImageResource(R.drawable.ic_logo_inner_arc);
        LayoutParams params1 = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params1.gravity = Gravity.CENTER;
        innerCircle.setLayoutParams(params1);
        this.addView(innerCircle);

        pin = new ImageView(context);
        pin.setImageResource(R.drawable.ic_logo_indicator);
        LayoutParams params2 = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.CENTER;
        pin.setLayoutParams(params2);
        this.addView(pin);

        clockWiseRotation = AnimationUtils.loadAnimation(context, R.anim.rotate_cw);
        counterClockWiseRotation = AnimationUtils.loadAnimation(context, R.anim.rotate_ccw);
    }

    public void show(boolean shouldShow) {

        if (shouldShow) {
            this.setVisibility(View.VISIBLE);
            outerCircle.startAnimation(clockWiseRotation);
            innerCircle.startAnimation(counterClockWiseRotation);
        } else {
            // Animations are cleared before hiding so the arcs stop running while the view is GONE
            // and the next show(true) starts them afresh.
            outerCircle.clearAnimation();
            innerCircle.clearAnimation();
            this.setVisibility(View.GONE);
        }
    }
}
