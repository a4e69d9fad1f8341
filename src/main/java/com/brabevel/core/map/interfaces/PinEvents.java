/*
 * Commands for a map pin: fade to a value, leave the view, rotate by an angle, attach to a map.
 */
package com.brabevel.core.map.interfaces;

import com.brabevel.core.map.ui.BasePointrMapView;

public interface PinEvents {
    void fadeTo(float fadeValue);

    void disappearFromView();

    void rotate(int angle);

    void setMap(BasePointrMapView basePointrMapView);
}
