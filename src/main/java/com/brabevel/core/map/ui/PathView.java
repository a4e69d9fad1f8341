/*
 * Draws a dashed vertical line down from the view's top-left corner, 110dp long for a normal pin
 * and one third as long once setUserPin has been called.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.brabevel.core.R;

public class PathView extends View {
    public static final String TAG = PathView.class.getSimpleName();

    Paint paint = new Paint();
    Path path = new Path();
    boolean isUser = false;

    public PathView(Context context) {
        this(context, null);
    }

    public PathView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PathView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }


    public void setUserPin(){
        isUser = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Paint and dash settings are rebuilt on every draw; the stroke width is 20 raw pixels,
        // while dash lengths and line length are in dp.
        paint.setColor(getResources().getColor(R.color.path_blue));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(20f);
        paint.setStyle(Paint.Style.STROKE);

        float dashSize1 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getContext().getResources().getDisplayMetrics());
        float distance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getContext().getResources().getDisplayMetrics());
        float dashSize2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getContext().getResources().getDisplayMetrics());

        // The pattern repeats 6dp drawn then 4dp gap, starting at phase 0.
        DashPathEffect dashPathEffect =
                new DashPathEffect(new float[]{dashSize1, distance}, dashSize2);

        path.reset();
        // At density 2.0 the line is 220 px long, or about 73.3 px for a user pin.
        if (!isUser) {
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getContext().getResources().getDisplayMetrics());

        path.moveTo(0, 0);

            path.lineTo(0, size );
        }else{
            float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getContext().getResources().getDisplayMetrics());
            path.moveTo(0, 0);
            path.lineTo(0, size / 3);
        }


        paint.setPathEffect(dashPathEffect);
        canvas.drawPath(path, paint);
    }

    public View getPathView(){
        return this;
    }
}
