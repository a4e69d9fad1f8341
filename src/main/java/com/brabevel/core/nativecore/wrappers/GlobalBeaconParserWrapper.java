/*
 * Gathers beacons from several venues into one global map. Beacons for the current venue go to an
 * inner BeaconParserWrapper, which drops duplicates within that venue. finishCurrentVenue then
 * merges them into the global map, keeping the earlier venue's beacon when a key clashes, and
 * empties the inner map. Beacons not followed by a finishCurrentVenue call never reach the global
 * map.
 */
package com.brabevel.core.nativecore.wrappers;

import com.brabevel.Beacon2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GlobalBeaconParserWrapper {

    private Map<String, Beacon2> globalBeaconMap = new HashMap<>();
    private BeaconParserWrapper beaconParserWrapper = new BeaconParserWrapper();

    static {
        System.loadLibrary("multiplatform");
    }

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
        beaconParserWrapper.populateBeaconObject(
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
    }

    public void finishCurrentVenue(){
        Map<String, Beacon2> beaconMap = beaconParserWrapper.getBeaconMap();
        Iterator<String> itr = beaconMap.keySet().iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            // A key already taken by an earlier venue is only logged, and this venue's beacon is
            // skipped.
            if (globalBeaconMap.keySet().contains(key)) {
                Plog.w("Beacon with same key (" + key + ") exists in another venue - will ignore this beacon");
            } else {
                Beacon2 beacon = beaconMap.get(key);
                globalBeaconMap.put(key, beacon);
            }
        }
        // Clearing the inner map lets the next venue reuse the same keys without their being
        // flagged as duplicates within a venue.
        beaconParserWrapper.reset();
    }


    public void parseGlobalBeaconJson(String json) {
        // Empties the global map and replaces the inner wrapper before native parsing starts,
        // which drops any venue left unfinished.
        reset();
        parseGlobalBeaconJson0(json);
    }

    public Map<String, Beacon2> getGlobalBeaconMap() {
        return globalBeaconMap;
    }

    private void reset() {
        if (globalBeaconMap != null) {
            globalBeaconMap.clear();
        } else {
            globalBeaconMap = new HashMap<>();
        }
        beaconParserWrapper = new BeaconParserWrapper();
    }

    private native void parseGlobalBeaconJson0(String json);

}
