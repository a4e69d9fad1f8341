package com.brabevel;

import android.bluetooth.BluetoothDevice;

/**
 * One received advertisement: the sending device, its signal strength and the raw scan record.
 */
public class BeaconSignal {
    public final BluetoothDevice device;
    public final int rssi;
    public final byte[] scanRecord;
    public final long timestamp;

    public BeaconSignal(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timestamp = System.currentTimeMillis();
    }
}
