// Stands in for com.qozix.tileview.detail.DetailLevelManager (TileView library), written from the project's
// callers (BasePointrMapView): holds the unscaled map size, the current scale and viewport, the registered
// detail levels and picks the current one, and tells scale-change listeners when the scale changes.
package com.qozix.tileview.detail;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DetailLevelManager {

    /**
     * Told of every change of the scale.
     */
    public interface ScaleChangeListener {
        void onScaleChanged(float scale);
    }

    /**
     * Told when another detail level becomes the current one (TileView listens).
     */
    public interface DetailLevelChangeListener {
        void onDetailLevelChanged(DetailLevel detailLevel);
    }

    public static final int DEFAULT_TILE_SIZE = 256;

    private final List<DetailLevel> detailLevels = new ArrayList<>();
    private final List<ScaleChangeListener> scaleChangeListeners = new CopyOnWriteArrayList<>();
    private DetailLevelChangeListener detailLevelChangeListener;
    private DetailLevel currentDetailLevel;
    private final Rect viewport = new Rect();
    private float scale = 1;
    private int baseWidth;
    private int baseHeight;

    public void setDetailLevelChangeListener(DetailLevelChangeListener listener) {
        detailLevelChangeListener = listener;
    }

    public void addScaleChangeListener(ScaleChangeListener listener) {
        if (listener != null && !scaleChangeListeners.contains(listener)) {
            scaleChangeListeners.add(listener);
        }
    }

    public void removeScaleChangeListener(ScaleChangeListener listener) {
        scaleChangeListeners.remove(listener);
    }

    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
    }

    public int getBaseWidth() {
        return baseWidth;
    }

    public int getBaseHeight() {
        return baseHeight;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        if (this.scale == scale) {
            return;
        }
        this.scale = scale;
        update();
        for (ScaleChangeListener listener : scaleChangeListeners) {
            listener.onScaleChanged(scale);
        }
    }

    /**
     * The visible part of the map, in pixels of the map at the current scale.
     */
    public Rect getViewport() {
        return viewport;
    }

    public void updateViewport(int left, int top, int right, int bottom) {
        viewport.set(left, top, right, bottom);
    }

    public DetailLevel addDetailLevel(float scale, Object data, int tileWidth, int tileHeight) {
        DetailLevel detailLevel = new DetailLevel(this, scale, data, tileWidth, tileHeight);
        detailLevels.add(detailLevel);
        Collections.sort(detailLevels);
        update();
        return detailLevel;
    }

    public void resetDetailLevels() {
        detailLevels.clear();
        update();
    }

    public DetailLevel getCurrentDetailLevel() {
        return currentDetailLevel;
    }

    /**
     * The level made for the smallest scale that is not below the current one, else the largest.
     */
    private DetailLevel pickDetailLevel() {
        if (detailLevels.isEmpty()) {
            return null;
        }
        for (DetailLevel detailLevel : detailLevels) {
            if (detailLevel.getScale() >= scale) {
                return detailLevel;
            }
        }
        return detailLevels.get(detailLevels.size() - 1);
    }

    private void update() {
        DetailLevel picked = pickDetailLevel();
        if (picked != currentDetailLevel) {
            currentDetailLevel = picked;
            if (detailLevelChangeListener != null && picked != null) {
                detailLevelChangeListener.onDetailLevelChanged(picked);
            }
        }
    }
}
