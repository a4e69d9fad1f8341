package com.brabevel.core.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.DisplayBeacon;
import com.brabevel.core.positioning.model.DisplayPeripheralWithTimestamp;
import com.brabevel.core.positioning.model.GeoPosition;
import com.brabevel.core.positioning.model.Position;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The native position engine through PositionManagerWrapper and its static callbacks. */
@RunWith(RobolectricTestRunner.class)
public class PositionEngineTest {

    static final class Recorder implements PositionManager.Listener {
        final BlockingQueue<CalculatedLocation> locations = new LinkedBlockingQueue<>();
        final BlockingQueue<GeoPosition> geolocations = new LinkedBlockingQueue<>();
        final BlockingQueue<Integer> levels = new LinkedBlockingQueue<>();
        final BlockingQueue<String> silences = new LinkedBlockingQueue<>();

        @Override public void onLocationCalculated(CalculatedLocation location) { locations.add(location); }
        @Override public void onGeolocationCalculated(GeoPosition geoPosition) { geolocations.add(geoPosition); }
        @Override public void onLevelChanged(int newLevel) { levels.add(newLevel); }
        @Override public void onPositionIsFading() { silences.add("fading"); }
        @Override public void onPositionIsLost() { silences.add("lost"); }
        @Override public void onStateChanged(EnumSet<PositionManager.State> state) { }
    }

    private PositionManagerWrapper engine;
    private final Recorder recorder = new Recorder();
    private final BlockingQueue<List<DisplayBeacon>> chosen = new LinkedBlockingQueue<>();
    private final PositionManager.DebugListener debug = new PositionManager.DebugListener() {
        @Override public void onChosenBeacons(List<DisplayBeacon> beacons) { chosen.add(new ArrayList<>(beacons)); }
        @Override public void onDiscoveredPeripherals(HashMap<String, DisplayPeripheralWithTimestamp> peripherals) { }
    };

    @Before
    public void startEngine() {
        engine = new PositionManagerWrapper();
        PositionManagerWrapper.PTRPositionManagerConfiguration config = new PositionManagerWrapper.PTRPositionManagerConfiguration();
        config.calculationTimeStep = 0.1;
        config.requiredMeasurementsForPositionReporting = 3;
        config.thresholdForFadingPositionInSeconds = 0.5f;
        config.thresholdForLosingPositionInSeconds = 1.0f;
        config.measurementHistoryTimespan = 0.4;
        config.positionSmoothingWindowSize = 1;
        config.latitudeTopLeft = 51.0; config.longitudeTopLeft = -0.2;
        config.latitudeTopRight = 51.0; config.longitudeTopRight = -0.1;
        config.latitudeBottomLeft = 50.9; config.longitudeBottomLeft = -0.2;
        engine.onEnteredFacility(1, 7, config);
        engine.addListener(recorder);
        engine.addDebugListener(debug);
        engine.start();
    }

    @After
    public void stopEngine() {
        engine.removeListener(recorder);
        engine.removeDebugListener(debug);
        engine.stop();
    }

    @Test
    public void sightingsGiveAPositionNearTheStrongestBeaconsOnTheirLevelThenFadeAndGetLost() throws Exception {
        for (int i = 0; i < 3; i++) {
            engine.onBeaconDiscovered(0.2f, 0.2f, 2, true, -55, -1f);
            engine.onBeaconDiscovered(0.3f, 0.2f, 2, true, -60, -1f);
            engine.onBeaconDiscovered(0.9f, 0.9f, 3, true, -90, -1f);
        }
        assertEquals(Integer.valueOf(2), recorder.levels.poll(3, TimeUnit.SECONDS));
        CalculatedLocation location = recorder.locations.poll(3, TimeUnit.SECONDS);
        assertNotNull(location);
        assertEquals(CalculatedLocation.LocationState.ACTIVE, location.getState());
        assertEquals(2, location.getLevel());
        assertEquals(7, location.getFacilityId());
        assertEquals(1, location.getVenueId());
        assertTrue(location.getX() > 0.2f && location.getX() < 0.25f);
        assertEquals(0.2f, location.getY(), 1e-4f);
        assertEquals(51.0 - 0.1 * 0.2, location.getLatitude(), 1e-6);
        assertNotNull(recorder.geolocations.poll(3, TimeUnit.SECONDS));
        // the debug tools get the beacons the fix was made from, on its level
        List<DisplayBeacon> beacons = chosen.poll(3, TimeUnit.SECONDS);
        assertEquals(2, beacons.size());
        assertEquals(0.2f, beacons.get(0).getX(), 1e-6f);
        assertEquals(2, beacons.get(0).getFloor());
        assertTrue(beacons.get(0).getDistance() < beacons.get(1).getDistance());

        assertEquals("fading", recorder.silences.poll(3, TimeUnit.SECONDS));
        assertEquals("lost", recorder.silences.poll(3, TimeUnit.SECONDS));
        assertEquals(CalculatedLocation.LocationState.LOST, engine.getCurrentCalculatedLocation().getState());
    }

    @Test
    public void anExternalPositionIsPassedThroughAndAGpsFixBecomesAGeolocation() throws Exception {
        Position external = new Position(0.5f, 0.25f, 3.0f, 4, 90, 1);
        engine.onExternalPositionUpdate(external);
        assertEquals(Integer.valueOf(4), recorder.levels.poll(3, TimeUnit.SECONDS));
        CalculatedLocation location = recorder.locations.poll(3, TimeUnit.SECONDS);
        assertEquals(0.5f, location.getX(), 1e-6f);
        assertEquals(4, location.getLevel());
        assertEquals(90, location.getOrientation());
        assertEquals(CalculatedLocation.OrientationAccuracyClass.HIGH, location.getOrientationAccuracyClass());
        recorder.geolocations.poll(3, TimeUnit.SECONDS);

        engine.onGpsPositionUpdate(new Position(40.5, -3.7, 12f));
        GeoPosition geo = recorder.geolocations.poll(3, TimeUnit.SECONDS);
        assertNotNull(geo);
        assertEquals(40.5, geo.getLatitude(), 1e-9);
        assertEquals(-3.7, geo.getLongitude(), 1e-9);
        CalculatedLocation gps = recorder.locations.poll(3, TimeUnit.SECONDS);
        assertEquals(40.5, gps.getLatitude(), 1e-9);
        assertEquals(12f, gps.getAccuracy(), 1e-6f);
    }
}
