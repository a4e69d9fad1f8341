// Stands in for com.qozix.tileview.graphics.BitmapProvider (TileView library), written from the project's
// callers (MapManager extends it, MapManagerImpl implements getBitmap): supplies the bitmap of one tile.
package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.qozix.tileview.tiles.Tile;

public interface BitmapProvider {
    Bitmap getBitmap(Tile tile, Context context);
}
