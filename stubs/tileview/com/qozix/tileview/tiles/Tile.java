// Stands in for com.qozix.tileview.tiles.Tile (TileView library), written from the project's callers
// (MapManagerImpl.getBitmap reads getData/getRow/getColumn): one tile of a detail level.
package com.qozix.tileview.tiles;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.qozix.tileview.detail.DetailLevel;

public class Tile {

    private final DetailLevel detailLevel;
    private final int row;
    private final int column;
    volatile Bitmap bitmap;

    public Tile(DetailLevel detailLevel, int row, int column) {
        this.detailLevel = detailLevel;
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    /**
     * The data object given with the tile's detail level.
     */
    public Object getData() {
        return detailLevel.getData();
    }

    public DetailLevel getDetailLevel() {
        return detailLevel;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Where the tile lies in pixels of the map at {@code scale}: its detail level's image pixels are
     * divided by that level's scale and multiplied by the current one.
     */
    public Rect getScaledRect(float scale) {
        float factor = scale / detailLevel.getScale();
        int width = bitmap != null ? bitmap.getWidth() : detailLevel.getTileWidth();
        int height = bitmap != null ? bitmap.getHeight() : detailLevel.getTileHeight();
        float left = column * detailLevel.getTileWidth() * factor;
        float top = row * detailLevel.getTileHeight() * factor;
        return new Rect(Math.round(left), Math.round(top),
                Math.round(left + width * factor), Math.round(top + height * factor));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tile)) {
            return false;
        }
        Tile other = (Tile) o;
        return other.detailLevel == detailLevel && other.row == row && other.column == column;
    }

    @Override
    public int hashCode() {
        return (System.identityHashCode(detailLevel) * 31 + row) * 31 + column;
    }
}
