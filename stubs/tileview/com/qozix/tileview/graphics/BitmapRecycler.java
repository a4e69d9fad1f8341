// Stands in for the bitmap-recycler callback of TileView (TileView library), written from the project's caller
// (BasePointrMapView passes a lambda to setBitmapRecycler): receives each tile bitmap TileView no longer uses.
package com.qozix.tileview.graphics;

import android.graphics.Bitmap;

public interface BitmapRecycler {
    void recycleBitmap(Bitmap bitmap);
}
