/*
 * Runs the data layer end to end: Pointr.with and start with the backend and licence check set up
 * by PointrTestSupport. Progress is tracked through DataManager listener latches while the main
 * looper is pumped. The test then checks venue and facility metadata, the stored versions and the
 * merged configuration, per-module completion reports and their order, and the answers given by
 * the POI, map, wall and graph managers. It also checks direct map downloads through DataRetriever
 * and the offline-then-online order of a facility configuration load. Finally it stops and starts
 * again, expecting stored data to be reused without re-parsing.
 */
package com.brabevel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.brabevel.PointrDataManager;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.dataaccess.models.graph.VenueGraph;
import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.license.LicenseKey;
import com.brabevel.core.management.DataRetriever;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.VenueFacilityManager;
import com.brabevel.core.management.interfaces.DataManager;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.poi.models.PoiContainer;
import com.brabevel.testsupport.PointrTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The data layer from the start (Pointr.with + start, behind the licence check, with the backend
 * stand-in): the sample venue goes offline then online into storage and the managers, and a second
 * start uses the stored data.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerStartTest {

    /**
     * Ids 1 match the venue and facility of the sample data that the assertions refer to.
     */
    private static final Venue VENUE = new Venue(1);
    private static final Facility FACILITY = new Facility(1);

    private Context context;

    /** Records the data manager's reports: "<type> online|offline ok|failed", and onVenueReady. */
    static final class Recorder implements DataManager.Listener {
        final CountDownLatch venueReady = new CountDownLatch(1);
        final CountDownLatch onlineCompleted = new CountDownLatch(1);
        final List<String> ends = new CopyOnWriteArrayList<>();

        @Override
        public void onDataManagerBeginProcessingDataForVenue(Venue venue, Facility facility, DataType type, boolean isDeletion) {
        }

        @Override
        public void onDataManagerEndProcessingDataForVenue(Venue venue, Facility facility, DataType type, boolean online,
                                                           boolean success, List<ErrorMessage> errors) {
            // Produces entries such as "VenuePoi offline ok", which the test matches exactly.
            ends.add(type + (online ? " online" : " offline") + (success ? " ok" : " failed"));
        }

        @Override
        public void onDataManagerBeginProcessingGlobalData(DataType type, boolean isDeletion) {
        }

        @Override
        public void onDataManagerEndProcessingGlobalData(DataType type, boolean unused, boolean success) {
            ends.add(type + " global" + (success ? " ok" : " failed"));
        }

        @Override
        public void onDataManagerStartDataManagementForVenue(Venue venue, Facility facility, boolean online) {
        }

        @Override
        public void onDataManagerBeginProcessingMapUpdateForVenue(Venue venue, Facility facility, int level, DataType type,
                                                                  boolean online) {
        }

        @Override
        public void onDataManagerEndProcessingMapUpdateForVenue(Venue venue, Facility facility, int level, DataType type,
                                                                boolean online, boolean success, List<ErrorMessage> errors) {
            // Map updates carry the level number, for example "TiledMap 0 ok".
            ends.add(type + " " + level + (success ? " ok" : " failed"));
        }

        @Override
        public void onDataManagerCompleteAllForVenue(Venue venue, Facility facility, boolean success, boolean online,
                                                     List<ErrorMessage> errors) {
            // Only the online completion opens the latch, so the test waits for the full online
            // run rather than the offline pass.
            if (online) {
                onlineCompleted.countDown();
            }
        }

        @Override
        public void onVenueReady(Venue venue) {
            if (venue.getVenueId() == 1) {
                venueReady.countDown();
            }
        }
    }

    /** A DataRetriever.Listener a test can wait on. */
    static final class Awaited implements DataRetriever.Listener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile Object data;

        @Override
        public void onDataRetrieved(Object data) {
            this.data = data;
            done.countDown();
        }

        @Override
        public void onError(String errorMessage) {
            done.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        // The backend and licence check are set up before start, because start uses them.
        PointrTestSupport.reset();
        context = RuntimeEnvironment.getApplication();
        PointrTestSupport.useBackend(context);
        PointrTestSupport.behindLicenceCheck(context);
    }

    /**
     * The listener is added before start, so no early report is missed.
     */
    private Recorder start() {
        Pointr.with(context, new LicenseKey("YOUR_LICENSE_KEY"), Plog.LogLevel.VERBOSE);
        Recorder recorder = new Recorder();
        Injector.objectForClass(PointrDataManager.class).addListener(recorder);
        Pointr.getPointr().start();
        return recorder;
    }

    /**
     * Waits up to 60 seconds. Each round runs posted main-looper work, then sleeps 50 ms so
     * background threads can progress.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void fromTheStartTheSampleVenueReachesTheManagersAndASecondStartUsesTheStoredData() throws Exception {
        Recorder first = start();
        await("onVenueReady", () -> first.venueReady.getCount() == 0);
        await("the online run", () -> first.onlineCompleted.getCount() == 0);
        Pointr pointr = Pointr.getPointr();

        // the venue list (global metadata from the backend) makes the venue/facility manager ready
        VenueFacilityManager venues = pointr.getVenueFacilityManager();
        await("the venue list", venues::isReady);
        assertEquals("Sample Venue", venues.titleForVenue(VENUE));
        assertEquals("Sample Facility", venues.facilitiesForVenue(VENUE).get(1));
        assertEquals("First Floor", venues.levelsForFacility(FACILITY).get(1));
        assertEquals(1, venues.resolveVenueFromFacility(FACILITY).getVenueId());

        // stored, offline first, and the online run found nothing newer
        assertNotNull(PointrTestSupport.storage(context).getVersion(VENUE));
        // containsAll ignores order and extra entries. The message shows the full report list if
        // the check fails.
        assertTrue(first.ends.toString(), first.ends.containsAll(Arrays.asList(
                "VenuePoi offline ok", "VenueGraph offline ok", "VenueWalls offline ok", "TiledMap 0 ok", "TiledMap 1 ok",
                "RasterMap 0 ok", "RasterMap 1 ok",
                "GlobalMetaData global ok", "GlobalBeacons global ok", "GlobalGeofences global ok")));
        assertFalse(first.ends.contains("VenuePoi online ok"));
        // If "VenueDataVersions online ok" were missing, indexOf would return -1 and this check
        // would fail. The offline entry is already required by the containsAll above.
        assertTrue(first.ends.indexOf("VenueWalls offline ok") < first.ends.indexOf("VenueDataVersions online ok"));
        // the venue's facility configuration was merged into the stored (base) one
        CoreConfiguration stored = PointrTestSupport.storage(context).getConfiguration(FACILITY);
        assertEquals(50.0f, stored.getFacilityConfiguration().getMapWidthMeters(), 0.001f);
        assertEquals(PointrTestSupport.backend().baseUrl(), stored.getSdkConfiguration().getBaseUrl());

        // the managers answer from the stored data
        await("the POIs", () -> pointr.getPoiManager().getPoi("103") != null);
        assertEquals("Coffee Corner", pointr.getPoiManager().getPoi("103").getName());
        PoiContainer groundFloor = pointr.getPoiManager().getAllPoi(0, null, 1);
        assertFalse(groundFloor.getPoiList().isEmpty());
        // Every POI the query returns must be on level 0.
        for (Poi poi : groundFloor.getPoiList()) {
            assertEquals(0, poi.getLocation().getLevel());
        }
        assertEquals("Coffee Corner", pointr.getPoiManager().searchPoi("espresso").getPoiList().get(0).getName());
        assertEquals(Arrays.asList(0, 1), pointr.getMapManager().getLevelList());
        assertEquals("Ground Floor", pointr.getMapManager().getLevelName(0, 1));
        // without a position the facility's rasters come first, then its tiles (organizeMapTasks)
        assertNotNull(pointr.getMapManager().getMapImage(0, 400, 300, true));
        assertNotNull(pointr.getMapManager().getMapTileImage(1, 1000, 1, 1));
        assertEquals(3, pointr.getWallManager().getWalls(0, 1).size());
        VenueGraph graph = pointr.getGraphManager().getGraph();
        assertEquals(2, graph.getFacilityGraphMap().get(1).getLevelGraphMap().size());

        // the backend's map routes in the URL form the versions carry (low_ raster, 5-segment tile zip)
        String base = PointrTestSupport.backend().baseUrl();
        Awaited raster = new Awaited();
        Awaited tiles = new Awaited();
        DataRetriever retriever = Injector.objectForClass(DataRetriever.class);
        // Both downloads go through DataRetriever directly, and the wait below ends when both
        // listeners have been called.
        retriever.retrieveMap(VENUE, FACILITY, 1, DataType.RasterMap, base + "/exportdata/low_v1_f1_level1.png", true, raster);
        retriever.retrieveMap(VENUE, FACILITY, 1, DataType.TiledMap, base + "/exportdata/v1_f1_level1.zip", true, tiles);
        await("the map downloads", () -> raster.done.getCount() == 0 && tiles.done.getCount() == 0);
        assertEquals(400, ((Bitmap) raster.data).getWidth());
        assertEquals(Arrays.asList(1.0f, 0.5f), tiles.data);

        // a facility's configuration: offline versions and configuration, then online
        // (OfflineConfigListener goes on to loadOnlineVersionsForFacility)
        first.ends.clear();
        Injector.objectForClass(PointrDataManager.class).loadConfigurationForFacility(FACILITY);
        await("the facility configuration", () -> first.ends.contains("VenueConfiguration online ok"));
        // Requires the offline configuration report to exist and to come before the online
        // versions report.
        assertTrue(first.ends.toString(), first.ends.indexOf("VenueConfiguration offline ok") >= 0
                && first.ends.indexOf("VenueConfiguration offline ok") < first.ends.indexOf("VenueDataVersions online ok"));

        // second start: the stored versions match, so no module is parsed again
        pointr.stop();
        Recorder second = start();
        await("onVenueReady again", () -> second.venueReady.getCount() == 0);
        await("the second online run", () -> second.onlineCompleted.getCount() == 0);
        // The absence of offline parse reports shows that the stored versions matched, yet the POI
        // below is still served from stored data.
        assertFalse(second.ends.toString(), second.ends.contains("VenuePoi offline ok"));
        assertFalse(second.ends.toString(), second.ends.contains("VenueGraph offline ok"));
        assertEquals("Coffee Corner", Pointr.getPointr().getPoiManager().getPoi("103").getName());
    }
}
