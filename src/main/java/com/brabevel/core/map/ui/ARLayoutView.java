/*
 * A frame layout holding one ARArrowView that fills it. As a DisplayMatrixListener, it passes each
 * display matrix it receives on to that arrow view, which then rotates its drawing about its
 * bottom centre.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.brabevel.core.map.util.DisplayMatrixListener;

public class ARLayoutView extends FrameLayout implements DisplayMatrixListener {

    public static final String TAG = ARLayoutView.class.getSimpleName();

    private final ARArrowView arrowView;

    public ARLayoutView(Context context) {
        this(context, null);
    }

    public ARLayoutView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ARLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Created in code by every constructor, so the arrow is present whether this layout is
        // built in code or inflated.
        arrowView = new ARArrowView(context);
        // MATCH_PARENT in both directions makes the arrow view measure to this layout's size,
        // which sets the arrow size and count.
        arrowView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(arrowView);
    }

    @Override
    public void onMatrixChange(Matrix matrix) {
        arrowView.updateRotationMatrix(matrix);
    }
}
