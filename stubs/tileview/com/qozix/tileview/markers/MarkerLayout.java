// Stands in for com.qozix.tileview.markers.MarkerLayout (TileView library), written from the project's callers
// (BasePointrMapView, DebugTools, POIViewFilter, POIView, BeaconView, DestinationMarkerView,
// HammersonDestinationMarkerView): a layer that places each child at a point of the map times the scale,
// shifted by its anchor fractions of its own size (anchor -0.5, -1 puts the point at the bottom centre).
package com.qozix.tileview.markers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class MarkerLayout extends ViewGroup {

    public static final float DEFAULT_ANCHOR_X = -0.5f;
    public static final float DEFAULT_ANCHOR_Y = -1.0f;

    private float scale = 1;

    public MarkerLayout(Context context) {
        super(context);
        setClipChildren(false);
    }

    public void setScale(float scale) {
        if (this.scale != scale) {
            this.scale = scale;
            requestLayout();
        }
    }

    /**
     * Adds (or re-places) a marker at (x, y) pixels of the unscaled map. Null anchors keep the ones
     * already in the view's MarkerLayout params, else the defaults.
     */
    public View addMarker(View view, int x, int y, Float anchorX, Float anchorY) {
        ViewGroup.LayoutParams current = view.getLayoutParams();
        LayoutParams params;
        if (current instanceof LayoutParams) {
            params = (LayoutParams) current;
        } else if (current != null) {
            params = new LayoutParams(current.width, current.height);
        } else {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        params.x = x;
        params.y = y;
        if (anchorX != null) {
            params.anchorX = anchorX;
        }
        if (anchorY != null) {
            params.anchorY = anchorY;
        }
        if (view.getParent() == this) {
            view.setLayoutParams(params);
        } else {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view, params);
        }
        return view;
    }

    public void moveMarker(View view, int x, int y) {
        ViewGroup.LayoutParams current = view.getLayoutParams();
        if (current instanceof LayoutParams) {
            LayoutParams params = (LayoutParams) current;
            params.x = x;
            params.y = y;
            view.setLayoutParams(params);
        }
    }

    public void removeMarker(View view) {
        removeView(view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChild(child, unspecified, unspecified);
            }
        }
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE || !(child.getLayoutParams() instanceof LayoutParams)) {
                continue;
            }
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            float anchorX = params.anchorX != null ? params.anchorX : DEFAULT_ANCHOR_X;
            float anchorY = params.anchorY != null ? params.anchorY : DEFAULT_ANCHOR_Y;
            int left = Math.round(params.x * scale + width * anchorX);
            int top = Math.round(params.y * scale + height * anchorY);
            child.layout(left, top, left + width, top + height);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {

        /**
         * Fractions of the marker's width and height by which it is shifted from its point.
         */
        public Float anchorX;
        public Float anchorY;
        /**
         * The marker's point, in pixels of the unscaled map.
         */
        public int x;
        public int y;
        public boolean rotatable;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
