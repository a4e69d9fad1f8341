/*
 * Declares a map view that advertises events to registered Listener objects: map level and mode
 * changes, single and double finger taps, and touches on drawable point views. Each callback also
 * receives the map that raised it.
 */
package com.brabevel.core.map.interfaces;

import android.view.MotionEvent;

import com.brabevel.core.management.interfaces.Advertiser;
import com.brabevel.core.map.model.MapMode;
import com.brabevel.core.map.ui.BasePointrMapView;
import com.brabevel.core.map.ui.DrawablePointView;

public interface MapView extends Advertiser<MapView.Listener> {

    /**
     * Interface fields are implicitly public, static and final, so this is one shared constant
     * key.
     */
    String userPinDrawableKey = "userPinDrawableKey";

    interface Listener {
        void onMapLevelChangedTo(BasePointrMapView map, int mapLevel);

        void onMapModeChangedTo(BasePointrMapView map, MapMode mapMode);

        void didReceiveDoubleFingerTap(BasePointrMapView map, MotionEvent e);

        void didReceiveSingleFingerTap(BasePointrMapView map, MotionEvent e);

        void onDrawablePointViewTouched(BasePointrMapView map, DrawablePointView drawablePointView);
    }
}
