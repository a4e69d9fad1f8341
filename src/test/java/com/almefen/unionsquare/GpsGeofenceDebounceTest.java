/*
 * Checks Google-mode GPS geofencing end to end: the host starts Pointr against a test backend that
 * enables GPS geofences with a 60-second threshold, a listener collects geofence events, and
 * transitions are fed straight into GpsGeofenceManagerOperations. The first enter of region 5001
 * must yield event 7001 with a Welcome notification, while an exit followed by a quick re-enter
 * must yield nothing.
 */
package com.almefen.unionsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brabevel.core.dataaccess.models.geofence.GeofenceEvent;
import com.brabevel.core.management.GeofenceManager;
import com.brabevel.core.management.GpsGeofenceManagerOperations;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.models.Facility;
import com.brabevel.testsupport.PointrTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Google-mode GPS geofencing: the geofence transitions Play services would deliver to
 * GpsGeofenceBroadcastReceiver, handed to the operations as the receiver does; a second enter of
 * the same region within thresholdForProcessingGeofenceEventInSeconds is held back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GpsGeofenceDebounceTest {

    @Test
    public void anEnterReachesOnEventAndARepeatWithinTheThresholdIsHeldBack() throws Exception {
        PointrTestSupport.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PluginBridge bridge = new PluginBridge(activity);
        // The 60-second threshold is what puts the re-enter a few moments later inside the
        // hold-back window.
        PositioningPluginTest.useBackendWith(activity, "{\"geofenceManagerConfiguration\": {\"isGpsGeofencingEnabled\": true,"
                + " \"geofencingServiceType\": \"google\", \"thresholdForProcessingGeofenceEventInSeconds\": 60}}");
        PointrTestSupport.behindLicenceCheck(activity);
        // Start must succeed before there are regions to enter; the licence check is passed first,
        // since a fresh install is refused.
        assertTrue(bridge.await(bridge.exec("PointrPlugin", "startPointr", "[]"), 20000).success);

        BlockingQueue<GeofenceEvent> events = new LinkedBlockingQueue<>();
        BlockingQueue<Boolean> regions = new LinkedBlockingQueue<>();
        // The listener is added before any transition is fed so the first event cannot slip past;
        // the queues carry callbacks over to the test thread.
        Pointr.getPointr().getGeofenceManager().addListener(new GeofenceManager.Listener() {
            @Override public void onEnterFacility(Facility facility) { }
            @Override public void onExitFacility(Facility facility) { }
            @Override public void onEvent(GeofenceEvent event) { events.add(event); }
            @Override public void onGeofenceRegionsUpdated() { regions.add(Boolean.TRUE); }
        });
        // the regions come with the global data the backend serves after start
        regions.poll(15, TimeUnit.SECONDS);

        GpsGeofenceManagerOperations operations = GpsGeofenceManagerOperations.getInstance();
        // Transition codes follow Play services: 1 is enter, 2 is exit.
        operations.onGeofenceEvent(Collections.singletonList("5001"), 1);
        GeofenceEvent welcome = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(welcome);
        assertEquals(7001, welcome.getId());
        assertEquals("Welcome", welcome.getNotifications().get(0).getTitle());

        operations.onGeofenceEvent(Collections.singletonList("5001"), 2);
        operations.onGeofenceEvent(Collections.singletonList("5001"), 1);
        // An empty poll after two seconds means neither the exit nor the repeat enter produced an
        // event.
        assertNull(events.poll(2, TimeUnit.SECONDS));
    }
}
