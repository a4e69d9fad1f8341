/*
 * Builds a map marker popup in code: a rounded, padded bubble holding a title above a smaller
 * subtitle, with a triangular nub under it that points at the marker. Callers fill the texts
 * through setTitle and setSubtitle, which rely on the constructor having created both views, then
 * call transitionIn to grow the popup out of its bottom center. The nub's fill uses the same value
 * as the bubble background.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MarkerPopupView extends RelativeLayout {

    private TextView title;
    private TextView subtitle;


    public MarkerPopupView(Context context) {
        super(context);


        LinearLayout container = new LinearLayout(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(-13553103);
        // Corner radius and padding go through getDIP so the bubble keeps the same physical size
        // at any screen density.
        shape.setCornerRadius(getDIP(context, 4));
        container.setBackground(shape);
        // The bubble needs a generated id because the nub's BELOW rule refers to it.
        container.setId(generateViewId());
        int padding = getDIP(context, 17);
        container.setPadding(padding, padding, padding, padding);
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );

        addView(container, params);

        Nub nub = new Nub(context);
        LayoutParams nubParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        // BELOW fixes the nub's top edge under the bubble, so the centering rule only places it
        // across the popup's width.
        nubParams.addRule(BELOW, container.getId());
        nubParams.addRule(CENTER_IN_PARENT);
        addView(nub, nubParams);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        container.addView(ll, new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        ));
        // Both text views share a 230dp maximum width, so long text wraps instead of widening the
        // bubble.
        int tvWidth = getDIP(context, 230);
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
        title.setMaxWidth(tvWidth);
        ll.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));


        subtitle = new TextView(context);
        subtitle.setTextColor(-7819318);
        subtitle.setTypeface(Typeface.SANS_SERIF);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        subtitle.setMaxWidth(tvWidth);
        ll.addView(subtitle, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        RelativeLayout rl = new RelativeLayout(context);
        container.addView(rl, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));


    }

    /**
     * Converts dp to pixels using the display density and truncates the result, e.g. 17dp at
     * density 1.5 gives 25.5 and returns 25.
     */
    private static int getDIP(Context context, int dipVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipVal, context.getResources().getDisplayMetrics());
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setSubtitle(CharSequence text) {
        subtitle.setText(text);
    }

    public void transitionIn() {
        // Scales both axes from 0 to 1 around a pivot at half the width and full height, the
        // bottom center where the nub points; the overshoot interpolator with tension 1.2 briefly
        // passes full size before settling.
        ScaleAnimation scaleInAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1);
        scaleInAnimation.setInterpolator(new OvershootInterpolator(1.2f));
        scaleInAnimation.setDuration(250);
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(200);
        // Passing false lets each animation keep its own interpolator, so the fade stays linear
        // and ends at 200 ms while the scale runs 250 ms.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(scaleInAnimation);
        animationSet.addAnimation(fadeInAnimation);
        startAnimation(animationSet);
    }

    static class Nub extends View {
        private Paint paint = new Paint();
        private Path path = new Path();

        public Nub(Context context) {
            super(context);
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(-13553103);
            this.paint.setAntiAlias(true);

            // The path starts at the origin, giving a flat top edge from (0,0) to (20dp,0) and a
            // downward tip at (10dp,15dp), centered in the view.
            path.lineTo(getDIP(context, 20), 0);
            path.lineTo(getDIP(context, 10), getDIP(context, 15));
            path.close();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the measure specs and reports exactly the triangle's bounds, e.g. 40 by 30
            // pixels at density 2.0.
            setMeasuredDimension(getDIP(getContext(), 20), getDIP(getContext(), 15));
        }

        @Override
        public void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
            super.onDraw(canvas);
        }
    }
}
