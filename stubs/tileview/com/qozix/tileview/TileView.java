// Stands in for com.qozix.tileview.TileView of the TileView version the project was written against, written from
// the project's callers (BasePointrMapView extends it; MapModeCoordinator, BaseContainerFragment, DebugTools,
// POIViewFilter, PinView call it): a ZoomPanLayout whose layers are the tiles of the current detail level, the
// composite and basic path views, added scaling view groups and the marker layout, all placed by coordinates
// relative to the bounds given to defineBounds. Rotation keeps only the angle (the app never rotates the map).
package com.qozix.tileview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.qozix.tileview.detail.DetailLevel;
import com.qozix.tileview.detail.DetailLevelManager;
import com.qozix.tileview.geom.CoordinateTranslater;
import com.qozix.tileview.graphics.BitmapRecycler;
import com.qozix.tileview.markers.MarkerLayout;
import com.qozix.tileview.paths.BasicPathView;
import com.qozix.tileview.paths.CompositePathView;
import com.qozix.tileview.tiles.TileCanvasViewGroup;
import com.qozix.tileview.widgets.ZoomPanLayout;

import java.util.ArrayList;
import java.util.List;

public class TileView extends ZoomPanLayout implements DetailLevelManager.DetailLevelChangeListener {

    private final DetailLevelManager detailLevelManager = new DetailLevelManager();
    private final CoordinateTranslater coordinateTranslater = new CoordinateTranslater();
    private final TileCanvasViewGroup tileCanvasViewGroup;
    private final CompositePathView compositePathView;
    private final BasicPathView basicPathView;
    private final MarkerLayout markerLayout;
    private final List<ViewGroup> scalingViewGroups = new ArrayList<>();
    private boolean transitionsEnabled = true;
    private boolean rotational = false;
    private float rotationDegrees = 0;

    public TileView(Context context) {
        this(context, null);
    }

