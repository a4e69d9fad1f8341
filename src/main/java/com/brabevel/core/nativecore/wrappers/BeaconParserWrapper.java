/*
 * Collects beacons into a map keyed by an identifier built from major, minor and UUID, keeping the
 * first beacon seen for each key. parseBeaconJson empties the map and then passes the JSON to the
 * native parser. populateBeaconObject builds and stores one beacon per call.
 */
package com.brabevel.core.nativecore.wrappers;

import android.util.ArrayMap;

import com.brabevel.Beacon2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BeaconParserWrapper {

    private Map<String, Beacon2> beaconMap = new ArrayMap<>();
    private final String TAG = BeaconParserWrapper.class.getSimpleName();

    public void populateBeaconObject(
            String uuid,
            int id,
            int major,
            int minor,
            String title,
            String description,
            float lat,
            float lon,
            int floorLevel,
            int txPower,
            int broadcastInterval,
            String broadcastingScheme,
            boolean active) {
        Beacon2 beacon = new Beacon2(
                uuid,
                id,
                major,
                minor,
                title,
                description,
                lat,
                lon,
                floorLevel,
                txPower,
                broadcastInterval,
                broadcastingScheme,
                active
        );

        // major and minor are cast to short before the key is built, so values above 32767 wrap
        // negative; for example, 40000 becomes -25536.
        String key = Beacon2.buildIdentifier((short) beacon.major, (short) beacon.minor, beacon.uuid);
        // A duplicate key is logged and dropped, so the earlier beacon stays in the map.
        if (beaconMap.keySet().contains(key)) {
            Plog.e("Beacon with same key (" + key + ") found - will ignore this beacon");
            return;
        }
        beaconMap.put(key, beacon);
    }

    public void parseBeaconJson(String json) {
        if (beaconMap != null) {
            beaconMap.clear();
        }
        parseBeaconJson0(json);
    }

    /**
     * Returns the live map, not a copy, and a later parse or reset empties it in place.
     */
    public Map<String, Beacon2> getBeaconMap() {
        return beaconMap;
    }

    /**
     * Deprecated - logs a warning when used; use getBeacons instead.
     */
    public List<Beacon2> getBeaconArray() {
        Plog.w("Using deprecated method - use getBeacons instead");
        return new ArrayList<>(beaconMap.values());
    }

    public void reset() {
        if (beaconMap != null) {
            beaconMap.clear();
        } else {
            beaconMap = new ArrayMap<>();
        }
    }

    private native void parseBeaconJson0(String json);

}
