package com.brabevel.core.bluetooth.interfaces;

import com.brabevel.BeaconListener;

import java.util.Set;

/**
 * Interface for Bluetooth Advertisement provider
 */

public interface BluetoothDataProvider {
    /**
     * Start to scan Bluetooth Advertisement or connect to the Peripheral
     */
    void start();

    /**
     * Stop to scan Bluetooth Advertisement or disconnect from the Peripheral
     */
    void stop();

    /**
     * Listeners are held in a Set, so adding an equal provider twice keeps only one entry.
     */
    void addListener(BeaconListener bluetoothListener);

    void removeListener(BeaconListener bluetoothListener);

    Set<BeaconListener> getListeners();
}