    public TileView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        detailLevelManager.setDetailLevelChangeListener(this);
        tileCanvasViewGroup = new TileCanvasViewGroup(context, detailLevelManager);
        addView(tileCanvasViewGroup);
        compositePathView = new CompositePathView(context);
        addView(compositePathView);
        basicPathView = new BasicPathView(context);
        addView(basicPathView);
        markerLayout = new MarkerLayout(context);
        addView(markerLayout);
        applyScaleToLayers(getScale());
    }

    //region parts

    public DetailLevelManager getDetailLevelManager() {
        return detailLevelManager;
    }

    public CoordinateTranslater getCoordinateTranslater() {
        return coordinateTranslater;
    }

    public TileCanvasViewGroup getTileCanvasViewGroup() {
        return tileCanvasViewGroup;
    }

    public MarkerLayout getMarkerLayout() {
        return markerLayout;
    }

    public CompositePathView getCompositePathView() {
        return compositePathView;
    }

    public BasicPathView getBasicPathView() {
        return basicPathView;
    }

    public void setBitmapRecycler(BitmapRecycler bitmapRecycler) {
        tileCanvasViewGroup.setBitmapRecycler(bitmapRecycler);
    }

    /**
     * Adds a view group laid out at the unscaled map size and drawn scaled, below the marker layout.
     */
    public void addScalingViewGroup(ViewGroup viewGroup) {
        scalingViewGroups.add(viewGroup);
        addView(viewGroup, indexOfChild(markerLayout));
        viewGroup.setPivotX(0);
        viewGroup.setPivotY(0);
        viewGroup.setScaleX(getScale());
        viewGroup.setScaleY(getScale());
    }

    //endregion

    //region configuration

    /**
     * Kept only: tiles appear without a fade either way.
     */
    public void setTransitionsEnabled(boolean enabled) {
        transitionsEnabled = enabled;
    }

    public void setShouldRenderWhilePanning(boolean shouldRender) {
        tileCanvasViewGroup.setRenderWhilePanning(shouldRender);
    }

    /**
     * Tiles this many pixels outside the view are fetched too.
     */
    public void setViewportPadding(int padding) {
        tileCanvasViewGroup.setViewportPadding(padding);
    }

    /**
     * Relative coordinates of the map's left, top, right and bottom edges.
     */
    public void defineBounds(double left, double top, double right, double bottom) {
        coordinateTranslater.setBounds(left, top, right, bottom);
    }

    @Override
    public void setSize(int width, int height) {
        detailLevelManager.setSize(width, height);
        coordinateTranslater.setSize(width, height);
        super.setSize(width, height);
        updateViewport();
    }

    public DetailLevel addDetailLevel(float detailScale, Object data) {
        return addDetailLevel(detailScale, data, DetailLevelManager.DEFAULT_TILE_SIZE, DetailLevelManager.DEFAULT_TILE_SIZE);
    }

    public DetailLevel addDetailLevel(float detailScale, Object data, int tileWidth, int tileHeight) {
        return detailLevelManager.addDetailLevel(detailScale, data, tileWidth, tileHeight);
    }

    /**
     * Limits panning to the region between the given relative coordinates.
     */
    public void setConstraintSize(double minX, double maxX, double minY, double maxY) {
        setScrollConstraint(coordinateTranslater.translateX(minX), coordinateTranslater.translateY(minY),
                coordinateTranslater.translateX(maxX), coordinateTranslater.translateY(maxY));
    }

    public void unsetConstraintSize() {
        clearScrollConstraint();
    }

    //endregion

    //region lifecycle

    public void pause() {
        tileCanvasViewGroup.pause();
    }

    public void resume() {
        tileCanvasViewGroup.resume();
    }

    public void destroy() {
        tileCanvasViewGroup.destroy();
        markerLayout.removeAllViews();
        compositePathView.clear();
        basicPathView.clear();
    }

    //endregion

    //region scale, viewport and detail levels

    @Override
    protected void onScaleChanged(float currentScale, float previousScale) {
        super.onScaleChanged(currentScale, previousScale);
        applyScaleToLayers(currentScale);
        updateViewport();
        detailLevelManager.setScale(currentScale);
        tileCanvasViewGroup.requestRender();
    }

    private void applyScaleToLayers(float scale) {
        markerLayout.setScale(scale);
        compositePathView.setScale(scale);
        basicPathView.setScale(scale);
        for (ViewGroup viewGroup : scalingViewGroups) {
            viewGroup.setScaleX(scale);
            viewGroup.setScaleY(scale);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateViewport();
        tileCanvasViewGroup.requestRender();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateViewport();
        tileCanvasViewGroup.requestRender();
    }

    private void updateViewport() {
        int left = getScrollX() - getOffsetX();
        int top = getScrollY() - getOffsetY();
        detailLevelManager.updateViewport(left, top, left + getWidth(), top + getHeight());
    }

    /**
     * Called when another detail level becomes current; draws its tiles.
     */
    @Override
    public void onDetailLevelChanged(DetailLevel detailLevel) {
        tileCanvasViewGroup.updateTileSet(detailLevel);
    }

    //endregion

    //region layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getBaseWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getBaseHeight(), MeasureSpec.EXACTLY);
        for (ViewGroup viewGroup : scalingViewGroups) {
            viewGroup.measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int left = getOffsetX();
        int top = getOffsetY();
        for (ViewGroup viewGroup : scalingViewGroups) {
            viewGroup.layout(left, top, left + getBaseWidth(), top + getBaseHeight());
        }
    }

    //endregion

    //region scrolling by relative coordinates

    public void scrollToAndCenter(double x, double y) {
        scrollToAndCenter(coordinateTranslater.translateAndScaleX(x, getScale()), coordinateTranslater.translateAndScaleY(y, getScale()));
    }

    public void scrollToAndNearCenter(double x, double y) {
        scrollToAndNearCenter(coordinateTranslater.translateAndScaleX(x, getScale()), coordinateTranslater.translateAndScaleY(y, getScale()));
    }

    public void slideToAndCenter(double x, double y) {
        // Jumps at once, unlike TileView, where slideToAndCenter animates the scroll.
        scrollToAndCenter(x, y);
    }

    public void slideToAndCenterWithScale(double x, double y, float scale) {
        // The scale is set and the scroll made at once, where TileView animates both together.
        setScale(scale);
        scrollToAndCenter(x, y);
    }

    //endregion

    //region markers

    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        return markerLayout.addMarker(view, coordinateTranslater.translateX(x), coordinateTranslater.translateY(y), anchorX, anchorY);
    }

    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY, boolean rotatable) {
        View marker = addMarker(view, x, y, anchorX, anchorY);
        ((MarkerLayout.LayoutParams) marker.getLayoutParams()).rotatable = rotatable;
        return marker;
    }

    public void moveMarker(View view, double x, double y) {
        markerLayout.moveMarker(view, coordinateTranslater.translateX(x), coordinateTranslater.translateY(y));
    }

    public void removeMarker(View view) {
        markerLayout.removeMarker(view);
    }

    /**
     * Centres the view on the marker's point.
     */
    public void moveToMarker(View view, boolean animate) {
        if (view.getParent() != markerLayout || !(view.getLayoutParams() instanceof MarkerLayout.LayoutParams)) {
            return;
        }
        MarkerLayout.LayoutParams params = (MarkerLayout.LayoutParams) view.getLayoutParams();
        // The animate flag is ignored: this stub always jumps, where TileView slides when the flag
        // is true.
        scrollToAndCenter(Math.round(params.x * getScale()), Math.round(params.y * getScale()));
    }

    //endregion

    //region paths

    public CompositePathView.DrawablePath drawPath(CompositePathView.DrawablePath drawablePath) {
        return compositePathView.addPath(drawablePath);
    }

    //endregion

    //region rotation (the angle is kept; the map is not drawn rotated)

    public void setRotational(boolean rotational) {
        this.rotational = rotational;
    }

    public boolean isRotational() {
        return rotational;
    }

    public void rotate(int degrees) {
        rotationDegrees = degrees;
    }

    public float getRotationDegrees() {
        return rotationDegrees;
    }

    //endregion
}
