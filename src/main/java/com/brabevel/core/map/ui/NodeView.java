/*
 * Draws a small filled dot as a view, sized in raw pixels rather than dp.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class NodeView extends View {

    private Paint paint = new Paint();
    private int width;
    private int height;

    public NodeView(Context context) {
        this(context, null);
    }

    public NodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always 10 by 10 pixels whatever the parent offers, so the circle in onDraw has radius 5,
        // is centered at (5,5) and touches all four edges.
        width = 10;
        height = 10;

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(width / 2, height / 2, width / 2, paint);
        super.onDraw(canvas);
    }

}
