/*
 * Draws a vertical column of upward-pointing green chevrons that scroll up without end. onMeasure
 * derives the arrow size, spacing and count from the measured size. A repeating animator runs from
 * zero to one spacing every 300 ms, and each update invalidates the view, so onDraw shifts every
 * arrow up by the animated value. Because the range is exactly one spacing, the restart lands each
 * arrow where the next one began. A matrix given through updateRotationMatrix is applied to the
 * canvas before drawing. The animator is cancelled on detach and started again on attach.
 */
package com.brabevel.core.map.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class ARArrowView extends View  implements ValueAnimator.AnimatorUpdateListener {

    public static final String TAG = ARArrowView.class.getSimpleName();


    /**
     * Negative, so the spacing is 1 - (-0.2) = 1.2 arrow heights, leaving a gap of a fifth of an
     * arrow between arrows.
     */
    private static final float STACKING_OFFSET_FRACTION = -0.2f;
    private static final float ARROW_AR = 0.5f;
    private static final float ARROW_THICKNESS_FRACTION = 0.5f;
    private static final int HORIZONTAL_RANGE_FRACTION = 3;

    private int arrowWidth;
    private int arrowHeight;
    private int thickness;
    private int slantY;
    private int tipSpacing;
    private int count;
    private int halfWidth;
    private int startX;
    private int endX;
    private Matrix matrix = new Matrix();
    private final Paint paint = new Paint();
    private Path path;
    private ValueAnimator arrowAnimator;


    public ARArrowView(Context context) {
        this(context, null);
    }

    public ARArrowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ARArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.FILL);
        path = new Path();

        // The 0..1 range is replaced in onMeasure with 0..tipSpacing once the spacing is known.
        arrowAnimator = ValueAnimator.ofInt(0, 1);


        // A static setter: it asks for this frame delay, 1000 / 16 = 62 ms in integer division,
        // for every ValueAnimator in the process, not just this one.
        ValueAnimator.setFrameDelay(1000 / 16);
        arrowAnimator.setDuration(300);
        arrowAnimator.setInterpolator(new LinearInterpolator());
        arrowAnimator.setRepeatMode(ValueAnimator.RESTART);
        arrowAnimator.setRepeatCount(ValueAnimator.INFINITE);

        arrowAnimator.addUpdateListener(this);
        arrowAnimator.start();
        // A click only forces a redraw.
        setOnClickListener(v -> {
            invalidate();
        });
    }


    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Example for a 900 x 1600 view: arrowWidth 300, arrowHeight 150, tipSpacing 180, count
        // 1600 / 180 = 8, thickness 75, slantY 75, halfWidth 450, startX 300, endX 600.
        arrowWidth = widthSize/ HORIZONTAL_RANGE_FRACTION;
        arrowHeight = (int) (arrowWidth * ARROW_AR);
        tipSpacing = (int) (arrowHeight * (1.0f - STACKING_OFFSET_FRACTION));
        // For widths below 6 px the arrow height rounds to 0 and so does the spacing; the guard
        // then draws no arrows and avoids a division by zero.
        count = tipSpacing > 0 ? heightSize / tipSpacing : 0;
        thickness = (int) (arrowHeight * ARROW_THICKNESS_FRACTION);
        slantY = arrowHeight - thickness;
        halfWidth = widthSize / 2;
        startX = (widthSize - arrowWidth) / 2;
        endX = widthSize - arrowWidth;

        // Each arrow scrolls up by one full spacing per cycle, so at the end of a cycle it sits
        // where the next arrow started and the restart is not visible.
        arrowAnimator.setIntValues(0, tipSpacing);

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        // setMatrix replaces the canvas's current matrix with the rotation given through
        // updateRotationMatrix.
        canvas.setMatrix(matrix);
        int y = 0;
        int inc = tipSpacing;
        // The animator was built with ofInt, so the value is an Integer and is unboxed here.
        // Starting at minus the offset lets the top arrow slide partly off the top edge.
        y -= (int) arrowAnimator.getAnimatedValue();
        int sy = slantY;
        int ty = thickness;
        for(int i = 0; i < count; i++) {

            // Each chevron spans from its tip at y down to y2 = y + slantY + thickness, one arrow
            // height. Its notch sits at y + thickness on the centre line.
            int y1 = y + sy;
            int y2 = y1 + ty;

            // The single Path is reused, so it must be reset before each arrow or the shapes would
            // accumulate.
            path.reset();
            path.moveTo(halfWidth, y);
            path.lineTo(startX, y1);
            path.lineTo(startX, y2);
            path.lineTo(halfWidth, y + ty);
            path.lineTo(endX, y2);
            path.lineTo(endX, y1);
            path.close();

            y += inc;
            canvas.drawPath(path, paint);
        }
        super.onDraw(canvas);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!arrowAnimator.isStarted()) {
            arrowAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        arrowAnimator.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Keeps the caller's matrix object and changes it in place. Translating by (-w/2, -h) before
     * and (w/2, h) after makes any rotation in it turn about the bottom centre: for a 900 x 1600
     * view the point (450, 1600) stays fixed. Before layout the size is 0, so the pivot falls at
     * the origin. No redraw is requested; the running animator's next update draws with the new
     * matrix.
     */
    public void updateRotationMatrix(Matrix matrix) {
        int h = getHeight();
        int w = getWidth();
        this.matrix = matrix;
        this.matrix.preTranslate(-w/2, -h);
        this.matrix.postTranslate(w / 2, h);
    }
}
