package com.brabevel;

/**
 * The beacon-listener contract under the name BluetoothDataProvider's users implement.
 */
public interface BeaconCodecProvider extends BeaconListener {
}
