/*
 * Builds advertisement records with PositioningPluginTest.iBeacon and checks that
 * IBeaconParser.parse reads them into a Beacon, or returns null for records it does not accept.
 */
package com.brabevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.almefen.unionsquare.PositioningPluginTest;

import org.junit.Test;

/** iBeacon advertisements to beacons. */
public class IBeaconParserTest {

    @Test
    public void readsUuidMajorAndMinorOfAnIBeaconRecord() {
        Beacon beacon = IBeaconParser.parse(PositioningPluginTest.iBeacon("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 100, 40000));
        assertEquals("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", beacon.uuid);
        assertEquals(100, beacon.major);
        assertEquals((short) 40000, beacon.minor);
        // Minor 40000 does not fit a signed short: 40000 - 65536 = -25536 is what the identifier
        // carries, and the UUID, upper case in its field, is lower case here.
        assertEquals("m100_m-25536_uuid(f7826da6-4fa2-4e98-8024-bc5b71e0893e)", beacon.identifier);
        assertEquals(Beacon2.buildIdentifier(100, 40000, beacon.uuid), beacon.identifier);
    }

    @Test
    public void otherAdvertisementsAreNoBeacons() {
        byte[] record = PositioningPluginTest.iBeacon("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 1, 2);
        record[5] = 0x4D; // another manufacturer
        assertNull(IBeaconParser.parse(record));
        assertNull(IBeaconParser.parse(new byte[20]));
    }
}
