package com.brabevel;

import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.models.Facility;

/**
 * Implementations resolve a scanned beacon to a location and a facility. DefaultBeaconCodec
 * registers itself as this type's object when it is constructed.
 */
@Singleton
public interface BeaconCodec {
    /**
     * Decode beacon. It may be impossible to resolve beacon information, in which case the result
     * may be null or have {@link BeaconLocation#valid} set to false.
     * @return A instance of {@link BeaconLocation} containing info about the beacon.
     */
    BeaconLocation decode(Beacon beacon);
 
    /**
     * Returns an instance of {@link com.brabevel.core.management.models.Facility} object corresponding to the
     * facility associated to the passed-in Beacon.
     * @param beacon A Beacon object.
     * @return Returns an instance of {@link com.brabevel.core.management.models.Facility} object.
     */
    Facility getFacility(Beacon beacon);
}
