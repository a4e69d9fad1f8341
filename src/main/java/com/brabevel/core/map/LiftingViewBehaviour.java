/*
 * Coordinator layout behaviour that keeps its view above a snackbar. It declares a dependency on
 * snackbar layouts, and whenever one moves it lifts the view by the part of the snackbar that is
 * showing.
 */
package com.brabevel.core.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public class LiftingViewBehaviour extends CoordinatorLayout.Behavior<View> {

    public LiftingViewBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof Snackbar.SnackbarLayout) {
            // Snackbar offset minus its height, capped at 0 so the view only moves up; e.g. a
            // 100px snackbar fully shown (offset 0) gives -100, one slid down 100 gives 0.
            float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
            child.setTranslationY(translationY);
            return true;
        } else {
            return false;
        }
    }
}
