package com.brabevel.core.map.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.brabevel.core.R;

/**
 * Draws a filled circle around the view's pivot that shows the accuracy of the estimated location.
 */
public class StaticAccuracyCircleView extends ImageView {

    private int radius;

    private final Paint paintStatic;

    public StaticAccuracyCircleView(Context context) {
        this(context, null);
    }

    public StaticAccuracyCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StaticAccuracyCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int accuracyColor = getResources().getColor(R.color.transparent_lighter_blue);

        paintStatic = new Paint();
        paintStatic.setColor(accuracyColor);
        paintStatic.setStyle(Paint.Style.FILL_AND_STROKE);

        // Makes sure onDraw runs so the circle gets painted.
        setWillNotDraw(false);
        this.invalidate();
    }

    /**
     * Replaces the default translucent blue. The new color shows on the next redraw, since no
     * redraw is requested here.
     */
    public void setPaintColor(int color) {
        paintStatic.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer halving makes the stored value act as a diameter in pixels: 101 draws a radius
        // of 50 around the pivot.
        canvas.drawCircle(getPivotX(), getPivotY(), radius / 2, paintStatic);
    }

    /**
     * Updates the radius of a drawn circle that is responsible for showing the accuracy of the current estimated location.
     */
    public void updateAccuracyCircleRadius(int radius) {
        this.radius = radius;
        this.invalidate();
    }

    /**
     * Hides this view.
     */
    public void disappearFromView() {
        this.invalidate();
        setVisibility(View.INVISIBLE);
    }

    /**
     * Only hides the view; radius and paint color keep their current values.
     */
    public void resetVariables() {
        this.setVisibility(View.INVISIBLE);
        invalidate();
    }

    public void appear() {
        invalidate();
        setVisibility(VISIBLE);
    }
}
