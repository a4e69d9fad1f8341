/*
 * Tests that the version, configuration, POI, graph, wall, beacon and geofence parse methods build
 * the expected models from sample venue data. Most inputs are checked in two forms: the raw asset
 * text, and the same text wrapped in a status/body reply that Gson reads and writes back. asset,
 * read and file supply the text, and enveloped builds the wrapped form. parse hands a string to a
 * parser method reference and returns a Result holding whatever the listener callback delivered.
 * The assertions then check fields of the captured data, or the error text when parsing fails.
 */
package com.brabevel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.brabevel.Beacon2;
import com.brabevel.FacilityRecord;
import com.brabevel.MapRegion;
import com.brabevel.VenueConfiguration2;
import com.brabevel.core.api.APIResponse;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.dataaccess.models.geofence.PointrGeofence;
import com.brabevel.core.dataaccess.models.graph.NodeInterface;
import com.brabevel.core.dataaccess.models.graph.PortalNode;
import com.brabevel.core.dataaccess.models.graph.VenueGraph;
import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.dataaccess.models.wall.Wall;
import com.brabevel.core.management.ConfigurationListener;
import com.brabevel.core.management.DataRetriever;
import com.brabevel.core.management.GeofenceListener;
import com.brabevel.core.management.GlobalBeaconListener;
import com.brabevel.core.management.GraphListener;
import com.brabevel.core.management.PoiListener;
import com.brabevel.core.management.VersionListener;
import com.brabevel.core.management.WallListener;
import com.brabevel.core.nativecore.wrappers.BeaconParserWrapper;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BiConsumer;

/**
 * The native parsers (stubs/multiplatform/parsers.cpp) on the sample venue, as the app reads it
 * offline (raw asset) and online (the reply envelope re-serialised by Gson, numbers as doubles).
 */
@RunWith(RobolectricTestRunner.class)
public class DataParsersTest {

    /** Captures what a DataRetriever.Listener receives. */
    static final class Result implements DataRetriever.Listener {
        /**
         * Stays null unless onDataRetrieved is called, so after a failed parse it is still null,
         * which the malformed-input test checks.
         */
        Object data;
        /**
         * Likewise null until onError is called.
         */
        String error;

        @Override
        public void onDataRetrieved(Object data) {
            this.data = data;
        }

        @Override
        public void onError(String errorMessage) {
            this.error = errorMessage;
        }
    }

