/*
 * An image view that draws a filled, translucent light-blue circle centred on its pivot, sized
 * from the value given to updateAccuracyCircleRadius. It can also run a pulse animation loaded
 * from resources. appear shows the view and starts the pulse. stopAnimation clears the pulse, and
 * disappearFromView clears it and hides the view.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.brabevel.core.R;

public class AccuracyCircleView extends ImageView {

    private int radius;
    private final Paint paint;
    private final Animation pulseAnimation;

    public AccuracyCircleView(Context context) {
        this(context, null);
    }

    public AccuracyCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AccuracyCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        pulseAnimation = AnimationUtils.loadAnimation(context, R.anim.pulse);
        int color = getResources().getColor(R.color.transparent_light_blue);
        paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The drawn radius is half the stored value in integer division, so 45 gives 22 px. The
        // pivot defaults to the view's centre unless it has been set.
        canvas.drawCircle(getPivotX(), getPivotY(), radius/2, paint);
    }

    /**
     * Stores the value and redraws; onDraw halves it before drawing.
     */
    public void updateAccuracyCircleRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    /**
     * An overload with no arguments, separate from View.startAnimation(Animation). It requests
     * layout and then starts the pulse.
     */
    public void startAnimation(){
        requestLayout();
        startAnimation(pulseAnimation);
        invalidate();
    }

    public void disappearFromView() {
        clearAnimation();
        invalidate();
        setVisibility(View.INVISIBLE);
    }

    public void stopAnimation() {
        clearAnimation();
        invalidate();
    }

    /**
     * Does not invalidate; the new colour shows at the next draw.
     */
    public void setPaintColor(int color) {
        paint.setColor(color);
    }

    /**
     * Only hides the view; the radius, colour and any running animation are left as they are.
     */
    public void resetVariables() {
        setVisibility(View.INVISIBLE);
    }

    public void appear() {
        setVisibility(View.VISIBLE);
        startAnimation();
        invalidate();
    }
}
