/*
 * A map drawable that also provides a list of locations as its points.
 */
package com.brabevel.core.map.ui;

import com.brabevel.core.positioning.model.Location;

import java.util.List;

public interface LineDrawable extends MapDrawable {
    List<Location> getPointsArray();
}
