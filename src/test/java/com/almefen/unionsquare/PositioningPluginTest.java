/*
 * Robolectric tests that start the SDK with a merged configuration, then drive the plugin's
 * geofence and POI trigger callbacks and the position manager, plus helpers that the other test
 * class shares. Each test begins with a reset, Bluetooth enabled on the shadow adapter, the
 * activity built, the configuration stored by useBackendWith, the licence check passed and
 * startPointr answered, then a listener that queues levels and locations. Tests register plugin
 * callbacks through PluginBridge.exec, which returns a callback id. They then feed input, such as
 * LE scan results built by iBeacon, positions through PointrTestSupport.fixAt, or direct
 * enterFacility calls, and wait for the answer to that id with a timeout.
 */
package com.almefen.unionsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.dependencyinjection.ObjectFactory;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PositionManager;
import com.brabevel.core.management.PositionManagerImpl;
import com.brabevel.core.management.PositionManagerWrapper;
import com.brabevel.core.management.GeofenceManager;
import com.brabevel.core.management.GeofenceManagerImpl;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.GeoPosition;
import com.brabevel.testsupport.PointrTestSupport;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The plugin's registerToGeofenceManagerEnter/ExitCallback and registerToPoiTriggerEnter/ExitCallback
 * behind the licence check, with the sample venue: BLE sightings handed in through the shadow
 * adapter's LE scan callback, and a position handed in as the map's joystick does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PositioningPluginTest {

    /**
     * Package-visible so other tests can build advertisements with it; the first two sightings of
     * the BLE test use it.
     */
    static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    /**
     * Kept so tests can reach the activity's context and package manager.
     */
    private ActivityController<MainActivity> controller;
    private PluginBridge bridge;
    private final BlockingQueue<CalculatedLocation> locations = new LinkedBlockingQueue<>();
    /**
     * Gets one entry per onLevelChanged, so the first level the position manager announces can be
     * checked.
     */
    private final BlockingQueue<Integer> levels = new LinkedBlockingQueue<>();
    private final PositionManager.Listener recorder = new PositionManager.Listener() {
        @Override public void onLocationCalculated(CalculatedLocation location) { locations.add(location); }
        @Override public void onGeolocationCalculated(GeoPosition geoPosition) { }
        @Override public void onLevelChanged(int newLevel) { levels.add(newLevel); }
        @Override public void onPositionIsFading() { }
        @Override public void onPositionIsLost() { }
        @Override public void onStateChanged(EnumSet<PositionManager.State> state) { }
    };

    @Before
    public void startBehindTheLicenceCheck() throws Exception {
        PointrTestSupport.reset();
        // the device's part: Bluetooth is on
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = new PluginBridge(controller.get());
        // Requires two measurements before a position is reported, sets the region timeout to 2
        // and sets the POI trigger threshold to 1 s, so exits can come within the tests' waits.
        useBackendWith(controller.get(), "{\"geofenceManagerConfiguration\": {\"regionTimeoutInterval\": 2},"
                + " \"poiManagerConfiguration\": {\"timeThresholdForTriggerCheckInSeconds\": 1},"
                + " \"positionManagerConfiguration\": {\"requiredMeasurementsForPositionReporting\": 2}}");
        PointrTestSupport.behindLicenceCheck(controller.get());
        assertTrue(bridge.await(bridge.exec("PointrPlugin", "startPointr", "[]"), 20000).success);
        // Added after start, because the position manager is taken from the started Pointr.
        Pointr.getPointr().getPositionManager().addListener(recorder);
    }

    @After
    public void removeRecorder() {
        if (Pointr.getPointr() != null && Pointr.getPointr().getPositionManager() != null) {
            Pointr.getPointr().getPositionManager().removeListener(recorder);
        }
    }

    @Test
    public void sightingsEnterTheFacilityGivePositionsAndTheRegionTimeoutExitsIt() throws Exception {
        // Registered twice: each registration gets its own callback id, and both must receive the
        // enter answer.
        String enter1 = bridge.exec("PointrPlugin", "registerToGeofenceManagerEnterCallback", "[]");
        String enter2 = bridge.exec("PointrPlugin", "registerToGeofenceManagerEnterCallback", "[]");
        String exit = bridge.exec("PointrPlugin", "registerToGeofenceManagerExitCallback", "[]");

        // the venue's data (facilities, lookup beacons) loads after start
        awaitVenueData();
        // The scanner hands its callback to startLeScan only once scanning runs, so the test reads
        // it after the venue data is ready.
        BluetoothAdapter.LeScanCallback scan = awaitLeScan();
        // All sightings use one device address; only the advertisement's UUID, major and minor
        // tell the beacons apart.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

        // About 4 s of rounds every 100 ms, which gives roughly 40 sightings per beacon, well
        // above the two measurements configured for reporting.
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) {
            // Minor 1 is heard at -55 and minor 2 at -70, so beacon 1 gives the stronger signal.
            scan.onLeScan(device, -55, iBeacon(UUID, 100, 1));
            scan.onLeScan(device, -70, iBeacon(UUID, 100, 2));
            // A third beacon under a UUID other than UUID; its minor 3 must not appear in the
            // maintenance upload below.
            scan.onLeScan(device, -60, iBeacon("00000000-0000-0000-0000-000000000000", 100, 3));
            Thread.sleep(100);
        }

        PluginBridge.Result first = bridge.await(enter1, 15000);
        assertNotNull(first);
        assertEquals("1", first.message);
        // keepCallback stays true, so the same callback id can be answered again.
        assertTrue(first.keepCallback);
        assertEquals("1", bridge.await(enter2, 15000).message);

        assertEquals(Integer.valueOf(0), levels.poll(15, TimeUnit.SECONDS));
        CalculatedLocation location = locations.poll(15, TimeUnit.SECONDS);
        assertNotNull(location);
        assertEquals(0, location.getLevel());
        assertEquals(1, location.getFacilityId());
        // between beacon 1 (0.2, 0.3) and beacon 2 (0.75, 0.7), nearer the stronger beacon 1
        assertTrue(location.getX() >= 0.2f && location.getX() < 0.475f);
        // Both upper bounds are midpoints between the two beacons: (0.2 + 0.75) / 2 = 0.475 for x
        // and (0.3 + 0.7) / 2 = 0.5 for y.
        assertTrue(location.getY() >= 0.3f && location.getY() < 0.5f);

        // maintenance was on: the beacons heard with a position go to the backend when the app leaves the foreground
        Pointr.getPointr().getMaintenanceManager().onApplicationInBackground();
        // Polls the backend's maintenance beacon list every 100 ms, up to 200 times or about 20 s,
        // until minor 1 shows up, because the upload runs off the test thread.
        String kept = "";
        for (int i = 0; i < 200 && !kept.contains("\"minor\":1"); i++) {
            Thread.sleep(100);
            kept = get(PointrTestSupport.backend().baseUrl() + "/maintenance/beacons");
        }
        // The response body is the failure message, so a missing major, minor or zone id shows
        // what was stored.
        assertTrue(kept, kept.contains("\"major\":100") && kept.contains("\"minor\":1") && kept.contains("\"zoneId\":1"));
        assertFalse(kept.contains("\"minor\":3"));

        // By now the sightings have stopped, so the region timeout is what brings the exit for
        // facility 1.
        PluginBridge.Result exited = bridge.await(exit, 10000);
        assertNotNull(exited);
        assertEquals("1", exited.message);
    }

    /**
     * Reads the whole body as one string: the \A delimiter makes the first token the full stream,
     * and an empty body gives "". HttpURLConnection.getInputStream throws for an error status,
     * which fails the caller.
     */
    static String get(String url) throws Exception {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try (InputStream in = connection.getInputStream();
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void aPositionInsideATriggerRegionEntersThePoiAndLeavingItExits() throws Exception {
        String enter = bridge.exec("PointrPlugin", "registerToPoiTriggerEnterCallback", "[]");
        String exit = bridge.exec("PointrPlugin", "registerToPoiTriggerExitCallback", "[]");
        // the venue's data (facilities, trigger POIs) loads after start
        awaitVenueData();

        // Sends position 0.3, 0.5 repeatedly until the POI enter callback answers with the
        // trigger's name.
        PluginBridge.Result entered = fixUntilAnswered(enter, 0.3f, 0.5f);
        assertNotNull(entered);
        assertEquals("Lobby Zone", entered.message);

        // within the 1 s threshold since the last fix inside, leaving does not exit yet
        PointrTestSupport.fixAt(0.9f, 0.9f);
        // 300 ms is under the 1 s threshold, so no exit answer may arrive yet.
        assertNull(bridge.await(exit, 300));
        // Keeps sending outside positions until the threshold has passed and the exit callback
        // answers.
        PluginBridge.Result exited = fixUntilAnswered(exit, 0.9f, 0.9f);
        assertNotNull(exited);
        assertEquals("Lobby Zone", exited.message);
    }

    /** Hands in fixes at (x, y) until the callback answers, for about 20 s at most. */
    private PluginBridge.Result fixUntilAnswered(String callback, float x, float y) throws Exception {
        PluginBridge.Result answer = null;
        // At most 100 rounds of one position and a 200 ms wait, about 20 s; returns null if the
        // callback never answers, and the caller's assertion reports the failure.
        for (int i = 0; i < 100 && answer == null; i++) {
            PointrTestSupport.fixAt(x, y);
            answer = bridge.await(callback, 200);
        }
        return answer;
    }

    @Test
    public void anotherFacilityIsEnteredOnlyWhenItWinsTheVoteOfTheLastTenSeconds() throws Exception {
        String enter = bridge.exec("PointrPlugin", "registerToGeofenceManagerEnterCallback", "[]");
        String exit = bridge.exec("PointrPlugin", "registerToGeofenceManagerExitCallback", "[]");
        // enterFacility is called directly here, so facility votes are cast without BLE sightings
        // or positions.
        GeofenceManagerImpl geofenceManager = (GeofenceManagerImpl) Pointr.getPointr().getGeofenceManager();
        BlockingQueue<Integer> entered = new LinkedBlockingQueue<>();
        geofenceManager.addListener(new GeofenceManager.Listener() {
            @Override public void onEnterFacility(Facility facility) { entered.add(facility.getFacilityId()); }
            @Override public void onExitFacility(Facility facility) { }
            @Override public void onEvent(com.brabevel.core.dataaccess.models.geofence.GeofenceEvent event) { }
            @Override public void onGeofenceRegionsUpdated() { }
        });

        // With no current facility, the first vote enters facility 1 at once and answers the
        // plugin's enter callback with "1".
        geofenceManager.enterFacility(new Facility(1));
        assertEquals("1", bridge.await(enter, 15000).message);
        assertEquals(Integer.valueOf(1), entered.poll(15, TimeUnit.SECONDS));
        // one sighting each: a tie keeps facility 1
        geofenceManager.enterFacility(new Facility(2));
        // With one vote each, the current facility stays 1.
        assertEquals(1, geofenceManager.getCurrentFacility().getFacilityId());
        // A 500 ms wait must bring no exit answer.
        assertNull(bridge.await(exit, 500));
        // two against one: facility 2 wins, 1 is exited first
        geofenceManager.enterFacility(new Facility(2));
        // Facility 2 now has two votes to facility 1's one and becomes current.
        assertEquals(2, geofenceManager.getCurrentFacility().getFacilityId());
        assertEquals("1", bridge.await(exit, 15000).message);
        // Only the listener is checked for facility 2; the plugin's enter callback is not awaited
        // a second time.
        assertEquals(Integer.valueOf(2), entered.poll(15, TimeUnit.SECONDS));
    }

    @Test
    public void aNewPositionManagerReportsTheRationaleStateAndSendsTheHeadingModeItFound() throws Exception {
        // without location permission, the rationale state follows what the platform says
        PositionManager positionManager = Pointr.getPointr().getPositionManager();
        ShadowPackageManager packageManager = shadowOf(controller.get().getPackageManager());
        // Only the rationale flag for ACCESS_COARSE_LOCATION is switched, and getState is read
        // again after each change.
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        assertTrue(positionManager.getState(controller.get()).contains(PositionManager.State.LocationAuthorizationRationaleCanShown));
        packageManager.setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        EnumSet<PositionManager.State> states = positionManager.getState(controller.get());
        assertTrue(states.contains(PositionManager.State.LocationAuthorizationMissing));
        assertFalse(states.contains(PositionManager.State.LocationAuthorizationRationaleCanShown));

        // a new position manager starts while facility 1 is current; the device has no rotation
        // vector sensor, so the facility's native configuration says heading not available (-1)
        awaitVenueData();
        // The old manager is stopped and its mapping removed from ObjectFactory, so the next
        // getPositionManager call is expected to build a new instance.
        positionManager.stop();
        ObjectFactory.unMapObject(PositionManagerImpl.class);
        PositionManager fresh = Pointr.getPointr().getPositionManager();
        List<Integer> headingModes = new ArrayList<>();
        // The private positionManagerWrapper is replaced before the facility is entered and the
        // manager started, so the recording subclass sees the onEnteredFacility call.
        ReflectionHelpers.setField(fresh, "positionManagerWrapper", new PositionManagerWrapper() {
            @Override
            public void onEnteredFacility(int venueId, int facilityId, PTRPositionManagerConfiguration configuration) {
                // Reads inHeadingMode by reflection and records it, then super passes the call on
                // unchanged.
                headingModes.add(ReflectionHelpers.getField(configuration, "inHeadingMode"));
                super.onEnteredFacility(venueId, facilityId, configuration);
            }
        });
        ((GeofenceManagerImpl) Pointr.getPointr().getGeofenceManager()).enterFacility(new Facility(1));
        fresh.start();
        // Expects exactly one onEnteredFacility call, with heading mode -1.
        assertEquals(Arrays.asList(-1), headingModes);
    }

    /** Waits (30 s at most) until the venue's data that loads after start is ready. */
    private static void awaitVenueData() throws InterruptedException {
        // Up to 300 rounds of 100 ms; if the data never becomes ready, the helper returns anyway
        // and later assertions fail.
        for (int i = 0; i < 300 && !Pointr.getPointr().getVenueFacilityManager().isReady(); i++) {
            Thread.sleep(100);
        }
    }

    /** The callback the scanner handed to the adapter's startLeScan. */
    static BluetoothAdapter.LeScanCallback awaitLeScan() throws InterruptedException {
        // the adapter of the context the SDK was given, as the scanner reaches it
        Context context = com.brabevel.core.dependencyinjection.Injector.findObjectForClass(Context.class);
        // The callbacks are read from the shadow of this adapter, the one reached through the
        // Context that the SDK's injector holds.
        BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Up to 100 tries 50 ms apart, about 5 s.
        for (int i = 0; i < 100; i++) {
            Set<BluetoothAdapter.LeScanCallback> callbacks = shadowOf(adapter).getLeScanCallbacks();
            if (!callbacks.isEmpty()) {
                // When more than one callback is registered, the set's iteration order decides
                // which one is returned.
                return callbacks.iterator().next();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the scanner never started an LE scan on " + adapter + " enabled " + adapter.isEnabled());
    }

    /** An advertisement as an iBeacon sends it: flags, then Apple's manufacturer data. */
    public static byte[] iBeacon(String uuid, int major, int minor) {
        // 30 bytes in all: the 9-byte head, 16 UUID bytes, 2 bytes each for major and minor, and
        // one last byte.
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        // The UUID without dashes must give 32 hex digits; each pair is parsed into one byte,
        // placed from index 9 on.
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Major and minor are written big-endian in two bytes each: major 100 gives 0x00 then
        // 0x64, and values above 65535 lose their high bits.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) -59;
        return record;
    }

    /** The asset's base configuration pointed at the backend stand-in, with overrides merged in. */
    static void useBackendWith(Context context, String overrides) throws Exception {
        String json;
        // The \A delimiter reads the whole asset as one token; an empty asset makes next() throw.
        try (InputStream in = context.getAssets().open("BaseConfiguration.json");
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            json = scanner.next();
        }
        JsonObject base = JsonParser.parseString(json).getAsJsonObject();
        // Points baseUrl at the backend that PointrTestSupport runs, so the SDK's requests go
        // there.
        base.getAsJsonObject("sdkConfiguration").addProperty("baseUrl", PointrTestSupport.backend().baseUrl());
        JsonObject extra = JsonParser.parseString(overrides).getAsJsonObject();
        // Merges one level deep: each key of an override section replaces the same key in the base
        // section and the other keys stay, so regionTimeoutInterval 2 replaces only that key of
        // geofenceManagerConfiguration. A section missing from the base is created.
        for (String section : extra.keySet()) {
            JsonObject target = base.has(section) ? base.getAsJsonObject(section) : new JsonObject();
            for (String key : extra.getAsJsonObject(section).keySet()) {
                target.add(key, extra.getAsJsonObject(section).get(key));
            }
            // Needed for sections that are new to the base; for existing sections it puts back the
            // same object.
            base.add(section, target);
        }
        CoreConfiguration configuration = new CoreConfiguration.Builder().shouldFillDefaults(true).jsonObject(base.toString()).build();
        // Stored both as the base configuration and as the configuration of the facility named by
        // its internal identifier, and both are stored before the tests call startPointr.
        PointrTestSupport.storage(context).saveBaseConfiguration(configuration);
        // as the first run stores it too
        PointrTestSupport.storage(context).saveConfiguration(configuration,
                new Facility(configuration.getFacilityConfiguration().getInternalIdentifier()));
    }
}
