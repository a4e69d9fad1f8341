/*
 * Animates a view's layout height. expand grows it from 1 px to its measured content height, and
 * collapse shrinks it from the current measured height to zero and then sets it GONE. Both take
 * one millisecond per dp of height, and both end with the height set to WRAP_CONTENT.
 */
package com.brabevel.core.map.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Height animations that open a view (ending VISIBLE) or close it (ending GONE).
 */
public class AnimationUtil {

    private static final float DP_PER_MS = 1f;

    public static void expand(final View view) {
        // Measures at the parent's width (0 if the parent is not a View) with unbounded height, so
        // targetHeight is the wrapped content height.
        view.measure(View.MeasureSpec.makeMeasureSpec(
                view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0,
                View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame, WRAP_CONTENT lets the view follow later content changes.
                // Before that, 200 px at 0.25 gives 50 px, never below 1.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : Math.max(1, (int) (targetHeight * interpolatedTime));
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(duration(view, targetHeight));
        view.startAnimation(animation);
    }

    public static void collapse(final View view) {
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    // For example, 200 px at 0.25 gives 150 px.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                }
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(duration(view, initialHeight));
        view.startAnimation(animation);
    }

    private static long duration(View view, int heightPx) {
        float density = view.getContext().getResources().getDisplayMetrics().density;
        // Converts pixels to dp and divides by DP_PER_MS: 300 px at density 2 gives 150 dp, so 150
        // ms.
        return (long) (heightPx / density / DP_PER_MS);
    }
}
