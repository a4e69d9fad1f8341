/*
 * Image view that, once setVisible is called, draws a gray stroked ring behind its image and plays
 * a view animation loaded from the given resource. setVisible sets the flag and ring scale that
 * onDraw reads; until then only the image is drawn, and nothing in this class clears the flag
 * again.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.brabevel.core.R;

public class PulseAnimationForRouteView extends ImageView {

    private Animation pulseAnimation;

    private final int radius = 80;
    private final int manualMinScreenSize = 50;
    private final int manualMaxScreenSize = 100;

    private Paint paint;
    private float scale = 1;
    private float[] coords;

    private boolean visibility = false;

    public PulseAnimationForRouteView(Context context) {
        this(context, null);
    }

    public PulseAnimationForRouteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PulseAnimationForRouteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.dark_gray));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
    }

    /**
     * The radius argument is a multiplier on the 50dp base ring, not a pixel size; setting the
     * start time to -1 (START_ON_FIRST_FRAME) makes the animation begin on the next drawn frame.
     */
    public void setVisible(float radius, int pulse) {
        visibility = true;
        scale = radius;
        pulseAnimation = AnimationUtils.loadAnimation(this.getContext(), pulse);
        pulseAnimation.setStartTime(-1);
        startAnimation(pulseAnimation);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if(visibility) {

            // The ring is centered at (55dp, 55dp) with a radius of 50dp times scale; on a
            // density-2 screen with scale 1.5 that is center (110, 110) px and radius 150 px,
            // stroked 8 px wide.
            canvas.drawCircle(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getContext().getResources()
                            .getDisplayMetrics()),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55, getContext().getResources()
                            .getDisplayMetrics()),
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, manualMinScreenSize, getContext
                            ().getResources().getDisplayMetrics()) * scale, paint);
        }
        // Drawn after the ring, so the image paints over it.
        super.onDraw(canvas);
    }
}