    /**
     * Reads a whole asset into one string: the "\\A" delimiter matches only at the start of the
     * input, so Scanner.next returns all of the text as a single token.
     */
    static String asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name);
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return scanner.next();
        }
    }

    /** What DataRetriever.handleDataResponse hands on for an online reply carrying json as body. */
    static String enveloped(String json) {
        // json is pasted in as it is, so it must already be a valid JSON value; the status is 200
        // with a null errorMessage.
        String reply = "{\"status\":{\"code\":200,\"errorMessage\":null},\"body\":" + json + "}";
        // Reading the reply into APIResponse and writing it back is what turns integer literals
        // into doubles, so 1 comes out as 1.0, as the versions test asserts.
        return new Gson().toJson(new Gson().fromJson(reply, APIResponse.class), APIResponse.class);
    }

    /**
     * Callers read the Result as soon as accept returns, so these tests rely on the parser calling
     * the listener before it returns.
     */
    static Result parse(BiConsumer<Object, DataRetriever.Listener> parser, String json) {
        Result result = new Result();
        parser.accept(json, result);
        return result;
    }

    @Test
    public void versionsReadTheSameOfflineAndOnline() throws Exception {
        String raw = asset("1/VenueDataVersions.json");
        // Confirms that the online form really differs from the raw text (venueId became 1.0), so
        // the loop below also tests how the parser handles doubles.
        assertTrue(enveloped(raw).contains("\"venueId\":1.0"));
        // The same assertions run for both the raw and the wrapped text.
        for (String json : new String[]{raw, enveloped(raw)}) {
            VenueConfiguration2 versions = (VenueConfiguration2) parse(VersionListener::parseVersion, json).data;
            assertEquals(1, versions.venueId);
            assertEquals("sample-venue", versions.externalId);
            FacilityRecord facility = versions.facilityVersions.get(1);
            assertEquals("Sample Facility", facility.facilityTitle);
            assertEquals(Integer.valueOf(1), facility.configurationVersion);
            assertEquals(2, facility.mapVersions.size());
            assertEquals("First Floor", facility.mapVersions.get(1).levelTitle);
            // The low-resolution URL is built from the full raster URL by putting "low_" in front
            // of the last path segment, e.g. .../exportdata/v1_f1_level0.png gives
            // .../exportdata/low_v1_f1_level0.png.
            assertEquals("http://127.0.0.1:8765/exportdata/low_v1_f1_level0.png", facility.mapVersions.get(0).urlRasterLow);
            assertEquals("http://127.0.0.1:8765/exportdata/v1_f1_level0.zip", facility.mapVersions.get(0).urlTiled);
        }
        // below a deeper path the low-resolution prefix still goes on the file name
        String deeper = raw.replace("8765/exportdata/v1_f1_level0.png", "8765/maps/exportdata/v1_f1_level0.png");
        // Only the raw form is parsed here; the URL rewrite does not depend on the envelope.
        VenueConfiguration2 moved = (VenueConfiguration2) parse(VersionListener::parseVersion, deeper).data;
        assertEquals("http://127.0.0.1:8765/maps/exportdata/low_v1_f1_level0.png",
                moved.facilityVersions.get(1).mapVersions.get(0).urlRasterLow);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyVenueModuleParses() throws Exception {
        // false reads the raw asset text, and true reads the same text through enveloped.
        for (boolean online : new boolean[]{false, true}) {
            // The result maps each facility id to its configuration; 1 is the facility in the
            // sample venue.
            Map<Integer, CoreConfiguration> configurations = (Map<Integer, CoreConfiguration>) parse(
                    ConfigurationListener::parseConfigurations, read("1/VenueConfiguration.json", online)).data;
            CoreConfiguration configuration = configurations.get(1);
            assertEquals(50.0f, configuration.getFacilityConfiguration().getMapWidthMeters(), 0.001f);
            assertEquals(37.5f, configuration.getFacilityConfiguration().getMapHeightMeters(), 0.001f);
            assertEquals(Integer.valueOf(1), configuration.getVenueConfiguration().getInternalIdentifier());

            Map<String, Object> poiResult = (Map<String, Object>) parse(PoiListener::parsePois, read("1/VenuePoi.json", online)).data;
            List<Poi> pois = (List<Poi>) poiResult.get("poi");
            List<MapRegion> portals = (List<MapRegion>) poiResult.get("portal");
            assertEquals(9, pois.size());
            assertEquals(2, portals.size());
            // Index 2 follows the order in which the asset lists its POIs, so reordering the asset
            // changes which POI is checked.
            Poi coffee = pois.get(2);
            assertEquals("103", coffee.getId());
            assertEquals("coffee", coffee.getType());
            assertEquals(0, coffee.getLocation().getLevel());
            assertEquals(1, coffee.getLocation().getFacilityId());
            assertEquals(4, coffee.getRegion().size());
            // A portal comes back as a MapRegion; wrapping it in a Poi gives access to its name,
            // type and level.
            Poi lift = new Poi(portals.get(1));
            assertEquals("Lift", lift.getName());
            assertEquals("lift", lift.getType());
            assertEquals(1, lift.getLocation().getLevel());

            VenueGraph graph = (VenueGraph) parse(GraphListener::parseGraph, read("1/VenueGraph.json", online)).data;
            assertNotNull(graph);
            // Two level graphs, one for each floor of the facility.
            assertEquals(2, graph.getFacilityGraphMap().get(1).getLevelGraphMap().size());
            // the lift: one portal node per side, level 0 and level 1
            Map<String, PortalNode> liftSides = graph.getFacilityGraphMap().get(1).getPortalNodeMap();
            assertEquals(2, liftSides.size());
            for (PortalNode side : liftSides.values()) {
                assertEquals(NodeInterface.NodeType.Lift, side.getType());
            }

            // Walls come back as one flat list, each wall carrying its own level and facility id.
            List<Wall> walls = (List<Wall>) parse(WallListener::parseWalls, read("1/VenueWalls.json", online)).data;
            assertEquals(5, walls.size());
            assertEquals(1, walls.get(4).getLevel());
            assertEquals(1, walls.get(4).getFacilityId());
            assertEquals(5, walls.get(0).getCorners().size());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void globalBeaconsAndGeofencesParseFromTheBackendData() throws Exception {
        Map<String, Beacon2> beacons = (Map<String, Beacon2>) parse(GlobalBeaconListener::parseGlobalBeacons,
                enveloped(file("stubs/backend/data/GlobalBeacons.json"))).data;
        assertEquals(4, beacons.size());
        // The map is keyed by Beacon2.buildIdentifier, so the lookup has to build the key with the
        // same call.
        Beacon2 first = beacons.get(Beacon2.buildIdentifier(100, 1, "f7826da6-4fa2-4e98-8024-bc5b71e0893e"));
        assertEquals(1, first.location.getVenueId());
        assertEquals(1, first.location.getFacilityId());
        // one venue's beacons, through the inner wrapper alone
        BeaconParserWrapper venueBeacons = new BeaconParserWrapper();
        // Passes only the first element of the top-level array as its own JSON string; getting 4
        // beacons here, the same as the global map, means the first entry holds all four.
        venueBeacons.parseBeaconJson(JsonParser.parseString(file("stubs/backend/data/GlobalBeacons.json"))
                .getAsJsonArray().get(0).toString());
        assertEquals(4, venueBeacons.getBeaconMap().size());

        List<PointrGeofence> geofences = (List<PointrGeofence>) parse(GeofenceListener::parseGeofences,
                enveloped(file("stubs/backend/data/GlobalGeofences.json"))).data;
        assertEquals(1, geofences.size());
        assertEquals(5001L, geofences.get(0).getIdentifier());
        // This value is below 2^53, so it is still exact after the wrapper turns it into a double.
        assertEquals(4102444800000L, geofences.get(0).getEvents().get(0).getEndDate());
        assertEquals("Welcome", geofences.get(0).getEvents().get(0).getNotifications().get(0).getTitle());
    }

    @Test
    public void malformedJsonEndsInTheErrorPath() {
        // Truncated JSON: the array is never closed.
        Result versions = parse(VersionListener::parseVersion, "{\"venueId\": 1, \"facilities\": [");
        assertNull(versions.data);
        assertEquals("Failed to parse version data", versions.error);
        Result graph = parse(GraphListener::parseGraph, "not json");
        assertEquals("Failed to parse graph data", graph.error);
        // The body is a valid versions object, but the status code 500 in the envelope is enough
        // to make parsing fail.
        Result failedReply = parse(VersionListener::parseVersion,
                "{\"status\":{\"code\":500.0},\"body\":{\"venueId\":1.0}}");
        assertEquals("Failed to parse version data", failedReply.error);
    }

    private static String read(String asset, boolean online) throws Exception {
        String raw = asset(asset);
        return online ? enveloped(raw) : raw;
    }

    /**
     * The path is resolved against the working directory, so these tests must run from the project
     * root.
     */
    private static String file(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
}
