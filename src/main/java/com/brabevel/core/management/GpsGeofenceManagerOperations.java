/*
 * Turns stored geofence regions into enter and exit notifications for registered listeners, using
 * one of two modes picked from configuration or from persisted flags: Google Play services
 * geofencing, or its own distance checks against each calculated location. startGeofencing reads
 * the configuration, subscribes to position, data and broadcast callbacks, restores persisted
 * state and, in Google mode, registers the regions nearest the device, up to a limit. Location
 * updates re-register that set after the device moves far enough, and finished global geofence
 * downloads reload the regions. Google transitions pass through per-geofence records that hold
 * back repeats; held-back events are rechecked by a one-minute timer, and listeners get each event
 * on a new thread.
 */
package com.brabevel.core.management;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.brabevel.GpsGeofenceEventRunnable;
import com.brabevel.GpsGeofenceListenerRunnable;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.dataaccess.models.geofence.GeofenceEvent;
import com.brabevel.core.dataaccess.models.geofence.GeofenceEventType;
import com.brabevel.core.dataaccess.models.geofence.GeofenceRecord;
import com.brabevel.core.dataaccess.models.geofence.GoogleGeofenceTransitionType;
import com.brabevel.core.dataaccess.models.geofence.PointrGeofence;
import com.brabevel.core.dataaccess.models.geofence.PointrGeofenceEvent;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.management.interfaces.DataManager;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.positioning.gps.GeofencingServiceType;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.GeoPosition;
import com.brabevel.core.receiver.GpsGeofenceBroadcastReceiver;
import com.brabevel.GeofenceStore;
import com.brabevel.GeofenceUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Semaphore;

