/*
 * Concrete map view that adds nothing to BasePointrMapView: its three constructors chain down to
 * the base three-argument constructor, and destroy simply delegates to the base cleanup.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.util.AttributeSet;

public class PointrMapView extends BasePointrMapView {

    private final static String TAG = BasePointrMapView.class.getSimpleName();

    public PointrMapView(Context context) {
        this(context, null);
    }

    public PointrMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PointrMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
