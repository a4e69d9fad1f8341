package com.brabevel.core.locationsharing.interfaces;

import com.brabevel.core.positioning.model.DisplayPeripheral;

import java.util.HashMap;

/**
 * The parameter is a concrete HashMap, so callers must pass that type, not any Map.
 */
public interface OnlineLocationRetrieverListener {

    /**
     * Called when online locations are updated.
     * @param connectedDisplayPeripherals Map of connected display peripherals.
     */
    void onlineLocationUpdated(HashMap<String, DisplayPeripheral> connectedDisplayPeripherals);

}
