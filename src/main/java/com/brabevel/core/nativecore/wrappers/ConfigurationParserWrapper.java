/*
 * Builds one CoreConfiguration per facility and stores it under the facility id.
 * parseConfigurationJson empties that map before passing the JSON to the native parser. The static
 * block loads the native library when the class is initialised, so the library is in place before
 * any native method here can run.
 */
package com.brabevel.core.nativecore.wrappers;

import android.util.ArrayMap;

import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.FacilityConfiguration;
import com.brabevel.core.configuration.VenueConfiguration;

import java.util.Map;

public class ConfigurationParserWrapper {

    private Map<Integer, CoreConfiguration> configurationMap = new ArrayMap<>();

    static {
        System.loadLibrary("multiplatform");
    }

    public void populateFacilityConfigurationObject(
            int id,
            String title,
            String customId,
            float lat,
            float lon,
            float alt,
            int floorCount,
            int initialLevel,
            double mapMinLatitude,
            double mapMinLongitude,
            double mapMaxLatitude,
            double mapMaxLongitude,
            double scaleX,
            double scaleY,
            int maxZoom,
            VenueConfiguration venueConfiguration) {


        FacilityConfiguration facilityConfiguration = new FacilityConfiguration(
                id,
                title,
                customId,
                lat,
                lon,
                alt,
                floorCount,
                initialLevel,
                mapMinLatitude,
                mapMinLongitude,
                mapMaxLatitude,
                mapMaxLongitude,
                scaleX,
                scaleY,
                maxZoom
        );

        // Each facility gets its own CoreConfiguration, which wraps the facility settings together
        // with the venue configuration passed in, so several entries may share one
        // VenueConfiguration object.
        CoreConfiguration coreConfiguration = new CoreConfiguration(false);
        coreConfiguration.setFacilityConfiguration(facilityConfiguration);
        coreConfiguration.setVenueConfiguration(venueConfiguration);
        // A repeated facility id replaces the earlier entry rather than being skipped.
        configurationMap.put(id, coreConfiguration);
    }

    public void parseConfigurationJson(String json) {
        if (configurationMap != null) {
            configurationMap.clear();
        }
        parseConfigurationJson0(json);
    }

    /**
     * Returns the live map, so the next parse clears what callers hold.
     */
    public Map<Integer, CoreConfiguration> getConfigurations() {
        return configurationMap;

    }

    private native void parseConfigurationJson0(String json);
}
