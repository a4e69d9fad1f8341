package com.brabevel.core.locationsharing.interfaces;

import com.brabevel.core.positioning.model.DisplayPeripheral;

public interface OfflineLocationRetrieverListener  {

    /**
     * Called when an offline device is detected.
     * @param peripheral The detected device.
     */
    void offlineDeviceDetected(DisplayPeripheral peripheral);

}
