/*
 * Boots MainActivity under Robolectric with GPS tracking, GPS geofencing and online location
 * sharing switched on, starts the SDK through the plugin bridge's startPointr, and checks what
 * reaches the position and geofence listeners. Setup runs in a fixed order: reset the test
 * support, build the activity, write the configuration, pass the licence check, start, and only
 * then register the listeners, because the managers are read from Pointr.getPointr() after start.
 * The listener callbacks only put values into blocking queues. Each test polls those queues with
 * timeouts, so it can wait for callbacks that come from other threads.
 */
package com.almefen.unionsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.brabevel.core.dataaccess.models.geofence.GeofenceEvent;
import com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks.SessionSharingCallback;
import com.brabevel.core.locationsharing.models.LocationSharingDirection;
import com.brabevel.core.locationsharing.models.LocationSharingNotificationType;
import com.brabevel.core.locationsharing.models.LocationSharingPeerType;
import com.brabevel.core.locationsharing.models.LocationSharingSubscriberData;
import com.brabevel.core.locationsharing.models.OnlineLocationData;
import com.brabevel.core.management.GeofenceManager;
import com.brabevel.core.management.LocationSharingManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PositionManager;
import com.brabevel.core.management.PositionManagerImpl;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.GeoPosition;
import com.brabevel.core.positioning.model.Position;
import com.brabevel.core.positioning.gps.GpsTrackingService;
import com.brabevel.core.receiver.GpsBroadcastReceiver;
import com.brabevel.testsupport.PointrTestSupport;
import com.google.android.gms.location.LocationResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** GPS tracking, GPS geofencing and location sharing behind the licence check, with the sample venue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PositioningJobsTest {

    private MainActivity activity;
    /**
     * Filled by onLocationCalculated on whatever thread the SDK calls it from; LinkedBlockingQueue
     * lets the test thread wait on it with a timeout.
     */
    private final BlockingQueue<CalculatedLocation> locations = new LinkedBlockingQueue<>();
    private final BlockingQueue<GeofenceEvent> events = new LinkedBlockingQueue<>();
    /**
     * Only the calculated location is recorded; both tests ignore the other callbacks.
     */
    private final PositionManager.Listener positions = new PositionManager.Listener() {
        @Override public void onLocationCalculated(CalculatedLocation location) { locations.add(location); }
        @Override public void onGeolocationCalculated(GeoPosition geoPosition) { }
        @Override public void onLevelChanged(int newLevel) { }
        @Override public void onPositionIsFading() { }
        @Override public void onPositionIsLost() { }
        @Override public void onStateChanged(EnumSet<PositionManager.State> state) { }
    };
    private final GeofenceManager.Listener geofences = new GeofenceManager.Listener() {
        @Override public void onEnterFacility(Facility facility) { }
        @Override public void onExitFacility(Facility facility) { }
        @Override public void onEvent(GeofenceEvent event) { events.add(event); }
        // Refers to the regions field declared below; that works because the field is read only
        // when the callback runs, after construction is done.
        @Override public void onGeofenceRegionsUpdated() { regions.add(Boolean.TRUE); }
    };
    /**
     * Gets one element per geofence region update; the first test waits up to 15 s on it before
     * sending a location, so the GPS regions can be loaded first.
     */
    private final BlockingQueue<Boolean> regions = new LinkedBlockingQueue<>();

    @Before
    public void startBehindTheLicenceCheck() throws Exception {
        PointrTestSupport.reset();
        // setup() drives the activity through create, start and resume, so the Cordova host exists
        // before the bridge wraps it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PluginBridge bridge = new PluginBridge(activity);
        // Uses the other test class's helper, which merges these three sections' keys over the
        // asset configuration and stores the result before start.
        PositioningPluginTest.useBackendWith(activity, "{\"positionManagerConfiguration\": {\"isGpsTrackingEnabled\": true},"
                + " \"geofenceManagerConfiguration\": {\"isGpsGeofencingEnabled\": true, \"geofencingServiceType\": \"pointr\"},"
                + " \"locationSharingConfiguration\": {\"isOnlineLocationSharingEnabled\": true}}");
        PointrTestSupport.behindLicenceCheck(activity);
        // startPointr must answer with success within 20000 ms; every later getPointr() call
        // depends on the SDK having started.
        assertTrue(bridge.await(bridge.exec("PointrPlugin", "startPointr", "[]"), 20000).success);
        Pointr.getPointr().getPositionManager().addListener(positions);
        Pointr.getPointr().getGeofenceManager().addListener(geofences);
    }

    @After
    public void removeListeners() {
        // Guards the case where setup failed before start, when Pointr or its position manager may
        // be null.
        if (Pointr.getPointr() != null && Pointr.getPointr().getPositionManager() != null) {
            Pointr.getPointr().getPositionManager().removeListener(positions);
            Pointr.getPointr().getGeofenceManager().removeListener(geofences);
        }
    }

    @Test
    public void aGpsFixBecomesAPositionAndEntersTheVenuesGpsGeofence() throws Exception {
        // GPS tracking on: the position manager's broadcast to GpsBroadcastReceiver scheduled the tracking jobs
        JobScheduler jobs = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Up to 200 rounds of idling the main looper and sleeping 100 ms, about 20 s, ending early
        // once two jobs are pending; idling runs what the start posted to the main thread.
        for (int i = 0; i < 200 && jobs.getAllPendingJobs().size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(2, jobs.getAllPendingJobs().size());
        // Only the first pending job's service is checked against GpsTrackingService.
        assertEquals(GpsTrackingService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        // the GPS geofence regions come with the global data the backend serves after start
        regions.poll(15, TimeUnit.SECONDS);
        // Provider "fused", 8 m accuracy and the current time; the test expects these coordinates
        // to fall inside the GPS geofence whose event id is 7001.
        Location fix = new Location("fused");
        fix.setLatitude(51.49983);
        fix.setLongitude(-0.11964);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        // The receiver is called directly with this action and the location result under the extra
        // key, so it runs synchronously on the test thread instead of going through the broadcast
        // system.
        Intent intent = new Intent(activity, GpsBroadcastReceiver.class)
                .setAction("com.google.android.gms.location.sample.locationupdatespendingintent.action.PROCESS_UPDATES")
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(fix)));
        new GpsBroadcastReceiver().onReceive(activity, intent);

        CalculatedLocation location = locations.poll(10, TimeUnit.SECONDS);
        assertNotNull(location);
        // Latitude, longitude and accuracy must come through unchanged, within 1e-9 and 1e-6.
        assertEquals(51.49983, location.getLatitude(), 1e-9);
        assertEquals(-0.11964, location.getLongitude(), 1e-9);
        assertEquals(8f, location.getAccuracy(), 1e-6f);

        // The geofence event arrives separately from the location, so it gets its own 10 s wait.
        GeofenceEvent event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(event);
        assertEquals(7001, event.getId());
    }

    @Test
    public void aSharingSessionIsStartedAndTheQueriesAnswerFromWhatTheManagerHolds() throws Exception {
        LocationSharingManager sharing = Pointr.getPointr().getLocationSharingManager();
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        // Name "walk", 600, manual notification, share direction and one subscriber "friend-1";
        // either callback path puts one string in answers, so a failure shows up as the "failed
        // ..." text in the assertion message.
        sharing.startSharingSession("walk", 600, new SessionSharingCallback() {
            @Override public void onSessionStarted(String sessionId, String shareContent) { answers.add(sessionId + " " + shareContent); }
            @Override public void onSessionFailed(String error) { answers.add("failed " + error); }
        }, LocationSharingNotificationType.Manual, LocationSharingDirection.Share, Collections.singletonList("friend-1"));
        String started = answers.poll(15, TimeUnit.SECONDS);
        assertNotNull(started);
        // The started answer is the session id, a space, then share content that must hold the
        // session name as JSON.
        assertTrue(started, started.startsWith("session-1 ") && started.contains("\"name\":\"walk\""));

        BlockingQueue<List<LocationSharingSubscriberData>> subscribers = new LinkedBlockingQueue<>();
        sharing.getSubscribers(subscribers::add);
        // If no list arrives within 15 s, poll returns null and get(0) throws, which fails the
        // test at this point.
        LocationSharingSubscriberData session = subscribers.poll(15, TimeUnit.SECONDS).get(0);
        assertEquals("session-1", session.getToken());
        assertEquals("friend-1", session.getSubscribers().get(0).getExternalIdentifier());

        // the own device's latest position, from the position engine
        sharing.setExternalUserId("me");
        ((PositionManagerImpl) Pointr.getPointr().getPositionManager()).onPositionCalculated(new Position(0.4f, 0.6f, 2f, 1));
        // the engine hands it on without a heading, as it came in
        CalculatedLocation own = locations.poll(10, TimeUnit.SECONDS);
        // x passes through unchanged from the Position handed to onPositionCalculated.
        assertEquals(0.4f, own.getX(), 1e-6f);
        assertEquals(-999, own.getOrientation());
        BlockingQueue<List<OnlineLocationData>> online = new LinkedBlockingQueue<>();
        // Asks for all peer types with 60; the answer goes to the callback, which adds it to the
        // queue.
        sharing.getLocations(LocationSharingPeerType.All, 60, online::add);
        List<OnlineLocationData> seen = online.poll(15, TimeUnit.SECONDS);
        // There is exactly one entry: the device's own location under the external user id set
        // just before, with the floor taken from the Position's last argument, 1.
        assertEquals(1, seen.size());
        assertEquals("me", seen.get(0).getUsername());
        assertEquals(0.4f, seen.get(0).getX(), 1e-6f);
        assertEquals(1, seen.get(0).getFloor());

        // After stopping, the subscriber list must be empty, and answers must hold nothing more,
        // which shows the session callback was not called a second time.
        sharing.stopSharingSession("session-1");
        sharing.getSubscribers(subscribers::add);
        assertTrue(subscribers.poll(15, TimeUnit.SECONDS).isEmpty());
        assertNull(answers.poll());
    }
}
