package com.brabevel;

/**
 * Receives what the Bluetooth scanner finds: iBeacon sightings, beacon silences and other named
 * peripherals.
 */
public interface BeaconListener {
    void onDiscoveredBeacon(Beacon beacon, BeaconSignal signal);

    void onDetectedBeaconSilence();

    void onDiscoveredPeripheral(String deviceName, byte[] data, int rssi);
}
