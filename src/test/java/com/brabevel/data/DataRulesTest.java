/*
 * Tests the version comparisons of VenueConfiguration2 and the merge of CoreConfiguration objects.
 * Variants are made by editing the sample asset text before parsing it through DataParsersTest's
 * helpers, so local and incoming versions differ in exactly one field. The merge test builds a
 * base from BaseConfiguration.json with defaults filled in, then merges the parsed facility
 * configuration into it.
 */
package com.brabevel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brabevel.VenueConfiguration2;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.management.ConfigurationListener;
import com.brabevel.core.management.VersionListener;
import com.brabevel.core.map.MapUpdateTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** The rules the data runs rest on: version comparison and the merge of configurations. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * Parses the raw form only; on a parse failure this returns null.
     */
    private static VenueConfiguration2 versions(String json) {
        return (VenueConfiguration2) DataParsersTest.parse(VersionListener::parseVersion, json).data;
    }

    @Test
    public void onlyAHigherIncomingVersionCountsAsNewer() throws Exception {
        String asset = DataParsersTest.asset("1/VenueDataVersions.json");
        VenueConfiguration2 local = versions(asset);
        // The replace only matches this exact spacing; if the asset is formatted differently
        // nothing changes and the newer-POI assertion fails.
        VenueConfiguration2 newerPoi = versions(asset.replace("\"poiVersion\": 1", "\"poiVersion\": 2"));
        // Group 1 keeps the text up to the version number, and "$12" is read as group 1 followed
        // by a literal 2, since the pattern has only one group. The result raises only the First
        // Floor level's version from 1 to 2.
        VenueConfiguration2 newerLevel1 = versions(asset.replaceFirst(
                "(\"title\": \"First Floor\",\\s*\"version\": )1", "$12"));

        assertFalse(local.hasNewerPoi(versions(asset)));
        assertTrue(local.hasNewerPoi(newerPoi));
        // Newer is one-directional: the higher version is not newer than the lower one.
        assertFalse(newerPoi.hasNewerPoi(local));
        // the POI version lands in the POI slot, not in the graph's or the configuration's
        assertFalse(local.hasNewerGraph(newerPoi));
        assertFalse(local.hasNewerConfiguration(newerPoi));
        // a facility the local versions don't know is always newer
        assertTrue(new VenueConfiguration2(1).hasNewerWall(local));

        // Only the changed level, level 1, gets tasks: one for the raster map and one for the
        // tiled map.
        List<MapUpdateTask> tasks = local.createMapUpdateTasks(newerLevel1);
        assertEquals(2, tasks.size());
        for (MapUpdateTask task : tasks) {
            assertEquals(1, task.getLevel());
        }
        assertEquals(DataType.RasterMap, tasks.get(0).getType());
        assertEquals(DataType.TiledMap, tasks.get(1).getType());
        // Identical versions produce no tasks.
        assertTrue(local.createMapUpdateTasks(versions(asset)).isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aFacilityConfigurationMergesIntoTheBaseOne() throws Exception {
        CoreConfiguration base = new CoreConfiguration.Builder().shouldFillDefaults(true)
                .jsonObject(DataParsersTest.asset("BaseConfiguration.json")).build();
        Map<Integer, CoreConfiguration> parsed = (Map<Integer, CoreConfiguration>) DataParsersTest.parse(
                ConfigurationListener::parseConfigurations, DataParsersTest.asset("1/VenueConfiguration.json")).data;

        // merge changes base in place; the assertions below read base, not the parsed
        // configuration.
        base.merge(parsed.get(1));

        // the facility's values win, what it doesn't carry stays from the base
        assertEquals(50.0f, base.getFacilityConfiguration().getMapWidthMeters(), 0.001f);
        assertEquals("sample-facility", base.getFacilityConfiguration().getExternalIdentifier());
        assertEquals("sample-venue", base.getVenueConfiguration().getExternalIdentifier());
        // The facility configuration carries no baseUrl or data URLs, so these come from the base.
        assertEquals("http://127.0.0.1:8765", base.getSdkConfiguration().getBaseUrl());
        assertEquals("/exportdata/RetrieveExportData?data=poi",
                base.getDataManagerConfiguration().getUrlString(DataType.VenuePoi));

        // a venue section without an identifier keeps the base's
        Map<Integer, CoreConfiguration> withoutId = (Map<Integer, CoreConfiguration>) DataParsersTest.parse(
                ConfigurationListener::parseConfigurations, DataParsersTest.asset("1/VenueConfiguration.json")
                        .replace("\"venueConfiguration\": {\n      \"internalIdentifier\": 1,", "\"venueConfiguration\": {")).data;
        // The base already holds identifier 1 from the first merge; this checks that an incoming
        // section without one does not replace it with null.
        base.merge(withoutId.get(1));
        assertEquals(Integer.valueOf(1), base.getVenueConfiguration().getInternalIdentifier());
    }
}
