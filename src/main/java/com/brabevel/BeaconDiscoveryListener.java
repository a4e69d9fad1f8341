package com.brabevel;

/**
 * The beacon-listener contract under the name GeofenceManagerImpl implements.
 */
public interface BeaconDiscoveryListener extends BeaconListener {
}