public final class GpsGeofenceManagerOperations
        implements PositionManager.Listener, DataManager.Listener, GpsGeofenceBroadcastReceiver.GeofenceListener {
    /**
     * Created on the first getInstance call and then shared by every caller.
     */
    private static GpsGeofenceManagerOperations instance = null;
    /**
     * Distance in meters the device must move away from lastLocation before the nearest set is
     * recomputed; only the Google branch of startGeofencing replaces it from configuration.
     */
    private static int shuffleThresholdMeters = 100000; // configuration will override this value
    /**
     * Minimum gap between two same-direction transitions of one geofence before the second is
     * reported; configuration gives seconds, so 30 becomes 30000. It stays 0 unless the Google
     * branch of startGeofencing assigns it, and with 0 any positive gap passes.
     */
    private static int eventThresholdMillis; // configuration will override this value
    /**
     * Upper bound on how many regions selectNearestGeofences returns for one Google registration.
     */
    private static int geofenceRegisterLimit = 100; // configuration will override this value
    @Dependency
    private Context context;
    @Dependency
    private Storage storage;
    /**
     * Only created on the Google paths of startGeofencing, so addGeofences and removeGeofences may
     * only run in Google mode.
     */
    private GeofencingClient geofencingClient;
    /**
     * Every known region keyed by its identifier, rebuilt by loadGeofenceRegions and read under
     * regionsLock; notifyGeofenceEvents looks regions up here by the id a transition carries.
     */
    private Map<Long, PointrGeofence> geofenceRegions;
    /**
     * Google Geofence objects built from the current selection; buildGeofencingRequest copies them
     * into each request.
     */
    private List<Geofence> googleGeofences;
    /**
     * Selection from the last registration attempt that found regions; onLocationCalculated
     * compares it with a fresh selection to decide whether to re-register.
     */
    private List<PointrGeofence> registeredGeofences;
    private PendingIntent pendingIntent;
    // Indicates the location when we last called google geofencing to set region
    private Location lastLocation;
    // Location updates might come concurrently or can be super frequent
    private final Object locationLock = new Object();
    /**
     * Action set on the broadcast intent that Play services fires for every transition.
     */
    private final String geofenceAction = "startGpsGeofencing";
    private final Object ignoredEventsLock = new Object();
    /**
     * Transitions held back by updateGeofenceState, keyed by geofence id, so a newer event for the
     * same id replaces the older one; persisted in onGeofenceEvent and restored by
     * loadFromStorage.
     */
    private Map<String, PointrGeofenceEvent> ignoredEvents;
    /**
     * Non-null while the recheck timer is scheduled, which stops scheduleIgnoredEventCheck from
     * starting a second timer.
     */
    private TimerTask eventTimerTask;

    private final Object recordsLock = new Object();
    /**
     * Per-geofence state keyed by id: current state plus the times of the last enter and exit,
     * used to hold back repeated transitions.
     */
    private Map<String, GeofenceRecord> geofenceRecords;

    private final Object regionsLock = new Object();

    /**
     * One permit serialises Google add and remove calls; the permit is released in the task's
     * success or failure callback, or on an early return, so the next call blocks until the
     * previous Play services task has finished.
     */
    private Semaphore semaphore = new Semaphore(1);

    /**
     * Null whenever nobody is subscribed; the copy-on-write set lets notification iterate while
     * listeners are added or removed.
     */
    private Set<Listener> listeners;

    /**
     * Set from configuration, or from the persisted flag when configuration disables GPS
     * geofencing; location updates are ignored while it is false.
     */
    private boolean gpsGeofencingEnabled = false;

    /**
     * Google until startGeofencing or the persisted mode says otherwise; it decides between
     * distance checks and Google registration on each location and data update.
     */
    private GeofencingServiceType serviceType = GeofencingServiceType.google;

    // regions to determine when we exit these regions when using pointr service
    private List<PointrGeofence> enteredRegions = new ArrayList<>();
    /**
     * Guards enteredRegions; checkEnteringRegions changes that list without locking, so it must
     * run while this lock is held.
     */
    private final Object enteredRegionsLock = new Object();
    /**
     * Persists the enabled flag, the chosen mode, records, held-back events and entered regions
     * under the app's files directory.
     */
    private GeofenceStore storageHelper;

    private GpsGeofenceManagerOperations() {
        geofenceRegions = new HashMap<>();
        ignoredEvents = new HashMap<>();
        googleGeofences = new ArrayList<>();
        geofenceRecords = new HashMap<>();
        registeredGeofences = new CopyOnWriteArrayList<>();

        // Must run before the next line, because the context used to find the files directory is
        // an injected field.
        Injector.satisfyDependencies(this);

        storageHelper = Injector.objectForClass(GeofenceStore.class, context.getFilesDir().getAbsolutePath());
    }

    public static GpsGeofenceManagerOperations getInstance() {
        if (instance == null) {
            instance = new GpsGeofenceManagerOperations();
        }

        return instance;
    }

    /**
     * Each configuration check returns early with nothing changed. Configuration that enables GPS
     * geofencing wins and is persisted; otherwise the mode is restored from the flag and mode
     * saved by an earlier run. Pointr mode only restores entered regions, because its work happens
     * on each location update. Google mode restores records and held-back events, creates the
     * client and registers regions right away, using the first regions when no location is known
     * yet.
     */
    public final void startGeofencing() {
        Plog.i("+ Start");

        if (Pointr.getPointr()== null){
            Plog.w("Pointr instance is not ready yet. You should give context to pointr.");
            return;
        }

        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        if (configurationManager == null) {
            Plog.w("Cannot start geofencing, Configuration Manager is null");
            return;
        }

        CoreConfiguration configuration = configurationManager.getCurrentConfiguration();

        if (!configuration.getGeofenceManagerConfig().getIsEnabled())
            return;

        // register to relevant data sources now, details will be taken care of inside respective callbacks
        registerListeners();

        if (configuration.getGeofenceManagerConfig().getIsGpsGeofencingEnabled()) {
            storageHelper.writeFlag("isGpsGeofencingEnabled");
            gpsGeofencingEnabled = true;

            if (configuration.getGeofenceManagerConfig().getGeofencingServiceType() == GeofencingServiceType.pointr) {
                // restore the regions we were inside of before position starts updating
                loadEnteredRegions();

                storageHelper.setGeofenceType(GeofencingServiceType.pointr);
                serviceType = GeofencingServiceType.pointr;

                return;
            } // else fall back to google implementation

            // Read only for Google mode; Pointr mode's distance checks use none of these three
            // values.
            eventThresholdMillis = configuration.getGeofenceManagerConfig().getThresholdForProcessingGeofenceEventInSeconds() * 1000;
            shuffleThresholdMeters = configuration.getGeofenceManagerConfig().getThresholdForShufflingNearestGeofenceRegionsInMeters();
            geofenceRegisterLimit = configuration.getGeofenceManagerConfig().getNumberOfGeofencesToRegisterToGoogleGeofencingApi();

            // Restores records and held-back events first, so transitions fired by the new
            // registration are compared against earlier state.
            loadFromStorage();

            // select the nearest geofences right now
            geofencingClient = LocationServices.getGeofencingClient(context);
            registerGoogleGeofences();

            storageHelper.setGeofenceType(GeofencingServiceType.google);
            serviceType = GeofencingServiceType.google;
        } else {
            // check for the previous state that we are already using gps geofencing
            gpsGeofencingEnabled = storageHelper.readFlag("isGpsGeofencingEnabled");

            if (gpsGeofencingEnabled) {
                serviceType = storageHelper.getGeofenceType();

                if (serviceType == GeofencingServiceType.pointr){
                    loadEnteredRegions();
                    storageHelper.setGeofenceType(GeofencingServiceType.pointr);

                    return;
                } // else fall back to google

                geofencingClient = LocationServices.getGeofencingClient(context);
                loadFromStorage();

                registerGoogleGeofences();
            }
        }
    }

    /**
     * Subscribes only when configuration enables GPS geofencing; a missing position or data
     * manager only drops that source, while the remaining ones are still subscribed.
     */
    private void registerListeners() {
        Pointr pointr = Pointr.getPointr();
        if (pointr == null) {
            Plog.e("Cannot access pointr, this should not happen! Geofencing won't work as expected.");
            return;
        }
        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        if (configurationManager == null) {
            Plog.w("Cannot register geofencing listeners, Configuration Manager is null");
            return;
        }

        CoreConfiguration configuration = configurationManager.getCurrentConfiguration();

        if (!configuration.getGeofenceManagerConfig().getIsGpsGeofencingEnabled())
            return;

        if (serviceType == GeofencingServiceType.google) {
            GpsGeofenceBroadcastReceiver.registerListener(this);
        }

        PositionManager positionManager = pointr.getPositionManager();
        if (positionManager == null) {
            Plog.w("Cannot access position manager, some parts of geofencing may not work as expected.");
        } else {
            positionManager.addListener(this);
        }

        DataManager dataManager = pointr.getDataManager();
        if (dataManager == null) {
            Plog.w("Cannot access data manager, some parts of geofencing may not work as expected.");
        } else {
            dataManager.addListener(this);
        }
    }

    /**
     * will register to google geofencing api and before doing this will select the nearest geofences.
     */
    private void registerGoogleGeofences() {
        try {
            // Serialize registering and removing of google geofences
            semaphore.acquire();

            List<PointrGeofence> nearest = selectNearestGeofences();

            if (nearest == null || nearest.isEmpty()) {
                Plog.i("No geofences retrieved yet. Will not start gps geofencing");
                semaphore.release();
                return;
            }

            // Recorded before the permission check and before Play services answers, so a later
            // comparison sees this selection even if the registration fails.
            registeredGeofences = nearest;
            // Build google geofence objects here
            googleGeofences.clear();
            for (PointrGeofence pointrGeofence : nearest) {
                googleGeofences.add(new Geofence.Builder()
                        .setRequestId(String.valueOf(pointrGeofence.getIdentifier()))
                        .setCircularRegion(
                                pointrGeofence.getEnclosingCircleCenter().getLatitude(),
                                pointrGeofence.getEnclosingCircleCenter().getLongitude(),
                                (float) pointrGeofence.getEnclosingCircleRadius())
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                                Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build());
            }

            // google geofencing needs fine location permission
            boolean permissionGranted = ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!permissionGranted) {
                Plog.w("Gps Geofencing wont work, you have to give permission to location.");
                // Cleared so no half-built list stays in place while permission is missing.
                googleGeofences.clear();
                semaphore.release();
                return;
            }

            geofencingClient.addGeofences(buildGeofencingRequest(), getGeofencePendingIntent())
                    .addOnSuccessListener(new OnSuccessListener() {
                        @Override
                        public final void onSuccess(Object obj) {
                            // triggered when geofences are added successfully
                            Plog.v("Geofences added");
                            // Geofences added
                            semaphore.release();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public final void onFailure(Exception exception) {
                            // triggered when exception occurs while adding geofences
                            Plog.w("Exception while adding geofences - " + exception.getMessage());
                            // Geofences could not be added
                            semaphore.release();
                        }
                    });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * One cached intent is used both to add and to remove geofences, so removeGoogleGeofences
     * removes exactly the set this class registered.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent areIntent = new Intent(context, GpsGeofenceBroadcastReceiver.class);
        areIntent.setAction(geofenceAction);

        // FLAG_UPDATE_CURRENT specifies that if a previous
        // PendingIntent already exists, then the current one
        // should replace it with the new data sent
        pendingIntent = PendingIntent.getBroadcast(context, 0, areIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    // Specify geofences and initial triggers
    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // We need this for triggering events when device is already inside geofence
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        // Passes a snapshot, so the builder never holds googleGeofences itself, which the next
        // registration clears.
        builder.addGeofences(new ArrayList<>(googleGeofences));
        return builder.build();
    }

    /**
     * Removes every geofence tied to the shared pending intent, not single ids, and takes the same
     * permit so a following registration waits until the removal has finished.
     */
    private void removeGoogleGeofences() {
        try {
            // Serialize registering and removing of google geofences
            semaphore.acquire();

            geofencingClient.removeGeofences(getGeofencePendingIntent())
                    .addOnSuccessListener(new OnSuccessListener() {
                        @Override
                        public final void onSuccess(Object obj) {
                            // Geofences removed
                            Plog.i("Geofences removed");
                            semaphore.release();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public final void onFailure(Exception exception) {
                            // Failed to remove geofences
                            Plog.w("Geofences could not be removed");
                            semaphore.release();
                        }
                    });
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onGeofenceEvent(final List<String> ids, final int geofenceTransition) {
        synchronized (this) {
            for (String id : ids) {
                GeofenceRecord record;

                synchronized (recordsLock) {
                    if (!geofenceRecords.containsKey(id)) {
                        record = new GeofenceRecord();
                    } else {
                        GeofenceRecord value = geofenceRecords.get(id);
                        record = value;
                    }
                }

                // Only code 1 (enter) means Inside; exit, dwell or any other code counts as
                // Outside.
                GeofenceRecord.GeofenceState newState = geofenceTransition == 1 ? GeofenceRecord.GeofenceState.Inside : GeofenceRecord.GeofenceState.Outside;

                boolean isChanged = record.currentState != newState;

                if (isChanged) {
                    Plog.v("State is changed");

                    long currentTime = System.currentTimeMillis();
                    PointrGeofenceEvent geofenceEvent = new PointrGeofenceEvent(id, toGoogleTransitionType(geofenceTransition), currentTime);

                    boolean shouldNotify = updateGeofenceState(record, geofenceEvent);

                    if (shouldNotify) {
                        Plog.v("Notifying of event");
                        notifyGeofenceEvents(Long.valueOf(id), geofenceTransition);
                    }
                } else {
                    Plog.v("State is same, no need to do anything");
                }
            }

            Plog.v("- saving necessary google variables to internal storage");
            // Recreated here because this callback can run before any path that sets it.
            if  (storageHelper == null) {
                storageHelper = Injector.objectForClass(GeofenceStore.class, context.getFilesDir().getAbsolutePath());
            }

            synchronized (ignoredEventsLock) {
                if (!ignoredEvents.isEmpty())
                    storageHelper.setIgnoredEvents(ignoredEvents);
            }

            synchronized (recordsLock) {
                if (!geofenceRecords.isEmpty())
                    storageHelper.setGeofenceRecords(geofenceRecords);
            }
        }
    }

    /**
     * Updates the state of the geofence and will return whether we need to send event or not.
     *
     * @return true if we should send the event.
     */
    private boolean updateGeofenceState(GeofenceRecord record, PointrGeofenceEvent geofenceEvent) {
        boolean shouldSendEvent;

        // Dwell is not supported right now, discard event
        if (geofenceEvent.transitionType == toGoogleTransitionType(Geofence.GEOFENCE_TRANSITION_DWELL)) {
            Plog.w("Dwell not supported yet, discard");
            return false;
        }

        long diff = -1;

        if (geofenceEvent.transitionType == toGoogleTransitionType(Geofence.GEOFENCE_TRANSITION_ENTER)) {
            diff = geofenceEvent.timestamp - record.lastEnter;
            record.lastEnter = geofenceEvent.timestamp;
        } else if (geofenceEvent.transitionType == toGoogleTransitionType(Geofence.GEOFENCE_TRANSITION_EXIT)) {
            diff = geofenceEvent.timestamp - record.lastExit;
            record.lastExit = geofenceEvent.timestamp;
        } else {
            Plog.w("Unexpected geofencing event state (" + geofenceEvent.transitionType + ")");
        }

        synchronized (recordsLock) {
            // Stored before the decision, so a freshly created record is tracked even when its
            // first event is held back.
            geofenceRecords.put(geofenceEvent.geofenceId, record);
        }

        shouldSendEvent = diff > eventThresholdMillis;

        if (!shouldSendEvent) {
            Plog.v("Event is too soon, ignored, puttting to ignored events:" + geofenceEvent.geofenceId);
            synchronized (ignoredEventsLock) {
                ignoredEvents.put(geofenceEvent.geofenceId, geofenceEvent);
            }

            // Starts the recheck timer if none is running; held-back events are released only by
            // that timer.
            scheduleIgnoredEventCheck();
        } else {
            Plog.v("Updating state of record");
            if (geofenceEvent.transitionType == toGoogleTransitionType(Geofence.GEOFENCE_TRANSITION_ENTER)) {
                record.currentState = GeofenceRecord.GeofenceState.Inside;
            } else if (geofenceEvent.transitionType == toGoogleTransitionType(Geofence.GEOFENCE_TRANSITION_EXIT)) {
                record.currentState = GeofenceRecord.GeofenceState.Outside;
            } else {
                record.currentState = GeofenceRecord.GeofenceState.Unknown;
            }

            synchronized (recordsLock) {
                geofenceRecords.put(geofenceEvent.geofenceId, record);
            }
        }

        return shouldSendEvent;
    }

    // Returns at most geofenceRegisterLimit geofences, the nearest to the last location when it is known
    private List<PointrGeofence> selectNearestGeofences() {
        // Works on a snapshot, so the lock is not held while distances are computed. Empty regions
        // trigger one reload from Storage; if that is still empty, an empty list is returned. With
        // a limit of 100, 250 regions make GeofenceUtils pick 100 (by distance to lastLocation
        // when it is known), while 80 regions are all returned as they are.
        Map<Long, PointrGeofence> clone;

        synchronized (regionsLock) {
            clone = new HashMap<>(geofenceRegions);
        }

        if (clone.isEmpty()) {
            Plog.i("The geofence regions weren't loaded, loading again from storage.");

            loadGeofenceRegions();

            synchronized (regionsLock) {
                if (geofenceRegions == null || geofenceRegions.isEmpty()) {
                    Plog.i("No geofence regions found to shuffle. Won't be able to do gps geofence.");
                    return new ArrayList<>();
                }

                clone = new HashMap<>(geofenceRegions);
            }
        }

        List<PointrGeofence> nearestGeofences = new ArrayList<>();
        if (clone.size() > geofenceRegisterLimit) {
            synchronized (locationLock) {
                if (lastLocation != null) {
                    nearestGeofences = GeofenceUtils.getNearestGeofences(geofenceRegisterLimit , lastLocation, clone);
                } else {
                    nearestGeofences = GeofenceUtils.getFirstGeofences(clone, geofenceRegisterLimit);
                }
            }
        } else {
            nearestGeofences = new ArrayList<>(clone.values());
        }

        return nearestGeofences;
    }

    /**
     * At most one timer exists: it runs at once and then every 60 seconds. A run that finds
     * nothing held back cancels the timer and clears eventTimerTask, so the next held-back event
     * starts a new one.
     */
    private void scheduleIgnoredEventCheck() {
        synchronized (this) {
            if (eventTimerTask == null) {
                final Timer timer = new Timer();

                eventTimerTask = new TimerTask() {
                    @Override
                    public final void run() {
                        synchronized (ignoredEventsLock) {
                            if (ignoredEvents.isEmpty()) {
                                timer.cancel();
                                timer.purge();
                                eventTimerTask = null;
                                return;
                            }
                        }

                        List<PointrGeofenceEvent> eventsToCheckThenRemove = new ArrayList<>();

                        // Loop through events and see if they pass the threshold
                        synchronized (ignoredEventsLock) {
                            for (Map.Entry<String, PointrGeofenceEvent> eventEntry : ignoredEvents.entrySet()) {
                                PointrGeofenceEvent event = eventEntry.getValue();

                                GeofenceRecord record;
                                synchronized (recordsLock) {
                                    record = GpsGeofenceManagerOperations.this.geofenceRecords.get(event.geofenceId);
                                }

                                // An event without a record can never be checked, so it is dropped
                                // rather than kept forever.
                                if (record == null) {
                                    Plog.w("This should not happen. Means there is no geofence associated with this event. So we add this to events to remove");
                                    eventsToCheckThenRemove.add(event);
                                    continue;
                                }

                                // An enter only matters while the record says Outside, and an exit
                                // only while it says Inside; anything else, including dwell or
                                // unknown types, is already settled and gets dropped.
                                boolean eventDiffersFromRecordState =
                                        (event.transitionType.getValue() == Geofence.GEOFENCE_TRANSITION_ENTER && record.currentState == GeofenceRecord.GeofenceState.Outside) ||
                                        (event.transitionType.getValue() == Geofence.GEOFENCE_TRANSITION_EXIT && record.currentState == GeofenceRecord.GeofenceState.Inside);

                                if (!eventDiffersFromRecordState) {
                                    // Done with this event, add to remove list
                                    eventsToCheckThenRemove.add(event);
                                    continue;
                                }

                                long currentTime = System.currentTimeMillis();
                                // Measured against the opposite transition, unlike
                                // updateGeofenceState. Example: a held-back enter, lastExit
                                // 1000000, threshold 30000; at 1040000 the gap is 40000, so the
                                // state is set and listeners are notified. At 1020000 the event
                                // waits for the next run.
                                boolean eventAllowed = currentTime - (event.transitionType == toGoogleTransitionType(Geofence.GEOFENCE_TRANSITION_ENTER) ? record.lastExit : record.lastEnter) > eventThresholdMillis;

                                // Event is now ready for processing, dispatch and set state, then allow cleanup below
                                if (eventAllowed) {
                                    if (event.transitionType == toGoogleTransitionType(Geofence.GEOFENCE_TRANSITION_ENTER)) {
                                        record.currentState = GeofenceRecord.GeofenceState.Inside;
                                    } else if (event.transitionType == toGoogleTransitionType(Geofence.GEOFENCE_TRANSITION_EXIT)) {
                                        record.currentState = GeofenceRecord.GeofenceState.Outside;
                                    } else {
                                        record.currentState = GeofenceRecord.GeofenceState.Unknown;
                                    }

                                    notifyGeofenceEvents(Long.valueOf(event.geofenceId), event.transitionType.ordinal());

                                    // Done with this event, add to remove list
                                    eventsToCheckThenRemove.add(event);
                                    continue;
                                }
                            }
                        }

                        // Cleanup outside of loop above to avoid concurrent modification exception
                        for (PointrGeofenceEvent event : eventsToCheckThenRemove) {
                            synchronized (ignoredEventsLock) {
                                ignoredEvents.remove(event.geofenceId);
                            }
                        }
                    }
                };

                timer.schedule(eventTimerTask, 0, 60 * 1000);
            }
        }
    }


    /**
     * Checks the list of entered regions to understand if we exited a venue and in this case fires
     * exit event and removes that exited region from the list.
     *
     * After removing the exited regions, iterates in all available geofence regions and see if we
     * entered new regions and if so adds the entered region to the list and fires enter event.
     *
     * After every check we persist the list of entered regions which might have changed.
     *
     * @param location        location to check our exit venues and enter venues againts.
     */
    private void checkEnteredRegions(Location location) {
        synchronized (enteredRegionsLock) {
            if (!enteredRegions.isEmpty()) {
                List<PointrGeofence> exitedRegions = new ArrayList<>();
                for (PointrGeofence region : enteredRegions) {
                    Location regionLocation = new Location("");
                    regionLocation.setLatitude(region.getEnclosingCircleCenter().getLatitude());
                    regionLocation.setLongitude(region.getEnclosingCircleCenter().getLongitude());

                    float distanceBetweenLocations = location.distanceTo(regionLocation);
                    if (distanceBetweenLocations <= region.getEnclosingCircleRadius())
                        continue;

                    // keep track of all events that are exited and remove them at once from entered regions list
                    notifyGeofenceEvents(region.getIdentifier(), Geofence.GEOFENCE_TRANSITION_EXIT);
                    exitedRegions.add(region);
                }

                if (!exitedRegions.isEmpty())
                    enteredRegions.removeAll(exitedRegions);
            }

            // Called while enteredRegionsLock is still held, because checkEnteringRegions adds to
            // enteredRegions without its own lock.
            checkEnteringRegions(location);
        }

        synchronized (enteredRegionsLock) {
            // persist the current list
            GeofenceStore storage = this.storageHelper;
            // store entered geofences into storage which will help us to check exits when user closes
            // app and opens it again later.
            storage.writeList("listOfPointrGeofences", new ArrayList<PointrGeofence>(enteredRegions));
        }
    }

    /**
     * For every location update, iterates in all geofence regions and marks them
     * as entered when we are close enough to the region.
     * @param location        location to check entering in geofence regions.
     */
    private void checkEnteringRegions(Location location) {
        // Notifies enter for each region the location lies strictly inside and that is not already
        // listed; contains relies on PointrGeofence equality. Regions are read from a snapshot so
        // regionsLock is not held during the loop.
        Map<Long, PointrGeofence> clone;
        synchronized (regionsLock) {
            clone = new HashMap<>(geofenceRegions);
        }
        Set<Map.Entry<Long, PointrGeofence>> entrySet = clone.entrySet();
        for (Map.Entry<Long, PointrGeofence> entry : entrySet) {
            PointrGeofence pointrGeofence = entry.getValue();
            Location regionLocation = new Location("");
            regionLocation.setLatitude(pointrGeofence.getEnclosingCircleCenter().getLatitude());
            regionLocation.setLongitude(pointrGeofence.getEnclosingCircleCenter().getLongitude());

            float distanceBetweenLocations = location.distanceTo(regionLocation);
            if (distanceBetweenLocations < pointrGeofence.getEnclosingCircleRadius()
                    && !enteredRegions.contains(pointrGeofence)) {
                notifyGeofenceEvents(pointrGeofence.getIdentifier(), Geofence.GEOFENCE_TRANSITION_ENTER);
                // add this new entered venue to the list
                enteredRegions.add(pointrGeofence);
            }
        }
    }

    /**
     * Will fill necessary variables to continue from previous geofencing actions.
     */
    private void loadFromStorage() {
        // A read failure is logged and leaves the in-memory map as it was, and an empty result
        // does the same. Restored held-back events are cleared from storage at once and the timer
        // is started to recheck them; onGeofenceEvent writes them back on its next run.
        Plog.v("- filling necessary variables for google from internal storage");
        if (storageHelper == null) {
            storageHelper = Injector.objectForClass(GeofenceStore.class, context.getFilesDir().getAbsolutePath());
        }

        Map<String, GeofenceRecord> tempMap = new HashMap<>();
        try {
            tempMap = storageHelper.getGeofenceRecords();
        } catch (Exception e) {
            Plog.w("Could not convert map from storage");
        }

        if (!tempMap.isEmpty()) {
            synchronized (recordsLock) {
                geofenceRecords = new HashMap<>(tempMap);
            }
        }

        Map<String, PointrGeofenceEvent> tempEvents = new HashMap<>();
        try {
            tempEvents = storageHelper.getIgnoredEvents();
        } catch (Exception e) {
            Plog.w("Could not convert list from storage");
        }

        if (!tempEvents.isEmpty()) {
            synchronized (ignoredEventsLock) {
                ignoredEvents = new HashMap<>(tempEvents);
            }

            resetIgnoredEventsStorage();
            scheduleIgnoredEventCheck();
        }
    }

    /**
     * Loads previously entered regions from storage.
     */
    private void loadEnteredRegions() {
        // A read failure or an empty result keeps the current list; only a non-empty result
        // replaces it, and a copy is stored.
        List<PointrGeofence> tempRegions = new ArrayList<>();
        try {
            tempRegions = storageHelper.getGeofences();
        } catch (Exception e) {
            Plog.w("Could not get list of entered events from storage");
        }

        if (!tempRegions.isEmpty()) {
            synchronized (enteredRegionsLock) {
                enteredRegions = new ArrayList<>(tempRegions);
            }
        }
    }

    /**
     * Replaces every region with the Storage copy, keyed by identifier, so a later duplicate
     * identifier overwrites an earlier one.
     */
    private void loadGeofenceRegions() {
        if (storage == null) {
            storage = Injector.objectForClass(Storage.class);
        }
        List<PointrGeofence> storageGeofences = storage.getGeofences();
        synchronized (regionsLock) {
            geofenceRegions.clear();
            for (PointrGeofence pointrGeofence : storageGeofences) {
                geofenceRegions.put(pointrGeofence.getIdentifier(), pointrGeofence);
            }
        }
    }

    /**
     * Writes an empty map over the stored held-back events.
     */
    private void resetIgnoredEventsStorage() {
        Plog.v("- resetting ignored events from storage");
        if (storageHelper == null) {
            storageHelper = Injector.objectForClass(GeofenceStore.class, context.getFilesDir().getAbsolutePath());
        }

        storageHelper.setIgnoredEvents(new HashMap<String, PointrGeofenceEvent>());
    }

    /**
     * Does nothing when the id is unknown, for example before regions are loaded. Otherwise it
     * notifies each event of the region whose date is valid and whose type maps to this transition
     * code, so one region can produce several notifications.
     */
    private void notifyGeofenceEvents(long id, int transition) {
        PointrGeofence pointrGeofence = null;

        synchronized (regionsLock) {
            if (geofenceRegions != null && !geofenceRegions.isEmpty()) {
                // regions may not be loaded yet
                pointrGeofence = geofenceRegions.get(id);
            }
        }

        if (pointrGeofence == null) {
            Plog.i("There were no geofences found matching this identifier. Will not notify");
            return;
        }

        for (GeofenceEvent event : pointrGeofence.getEvents()) {
            if (event.isValidDate() && toTransitionValue(event.getType()) == transition) {
                notifyListenersOfEvent(event);
            }
        }
    }

    /**
     * Other is treated as enter, so such events fire on entry; any value not listed here would
     * leave 0, which matches no transition code.
     */
    private static int toTransitionValue(GeofenceEventType googleTransitionType) {
        int transitionType = 0;
        switch (googleTransitionType) {
            case Enter:
                transitionType = Geofence.GEOFENCE_TRANSITION_ENTER;
                break;
            case Exit:
                transitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
                break;
            case Dwell:
                transitionType = Geofence.GEOFENCE_TRANSITION_DWELL;
                break;
            case Other:
                transitionType = Geofence.GEOFENCE_TRANSITION_ENTER;
                break;
        }

        return transitionType;
    }

    /**
     * Any code other than enter, exit or dwell becomes Unknown, which updateGeofenceState always
     * holds back while the threshold is 0 or more.
     */
    private static GoogleGeofenceTransitionType toGoogleTransitionType(int androidGeofenceTransitionType) {
        switch (androidGeofenceTransitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return GoogleGeofenceTransitionType.Enter;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return GoogleGeofenceTransitionType.Exit;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                return GoogleGeofenceTransitionType.Dwell;
            default:
                return GoogleGeofenceTransitionType.Unknown;
        }
    }

    /**
     * An empty snapshot always counts as changed, as does a size change or any key whose region is
     * missing or no longer equal. Example: before {1:A, 2:B} and after {1:A, 3:C} have the same
     * size, but key 2 is missing, so the result is true.
     */
    private boolean hasRegionsChanged(Map<Long, PointrGeofence> beforeRegions) {
        Map<Long, PointrGeofence> afterRegions;

        synchronized (regionsLock) {
            afterRegions = new HashMap<>(geofenceRegions);
        }

        boolean hasChanged = beforeRegions.isEmpty() || beforeRegions.size() != afterRegions.size();

        if (hasChanged)
            return true;

        for (Map.Entry<Long, PointrGeofence> beforeEntry : beforeRegions.entrySet()) {
            PointrGeofence after = afterRegions.get(beforeEntry.getKey());
            PointrGeofence before = beforeEntry.getValue();

            if (after == null || !after.equals(before)) {
                hasChanged = true;
                break;
            }
        }

        return hasChanged;
    }

    @Override
    public final void onLocationCalculated(CalculatedLocation location) {
        // Only latitude, longitude and the current time are copied; distance checks need nothing
        // else.
        Location androidLocation = new Location("");
        androidLocation.setLatitude(location.getLatitude());
        androidLocation.setLongitude(location.getLongitude());
        androidLocation.setTime(System.currentTimeMillis());

        if (gpsGeofencingEnabled) {
            // if we are configured to use pointr geofence logic
            if (serviceType == GeofencingServiceType.pointr) {
                checkEnteredRegions(androidLocation);

                // no need to register to google geofences
                return;
            }

            synchronized (locationLock) {
                // The first location re-registers, so the selection made without a location is
                // replaced by regions nearest this point.
                if (lastLocation == null) {
                    lastLocation = androidLocation;
                    removeGoogleGeofences();
                    registerGoogleGeofences();
                } else if (lastLocation.distanceTo(androidLocation) > shuffleThresholdMeters) {
                    lastLocation = androidLocation;
                    List<PointrGeofence> before = new ArrayList<>(registeredGeofences);
                    List<PointrGeofence> after = selectNearestGeofences();
                    // True means the identifiers differ, so re-registration happens only when the
                    // nearest set has changed.
                    boolean betweenChanges = isSameGeofenceSet(before, after);
                    if (betweenChanges) {
                        removeGoogleGeofences();
                        registerGoogleGeofences();
                    }
                }
            }
        } else {
            Plog.i("Gps is not enabled, will not start gps geofencing");
        }
    }

    /**
     * @return true when two sets have differences
     */
    private static boolean isSameGeofenceSet(List<PointrGeofence> before, List<PointrGeofence> after) {
        // Compares identifiers only. An empty earlier list or a size change counts as different;
        // otherwise each new identifier must appear in the earlier list. Example: before {1,2,3}
        // and after {1,2,4} differ because 4 is not found.
        if (before.isEmpty() || before.size() != after.size())
            return true;

        boolean hasChanged = false;
        for (PointrGeofence afterGeofence : after) {
            boolean found = false;
            long afterId = afterGeofence.getIdentifier();
            for (PointrGeofence pointrGeofence1 : before) {
                if (pointrGeofence1.getIdentifier() == afterId) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                hasChanged = true;
                break;
            }
        }

        return hasChanged;
    }

    @Override
    public final void onDataManagerStartDataManagementForVenue(Venue venue, Facility facility, boolean isPreloadOnly) {

    }

    @Override
    public final void onDataManagerEndProcessingDataForVenue(Venue venue, Facility facility, DataType dataType, boolean hasUpdate, boolean success, List<ErrorMessage> errorMessages) {

    }

    @Override
    public final void onDataManagerBeginProcessingGlobalData(DataType dataType, boolean isPreloadOnly) {

    }

    @Override
    public final void onDataManagerEndProcessingGlobalData(DataType dataType, boolean hasUpdate, boolean success) {
        // Only a successful global geofence update is handled; venue data and failed loads leave
        // the regions as they are.
        if (!success || !dataType.equals(DataType.GlobalGeofences))
            return;

        if (!gpsGeofencingEnabled) {
            Plog.i("The datamanagement is done but will not start gps geofencing, because gps" +
                    "is not enabled from configuration.");

            return;
        }

        Map<Long, PointrGeofence> beforeRegions;

        synchronized (regionsLock) {
            // A snapshot taken before the reload, so hasRegionsChanged can compare the old regions
            // with the new ones.
            beforeRegions = new HashMap<>(geofenceRegions);
        }

        loadGeofenceRegions();

        if (serviceType == GeofencingServiceType.pointr) {
            // regions can only be checked once a location is known
            if (lastLocation != null) {
                checkEnteredRegions(lastLocation);
            }
        } else {
            // The whole Google set is replaced, so the selection reflects the reloaded regions.
            removeGoogleGeofences();
            registerGoogleGeofences();
        }

        // Compared after re-registration, so listeners are told about new regions only once the
        // geofences are in place.
        boolean regionsHaveChanged = hasRegionsChanged(beforeRegions);

        if (regionsHaveChanged) {
            // Send event in case someone is interested
            notifyRegionsUpdated();
        }
    }

    @Override
    public final void onDataManagerBeginProcessingDataForVenue(Venue venue, Facility facility, DataType dataType, boolean isPreloadOnly) {

    }

    @Override
    public final void onDataManagerBeginProcessingMapUpdateForVenue(Venue venue, Facility facility, int map, DataType dataType, boolean isPreloadOnly) {

    }

    @Override
    public final void onDataManagerEndProcessingMapUpdateForVenue(Venue venue, Facility facility, int map, DataType dataType, boolean hasUpdate, boolean success, List<ErrorMessage> errors) {

    }

    @Override
    public final void onDataManagerCompleteAllForVenue(Venue venue, Facility facility, boolean success, boolean isPreloadOnly, List<ErrorMessage> errors) {

    }

    @Override
    public final void onLevelChanged(int newLevel) {

    }

    @Override
    public final void onStateChanged(EnumSet<PositionManager.State> state) {

    }

    @Override
    public final void onPositionIsFading() {

    }

    @Override
    public final void onPositionIsLost() {

    }

    @Override
    public final void onGeolocationCalculated(GeoPosition geolocation) {

    }

    @Override
    public final void onVenueReady(Venue venue) {

    }

    /**
     * Synchronized with removeListener so creating and clearing the set cannot interleave.
     */
    public final synchronized void addListener(Listener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<>();
        }

        listeners.add(listener);
    }

    public final synchronized void removeListener(Listener listener) {
        if (listeners != null) {
            listeners.remove(listener);

            // The set is set back to null when empty, which lets notification skip work when
            // nobody listens.
            if (listeners.size() == 0) {
                listeners = null;
            }
        }
    }

    private void notifyListenersOfEvent(GeofenceEvent event) {
        // Reads the field once, so a concurrent removeListener that sets it to null cannot break
        // the loop.
        Set<Listener> currentListeners = listeners;
        if (null != currentListeners) {
            for (Listener listener : currentListeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());

                // Each listener gets its own thread per event, so a slow listener does not delay
                // the others or the caller, and delivery order between listeners is not fixed.
                Thread t = new Thread(GpsGeofenceEventRunnable.create(listener, event));
                t.start();
            }
        }
    }

    /**
     * Calls the listener on the current thread and logs only after the callback returns.
     */
    public static void deliverGeofenceEvent(Listener listener, GeofenceEvent geofenceEvent) {
        listener.onGeofenceEventReceived(geofenceEvent);
        Plog.v("Done notifying" + listener.getClass().getSimpleName());
    }

    private void notifyRegionsUpdated() {
        Set<Listener> currentListeners = listeners;
        if (null != currentListeners) {
            for (Listener listener : currentListeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());

                Thread t = new Thread(GpsGeofenceListenerRunnable.create(listener));
                t.start();
            }
        }
    }

    /**
     * Calls the listener on the current thread and logs only after the callback returns.
     */
    public static void deliverRegionsUpdated(Listener listener) {
        listener.onGeofenceRegionsUpdated();
        Plog.v("Done notifying" + listener.getClass().getSimpleName());
    }

    /**
     * Callbacks may arrive on different threads, even for one listener, because each notification
     * starts a new thread.
     */
    public interface Listener {

        void onGeofenceEventReceived(GeofenceEvent geofenceEvent);

        void onGeofenceRegionsUpdated();
    }
}
