package com.brabevel.core.map.ui;

import com.brabevel.core.dataaccess.models.poi.ZoomLevel;

/**
 * Something placed on the map at a relative position (0..1), shown between two zoom levels.
 */
public interface MapDrawable {
    float getX();

    float getY();

    ZoomLevel getMinZoomLevel();

    ZoomLevel getMaxZoomLevel();

    boolean isRotatable();

    boolean isInteractive();

    String getIdentifier();
}
