/*
 * Map modes, each holding the string resource id of its visible name, which
 * getVisibleNameResourceId returns.
 */
package com.brabevel.core.map.model;

import com.brabevel.core.R;

public enum MapMode {
    Free(R.string.map_mode_free),
    Tracking(R.string.map_mode_tracking),
    RotationalTracking(R.string.map_mode_rotational_tracking),
    PathTracking(R.string.map_mode_path_tracking);

    int visibleNameId;

    MapMode(int visibleNameId) {
        this.visibleNameId = visibleNameId;
    }

    /**
     * Returns a resource id, not text; it must be resolved through a Context to show the name.
     */
    public final int getVisibleNameResourceId() {
        return this.visibleNameId;
    }
}
