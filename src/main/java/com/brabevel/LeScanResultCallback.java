package com.brabevel;

import android.bluetooth.BluetoothDevice;

/**
 * Receives every advertisement the LE scanner hears.
 */
public interface LeScanResultCallback {
    void onLeScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);
}
