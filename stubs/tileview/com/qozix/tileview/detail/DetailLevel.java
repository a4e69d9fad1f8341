// Stands in for com.qozix.tileview.detail.DetailLevel (TileView library), written from the project's callers
// (BasePointrMapView.addDetailLevel/onDetailLevelChanged, MapManagerImpl via Tile.getData): one tile set of the
// map, made for one scale, with the caller's data object handed to every tile.
package com.qozix.tileview.detail;

import android.graphics.Rect;

import com.qozix.tileview.tiles.Tile;

import java.util.ArrayList;
import java.util.List;

public class DetailLevel implements Comparable<DetailLevel> {

    private final DetailLevelManager detailLevelManager;
    private final float scale;
    private final Object data;
    private final int tileWidth;
    private final int tileHeight;

    public DetailLevel(DetailLevelManager detailLevelManager, float scale, Object data, int tileWidth, int tileHeight) {
        this.detailLevelManager = detailLevelManager;
        this.scale = scale;
        this.data = data;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    public float getScale() {
        return scale;
    }

    public Object getData() {
        return data;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }

    /**
     * Columns of tiles at this level: the unscaled map width times this level's scale, in tiles.
     */
    public int getColumnCount() {
        return (int) Math.ceil(detailLevelManager.getBaseWidth() * scale / tileWidth);
    }

    /**
     * Rows of tiles at this level: the unscaled map height times this level's scale, in tiles.
     */
    public int getRowCount() {
        return (int) Math.ceil(detailLevelManager.getBaseHeight() * scale / tileHeight);
    }

    /**
     * The tiles of this level that overlap the given rect of the map scaled by {@code currentScale}.
     */
    public List<Tile> getTilesIn(Rect viewport, float currentScale) {
        List<Tile> tiles = new ArrayList<>();
        int columns = getColumnCount();
        int rows = getRowCount();
        if (viewport == null || columns <= 0 || rows <= 0 || currentScale <= 0) {
            return tiles;
        }
        // scaled map pixels -> pixels of this level's image
        float factor = scale / currentScale;
        int firstColumn = Math.max(0, (int) Math.floor(viewport.left * factor / tileWidth));
        int lastColumn = Math.min(columns - 1, (int) Math.floor((viewport.right - 1) * factor / tileWidth));
        int firstRow = Math.max(0, (int) Math.floor(viewport.top * factor / tileHeight));
        int lastRow = Math.min(rows - 1, (int) Math.floor((viewport.bottom - 1) * factor / tileHeight));
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                tiles.add(new Tile(this, row, column));
            }
        }
        return tiles;
    }

    @Override
    public int compareTo(DetailLevel other) {
        return Float.compare(scale, other.scale);
    }
}
