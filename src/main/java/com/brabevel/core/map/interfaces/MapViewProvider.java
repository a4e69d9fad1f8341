/*
 * Supplies, for a map drawable, the view that shows it and the path object used when it is drawn
 * as a line.
 */
package com.brabevel.core.map.interfaces;

import android.view.View;

import com.brabevel.core.map.ui.MapDrawable;
import com.qozix.tileview.paths.BasicPathView;

public interface MapViewProvider {
    View viewForDrawable(MapDrawable mapDrawable);
    BasicPathView.CustomDrawablePath lineViewForDrawable(MapDrawable mapDrawable);
}
