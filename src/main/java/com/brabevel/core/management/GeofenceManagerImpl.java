/*
 * Turns Bluetooth beacon sightings and GPS geofence callbacks into facility enter, exit and event
 * notifications for registered listeners. Beacon discoveries reach enterFacility, which votes over
 * a ten-second window of sightings before accepting a change of facility. It then updates the
 * IN/OUT state, persists the detection time and schedules a repeating purge timer that exits the
 * facility after a silent period. start wires the Bluetooth provider, GPS operations, activity
 * tracker and configuration manager to this object; stop detaches most of them, and resetState
 * clears the window, timer and facility. Enter and exit can also post a system notification, and
 * each listener callback runs on its own new thread.
 */
package com.brabevel.core.management;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.brabevel.Beacon;
import com.brabevel.BeaconCodec;
import com.brabevel.BeaconDiscoveryListener;
import com.brabevel.BeaconSignal;
import com.brabevel.BluetoothAdapterWrapper;
import com.brabevel.BluetoothSupport;
import com.brabevel.FacilityGeofenceExitRunnable;
import com.brabevel.FacilityGeofenceRunnable;
import com.brabevel.GeofenceEventRunnable;
import com.brabevel.GeofenceListenerRunnable;
import com.brabevel.GeofenceStore;
import com.brabevel.core.R;
import com.brabevel.core.bluetooth.interfaces.BluetoothDataProvider;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.dataaccess.models.geofence.GeofenceEvent;
import com.brabevel.core.dataaccess.models.geofence.GeofenceEventNotification;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance implements all these listener interfaces, so Bluetooth, GPS, app-activity and
 * configuration callbacks all arrive here and share the fields below.
 */
@Singleton
public class GeofenceManagerImpl implements ActivityStatusTracker.Listener, ConfigurationManagerBase.Listener, GeofenceManager, GpsGeofenceManagerOperations.Listener, BeaconDiscoveryListener {

    /**
     * Channel id used both when the channel is created and by every notification built here; on
     * Android 8+ a notification is shown only on a channel that exists.
     */
    private final String channelId = "pointr_channel";
    /**
     * Created lazily as a copy-on-write set, so notifiers can iterate while listeners come and go.
     * It is set back to null when the last listener leaves, so every reader must null-check it.
     */
    private Set<GeofenceManager.Listener> listeners;

    @Dependency
    private Storage storage;

    /**
     * Facility currently considered occupied. It is null until the first accepted entry, and again
     * after an exit or resetState.
     */
    protected Facility currentFacility = null;
    protected State state = State.OUT;

    private int eventCount;
    /**
     * Wall-clock millis of the last accepted entry in this run. The value -1 means none yet, which
     * makes timeSinceLastEnter fall back to the time kept by storage.
     */
    private long lastDetectedTime = -1;
    /**
     * Every sighting passed to enterFacility is added here. Entries older than 10 000 ms are
     * dropped, and the rest vote on whether a switch to another facility is accepted.
     */
    private CopyOnWriteArrayList<Map<String, Object>> eventWindow; // entries: {"timestamp": time, "facility": facility id}
    /**
     * Flips to true on the first enterFacility call that gets past the configuration checks, so
     * the check for a stay carried over from an earlier run happens once per object.
     */
    private AtomicBoolean pastSessionChecked = new AtomicBoolean(false);
    /**
     * Debounce flag for the purge timer. The first inactive tick only sets it, and a second
     * inactive tick in a row performs the exit; an active tick or a new entry clears it.
     */
    private AtomicBoolean timerRunning = new AtomicBoolean(false);
    private TimerTask timerTask;
    private Timer purgeTimer;
    /**
     * Set when the first check finds the last stored detection recent enough to treat the entry as
     * a continuation; it then suppresses the enter notification.
     */
    private boolean wasInsideBeforeClose = false;
    /**
     * Starts true and is switched by the activity tracker callbacks. It selects which inactivity
     * threshold enterFacility and the purge timer use.
     */
    private AtomicBoolean inForeground = new AtomicBoolean(true);

    /**
     * Leaves the object OUT, with an empty event window and no timer, before start is ever called.
     */
    GeofenceManagerImpl() {
        resetState();
    }

    /**
     * Set only by start, when Bluetooth is enabled in configuration and available on the device;
     * used to map a beacon to its facility.
     */
    BeaconCodec beaconCodec;

    /**
     * Synchronized together with unregisterListener, so creating the set from null and nulling it
     * when empty cannot interleave.
     */
    private synchronized void registerListener(GeofenceManager.Listener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<>();
        }
        listeners.add(listener);
    }

    private synchronized void unregisterListener(GeofenceManager.Listener listener) {
        if (listeners != null) {
            listeners.remove(listener);
            if (listeners.size() == 0) {
                listeners = null;
            }
        }
    }

    @Override
    public void removeListener(GeofenceManager.Listener object) {
        unregisterListener((GeofenceManager.Listener) object);
    }

    @Override
    public void addListener(GeofenceManager.Listener object) {
        registerListener((GeofenceManager.Listener) object);
    }

    // Enter / Exit / Event / Update
    private void notifyEnterListeners(final Facility facility) {

        assert facility != null;
        // pastSessionChecked is already true whenever this runs from enterFacility. In practice,
        // the enter notification is skipped only when wasInsideBeforeClose marked this entry as a
        // continuation of the previous run.
        boolean justOpened = pastSessionChecked.get();
        boolean inFacility = wasInsideBeforeClose;

        if ((shouldNotifyEnterExit()) && !(justOpened && inFacility)) {
            sendEnterExitNotification(true);
        }
        // A fresh entry clears the purge timer's debounce flag, so the next inactive tick starts a
        // new two-tick count.
        timerRunning.set(false);

        // Copying the field to a local keeps the loop valid if the last listener is removed, which
        // nulls the field, during iteration.
        final Set<GeofenceManager.Listener> listeners = this.listeners;
        Plog.i("Notify enter - " + (listeners != null ? listeners.size() : 0) + " listeners - Facility " + facility.getFacilityId());

        if (listeners != null) {
            for (GeofenceManager.Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());
                // Each listener gets its own thread, so a slow callback cannot hold up the caller,
                // which holds this object's lock when coming from enterFacility. Callbacks
                // therefore run in no fixed order.
                new Thread(FacilityGeofenceRunnable.create(listener, facility)).start();
            }
        }
    }

    /**
     * Runs the enter callback for one listener and logs its completion; being static, it needs no
     * manager instance.
     */
    public static void deliverEnter(GeofenceManager.Listener listener, Facility facility) {
        listener.onEnterFacility(facility);
        Plog.v("Done notifying" +  listener.getClass().getSimpleName());
    }

    private void notifyExitListeners(final Facility facility) {
        // Unlike enter, exit has no continuation check: the notification is sent whenever
        // configuration allows it.
        if (shouldNotifyEnterExit()) {
            sendEnterExitNotification(false);
        }

        final Set<GeofenceManager.Listener> listeners = this.listeners;
        Plog.i("Notify exit - " + (listeners != null ? listeners.size() : 0) + " listeners - Facility " + facility.getFacilityId());

        if (listeners != null) {
            for (GeofenceManager.Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());
                new Thread(FacilityGeofenceExitRunnable.create(listener, facility)).start();
            }
        }
    }

    public static void deliverExit(GeofenceManager.Listener listener, Facility facility) {
        listener.onExitFacility(facility);
        Plog.v("Done notifying" +  listener.getClass().getSimpleName());
    }

    private void notifyEventListeners(final GeofenceEvent geofenceEvent) {
        final Set<GeofenceManager.Listener> listeners = this.listeners;
        if (listeners != null) {
            for (GeofenceManager.Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());
                // No system notification is posted here; onGeofenceEventReceived posts those
                // itself before calling this.
                new Thread(GeofenceEventRunnable.create(listener, geofenceEvent)).start();
            }
        }
    }

    public static void deliverEvent(GeofenceManager.Listener listener, GeofenceEvent geofenceEvent) {
        listener.onEvent(geofenceEvent);
        Plog.v("Done notifying" +  listener.getClass().getSimpleName());
    }

    public static void deliverRegionsUpdated(GeofenceManager.Listener listener) {
        listener.onGeofenceRegionsUpdated();
        Plog.v("Done notifying" +  listener.getClass().getSimpleName());
    }

    //
    // Helpers
    //
    private static boolean shouldNotifyEnterExit() {

        // When there is no configuration manager or no current configuration yet, this returns
        // false, so no notification is posted.
        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        CoreConfiguration configuration;

        if (configurationManager != null) {
            configuration = configurationManager.getCurrentConfiguration();
            if (configuration != null) {
                return configuration.getGeofenceManagerConfig().getShouldNotifyEnterExit();
            }
        }

        // We can't decide, just return false
        Plog.v("Cannot decide whether to send notification or not, configuration is null");
        return false;
    }

    // __ Lifecycle methods __

    private BluetoothDataProvider bluetoothDataProvider;
    private ActivityStatusTracker activityTracker;

    @Dependency
    protected Context context;

    private GpsGeofenceManagerOperations gpsGeofenceOperations;
    /**
     * Flag store rooted in the app files directory; it remembers across runs that GPS geofencing
     * was enabled once.
     */
    private GeofenceStore persistentFlags;

    @Override
    public void start() {

        // Created before the Pointr check, so the flag store exists even when start returns early.
        persistentFlags = Injector.objectForClass(GeofenceStore.class, context.getFilesDir().getAbsolutePath());

        Plog.v("+ Start");

        if (Pointr.getPointr() == null) {
            Plog.w("Pointr instance is not ready yet. You should give context to pointr.");
            return;
        }

        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        CoreConfiguration configuration;
        if (configurationManager != null) {
            configuration = configurationManager.getCurrentConfiguration();
        } else {
            Plog.w("Cannot start geofencing, Configuration Manager is null");
            return;
        }

        if (configuration == null) {
            Plog.w("Cannot start geofencing, current configuration is null");
            return;
        }

        // Nothing is wired while geofencing is disabled. A later configuration update that enables
        // it calls start again.
        if (configuration.getGeofenceManagerConfig().getIsEnabled()) {
            // Bluetooth is used only when both configuration and the device allow it; this is also
            // the only place beaconCodec is assigned.
            if (configuration.getPositionManagerConfig().getCoreBluetoothEnabled() && BluetoothSupport.isBluetoothAvailable()) {
                bluetoothDataProvider = Injector.objectForClass(BluetoothAdapterWrapper.class);
                bluetoothDataProvider.start();
                beaconCodec = Pointr.getPointr().getBeaconCodec();
            }

            if (configuration.getGeofenceManagerConfig().getIsGpsGeofencingEnabled()) {
                gpsGeofenceOperations = GpsGeofenceManagerOperations.getInstance();
                gpsGeofenceOperations.startGeofencing();
                // Persists that GPS geofencing was enabled. In later runs, the else branch
                // restarts GPS geofencing whenever this flag exists, even if the current
                // configuration turns it off.
                persistentFlags.writeFlag("isGpsGeofencingEnabled");
            } else {
                boolean flagExists = persistentFlags.readFlag("isGpsGeofencingEnabled");
                if (flagExists) {
                    gpsGeofenceOperations = GpsGeofenceManagerOperations.getInstance();
                    gpsGeofenceOperations.startGeofencing();
                }
            }

            // Configuration is read again here, so listeners are registered against the latest
            // configuration even if it changed while the providers were starting.
            if (Pointr.getPointr() == null) {
                Plog.e("Cannot access pointr, this should not happen! Geofencing won't work as expected.");
                return;
            }
            ConfigurationManager latestConfigurationManager = Pointr.getPointr().getConfigurationManager();
            CoreConfiguration latestConfiguration;
            if (latestConfigurationManager != null) {
                latestConfiguration = latestConfigurationManager.getCurrentConfiguration();
            } else {
                Plog.w("Cannot register geofencing listeners, Configuration Manager is null");
                return;
            }
            // The GPS listener is attached only when the latest configuration enables GPS
            // geofencing. A start driven solely by the stored flag does not route GPS callbacks
            // here.
            if (latestConfiguration.getGeofenceManagerConfig().getIsGpsGeofencingEnabled()) {
                gpsGeofenceOperations.addListener(this);
            }

            // The else branch detaches a provider kept from an earlier start once Bluetooth has
            // been turned off in configuration.
            if (latestConfiguration.getPositionManagerConfig().getCoreBluetoothEnabled() && BluetoothSupport.isBluetoothAvailable()) {
                bluetoothDataProvider.addListener(this);
            } else {
                if (bluetoothDataProvider != null) {
                    bluetoothDataProvider.removeListener(this);
                }
                Plog.w("BLE Geofencing cannot work due to configuration");
            }

            activityTracker = ActivityStatusTracker.getInstance();
            if (activityTracker != null) {
                activityTracker.registerListener(this);
            }

            // Registering for configuration changes lets onConfigurationUpdate call start or stop
            // when geofencing is toggled.
            latestConfigurationManager.addListener(this);

        }


    }

    @Override
    public void stop() {
        Plog.v("+ Stop");
        // Detaches from each source that may have been attached. The configuration-manager
        // listener stays registered, so a later update can still reach start.
        if (bluetoothDataProvider != null) {
            bluetoothDataProvider.removeListener(this);
        }
        if (activityTracker != null) {
            activityTracker.unregisterListener(this);
        }

        if (Pointr.getPointr() == null) {
            Plog.e("Cannot access pointr, this should not happen! Geofencing won't work as expected.");
        } else {
            ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
            if (configurationManager != null) {
                CoreConfiguration configuration = configurationManager.getCurrentConfiguration();
                if (gpsGeofenceOperations != null) {
                    gpsGeofenceOperations.removeListener(this);
                }
            } else {
                Plog.w("Cannot register geofencing listeners, Configuration Manager is null");
            }
        }
        // Clearing state means the next sighting after a restart is treated as a first entry,
        // while pastSessionChecked keeps its value.
        resetState();
    }

    /**
     * Also called from the constructor. Cancelling the Timer ends its background thread, and
     * nulling timerTask lets enterFacility schedule a new one.
     */
    private void resetState() {
        eventCount = 0;
        lastDetectedTime = -1;
        state = State.OUT;
        currentFacility = null;
        eventWindow = new CopyOnWriteArrayList<>();
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (purgeTimer != null) {
            purgeTimer.cancel();
            purgeTimer = null;
        }
    }

    // __ Getters __

    @Override
    public Facility getCurrentFacility() {
        return currentFacility;
    }

    // __ Logic

    public final synchronized void enterFacility(Facility facility) {
        // The method is synchronized on this object, which the purge timer also locks, so entry
        // decisions and timed exits never interleave.
        if (facility == null) {
            Plog.w("Facility is invalid, cannot enter.");
            return;
        }

        Plog.v(":+allow enter for facility " + facility.getFacilityId() + " ?");
        long rightNow = System.currentTimeMillis();
        Map<String, Object> eventHash = new HashMap<>();
        eventHash.put("timestamp", rightNow);
        eventHash.put("facility", facility.getFacilityId());
        // Every sighting is recorded, accepted or not, so that it can vote in later switches.
        eventWindow.add(eventHash);

        // Pruning runs only once the window exceeds 60 entries, dropping those older than 10 000
        // ms. Below that size, stale entries stay until a contested switch scans them.
        if (eventWindow.size() > 60) {
            List<Map<String, Object>> eventsToRemove = new ArrayList<>();
            for (Map<String, Object> evt : eventWindow) {
                if ((rightNow - (long)evt.get("timestamp")) > 10000.0) {
                    eventsToRemove.add(evt);
                }
            }
            Plog.v("Events to remove from window " + eventsToRemove.size());
            for (Map<String, Object> evt: eventsToRemove) {
                eventWindow.remove(evt);
            }
        }

        boolean allow = false;

        // The first facility, or the same one again, is always accepted; only a switch to a
        // different facility has to win the vote.
        if (currentFacility == null || facility.equals(currentFacility)) {
            allow = true;
        }
        else {
            // Counts sightings per facility id among entries from the last 10 000 ms, removing
            // older ones along the way.
            List<Map<String, Object>> eventsToRemove = new ArrayList<>();
            Map<Integer, Integer> scoreCard = new HashMap<>();
            for (Map<String, Object> evt : eventWindow) {
                long assessedTimestamp = (rightNow - (long)evt.get("timestamp"));
                Plog.v("Time elapsed " + assessedTimestamp);
                if (assessedTimestamp > 10000.0) {
                    eventsToRemove.add(evt);
                }
                else {
                    int facilityId = (int)evt.get("facility");
                    if (scoreCard.containsKey(facilityId)) {
                        scoreCard.put(facilityId, scoreCard.get(facilityId) + 1);
                    }
                    else {
                        scoreCard.put(facilityId, 1);
                    }
                }
            }

            Plog.v("Events to remove from window " + eventsToRemove.size());
            for (Map<String, Object> evt: eventsToRemove) {
                eventWindow.remove(evt);
            }

            Plog.v("Final score board -> " + scoreCard.toString());

            int winnerId = -999;
            int winnerScore = Integer.MIN_VALUE;

            // Picks the highest count. On equal counts the first id met in HashMap order wins, and
            // the tie check below then rejects the switch anyway.
            for (Integer id : scoreCard.keySet()) {
                int scoreId = scoreCard.get(id);
                if (scoreId > winnerScore) {
                    winnerId = id;
                    winnerScore = scoreId;
                }
            }

            Plog.v(" Winner facility " + winnerId);

            // Highest count among the other facilities. It stays Integer.MIN_VALUE when only one
            // facility appears, so a lone facility can never tie.
            int runnerUpScore = Integer.MIN_VALUE;
            for (Integer id : scoreCard.keySet()) {
                if (id == winnerId) continue;
                int currentScore = scoreCard.get(id);
                if (currentScore > runnerUpScore) {
                    runnerUpScore = currentScore;
                }
            }
            // A tie for first place rejects the switch. For example, with current facility 5, a
            // window holding facility 3 twice and 5 once, and a new sighting for 3, winner 3
            // scores 2 against 1 and the entry is allowed; with 3 and 5 at two each it is refused.
            if (winnerScore == runnerUpScore) {
                Plog.v("Scores tie at " + winnerScore);
                allow = false;
            }
            else {
                // The sighting must belong to the winning facility; a sighting for a losing
                // facility leaves allow false.
                if (winnerId == facility.getFacilityId()) {
                    allow = true;
                }
            }
        }

        if (!allow) {
            Plog.w("Will ignore enter event for facility " + facility.getFacilityId());
            return;
        }

        // Configuration is checked only after the vote, so sightings are still recorded in the
        // window while geofencing is disabled.
        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        CoreConfiguration configuration;
        if (configurationManager != null) {
            configuration = configurationManager.getCurrentConfiguration();
        } else {
            Plog.e("Geofencing can't work properly, Configuration Manager is null");
            return;
        }

        if (configuration == null) {
            Plog.e("Geofencing can't work properly, current configuration is null");
            return;
        }



        if (!configuration.getGeofenceManagerConfig().getIsEnabled()) {
            Plog.w("Geofence Manager is disabled, won't report geofence events");
            return;
        }

        // Region timeout in seconds. It is multiplied by 1000 wherever it is compared with
        // millisecond times, and it also sets the purge timer period.
        Float regionTimeout = configuration.getGeofenceManagerConfig().getRegionTimeoutInterval();

        wasInsideBeforeClose = false;
        // Runs once per object. If the last detection is recent, the user is treated as never
        // having left, and the facility is marked entered without an enter notification. For
        // example, with a 30 s timeout in the foreground and a stored detection 12 000 ms ago, 12
        // 000 <= 30 000 counts as a continuation.
        if (pastSessionChecked.compareAndSet(false, true)) {
            if (inForeground.get()) {
                if (timeSinceLastEnter(facility) <= (regionTimeout * 1000)) {
                    wasInsideBeforeClose = true;
                }
            } else {
                // In background, compare against twice the background scan period
                if (timeSinceLastEnter(facility) <= configuration.getGeofenceManagerConfig().getBetweenScanPeriodBackground() * 2) {
                    wasInsideBeforeClose = true;
                }
            }
            if (wasInsideBeforeClose) {
                markEntered(facility);
                Plog.v("We were in the facility before sdk closed.");
            }
        }

        // First facility enters; the same facility again is a no-op; a different facility exits
        // the old one, notifying its listeners, before entering the new one. When the continuation
        // branch above has already set currentFacility, the same facility takes the no-op path, so
        // listeners are not told twice.
        if (currentFacility == null) {
            Plog.i("First facility (" + facility.getFacilityId() + ") entry ");
            markEntered(facility);
        } else  {
            if (currentFacility.equals(facility)) {
                if (state == State.OUT) {
                    Plog.i("Re-entering previous facility (" + facility.getFacilityId() + ")");
                } else {
                    Plog.v("Already inside facility (" + facility.getFacilityId() + "), nothing new");
                }
            } else {
                Plog.i("Facility changed from (" + currentFacility.getFacilityId() + ") to (" + facility.getFacilityId() + ")");
                exitCurrentFacility();
                markEntered(facility);
            }
        }

        // Schedule purge timer
        if (timerTask == null) {
            // A timer is created only when none is pending. It captures the facility and region
            // timeout of the entry that created it and keeps using them for its checks.
            Timer timer = new Timer();
            purgeTimer = timer;
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Inactive means no accepted sighting within the region timeout in the
                    // foreground, or within twice the background scan period in the background.
                    // The check falls back to the region timeout when configuration is
                    // unavailable.
                    boolean inactive;
                    if (inForeground.get()) {
                        inactive = (timeSinceLastEnter(facility) > regionTimeout * 1000);
                    } else {
                        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
                        CoreConfiguration configuration = null;
                        if (configurationManager != null) {
                            configuration = configurationManager.getCurrentConfiguration();
                        }
                        if (configuration != null) {
                            long backgroundScanPeriod = configuration.getGeofenceManagerConfig().getBetweenScanPeriodBackground();
                            inactive = (timeSinceLastEnter(facility) > backgroundScanPeriod * 2);
                        } else {
                            inactive = (timeSinceLastEnter(facility) > regionTimeout * 1000);
                        }

                    }
                    // Locks the manager, so this exit cannot race an enterFacility call.
                    synchronized (GeofenceManagerImpl.this) {
                        // The first inactive tick only sets timerRunning, and the exit happens on
                        // the next inactive tick. For example, with a 30 s timeout and 6 s ticks,
                        // the exit comes one tick, about 6 s, after the first tick that finds 30 s
                        // of silence.
                        if (inactive && !timerRunning.compareAndSet(false, true)) {
                            exitCurrentFacility();
                            // Cancelling the timer and nulling the task ends this stay's timer, so
                            // the next accepted entry schedules a fresh one.
                            timer.cancel();
                            timer.purge();
                            timerTask = null;
                        } else if (!inactive) {
                            timerRunning.set(false);
                        }
                    }
                }
            };
            // Ticks five times per region timeout, starting immediately; a 30 s timeout gives 30
            // 000 / 5 = 6 000 ms.
            long timerInterval = (long)((regionTimeout * 1000.0F) / 5.0);
            timer.schedule(timerTask, 0, timerInterval);
        }

        // Storing time
        SharedPreferences sharedPreferences = context.getSharedPreferences("kPTRKeyPreferencesFile", Context.MODE_PRIVATE);
        // Every accepted entry, including repeats for the current facility, refreshes the
        // detection time in shared preferences, in memory and in storage. The in-memory value
        // drives the purge timer, while the stored one is read back on the next run.
        long timestamp = System.currentTimeMillis();;
        sharedPreferences.edit().putLong("LastBleReadingTimestamp", timestamp).apply();
        lastDetectedTime = timestamp;
        storage.saveLastDetectedInsideTime(facility, timestamp);
    }

    private void exitCurrentFacility() {

        // Notifies exit only when a facility is set, but always leaves the state OUT with no
        // facility.
        Facility facility = getCurrentFacility();

        if (facility != null) {
            Plog.i("We are exiting facility " + facility.getFacilityId());
            notifyExitListeners(facility);
        }
        state = State.OUT;
        currentFacility = null;
    }

    private void markEntered(Facility facility) {
        // State is set before listeners are notified, so getCurrentFacility already returns the
        // new facility when the callback threads start.
        Plog.i("We are entering facility " + facility.getFacilityId());
        state = State.IN;
        currentFacility = facility;
        notifyEnterListeners(facility);
    }

    private long timeSinceLastEnter(Facility facility) {
        // Uses the in-memory time when known, otherwise the per-facility time kept by storage from
        // an earlier run. For example, a detection stored 8 000 ms ago returns 8 000.
        long timestamp = lastDetectedTime;

        if (timestamp == -1) {
            timestamp = storage.getLastDetectedInsideTime(facility);
        }

        long currentTime = System.currentTimeMillis();

        Plog.v("time passed from last enter " + (currentTime - timestamp));

        return (currentTime - timestamp);
    }

    // __ Bluetooth methods __

    @Override
    public void onDiscoveredBeacon(Beacon beacon, BeaconSignal distanceInfo) {
        Plog.v("Discovered beacon - " + beacon.identifier);
        // Beacons that map to no facility are ignored; each mapped sighting goes through the vote
        // in enterFacility.
        Facility facility = beaconCodec.getFacility(beacon);
        if (facility != null) {
            enterFacility(facility);
        } else {
            Plog.v("Cannot extract facility from beacon (" + beacon.toString() + ")");
        }
    }

    @Override
    public void onDetectedBeaconSilence() {

    }

    // __ Activity Status Tracker __

    @Override
    public void onApplicationInBackground() {
        Plog.v("application on  background");
        // Only the flag changes here; the thresholds switch at the next enterFacility call or
        // timer tick.
        inForeground.set(false);
    }

    @Override
    public void onApplicationInForeground() {
        Plog.v("application on foreground");
        inForeground.set(true);
    }

    @Override
    public void onApplicationStopped() {

    }

    //region Enums

    public enum State {IN, OUT}

    //endregion

    @Override
    public BeaconCodec getBeaconCodec() {
        return beaconCodec;
    }

    @Override
    public void onDiscoveredPeripheral(String s, byte[] bytes, int i) {

    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android 8.0 (API 26). Creating a channel with an
        // existing id does not add a second one, so this can run before every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Pointr notifications",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("All pointr notifications regarding geofence are included");
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onGeofenceEventReceived(GeofenceEvent geofenceEvent) {

        // Posting system notifications for GPS events is opt-in through configuration; listeners
        // are notified below either way.
        boolean shouldShowGpsNotifications = false;
        if (Pointr.getPointr().getConfigurationManager()!= null
                && Pointr.getPointr().getConfigurationManager().getCurrentConfiguration() != null) {
            shouldShowGpsNotifications = Pointr.getPointr().getConfigurationManager().getCurrentConfiguration().getGeofenceManagerConfig().getShouldShowGpsGeofenceNotificationsWithinPointr();
        }

        if (shouldShowGpsNotifications) {
            // Posts one system notification for each notification entry in the event.
            for (GeofenceEventNotification notification : geofenceEvent.getNotifications()) {
                String subtitle = notification.getMessage();
                String title = notification.getTitle();



                createNotificationChannel();

                String ticker = String.format(Locale.getDefault(), "%s: %s", subtitle, title);


                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder
                        .setContentTitle(subtitle)
                        .setContentText(title)
                        .setTicker(ticker)
                        .setSmallIcon(resolveNotificationIcon())
                        .setLargeIcon(null)
                        .setAutoCancel(true)
                        .setChannelId(channelId)
                        .setDefaults(Notification.DEFAULT_ALL);

                Notification notification1 = builder.build();

                if (notification1 != null) {
                    NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Casting the current millis to int keeps its low 32 bits, so each post gets a
                    // different id and does not replace an earlier notification.
                    int notificationId = (int) System.currentTimeMillis();
                    try {
                        notificationMgr.notify(notificationId, notification1);
                    } catch (SecurityException ignored) {
                        // On a SecurityException, the post is retried without the vibration
                        // default, which needs the vibrate permission, keeping sound and lights.
                        notification1.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
                        notificationMgr.notify(notificationId, notification1);
                    }
                }
            }
        }

        // Listeners receive the event whether or not notifications were shown, each on its own
        // thread.
        notifyEventListeners(geofenceEvent);
    }

    @Override
    public void onGeofenceRegionsUpdated() {
        // Region updates are forwarded with the same one-thread-per-listener delivery used for
        // enter and exit.
        final Set<GeofenceManager.Listener> listeners = this.listeners;
        if (listeners != null) {
            for (GeofenceManager.Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());
                new Thread(GeofenceListenerRunnable.create(listener)).start();
            }
        }
    }

    @Override
    public void onConfigurationUpdate() {
        Plog.v("+ onConfigurationUpdate");
        // Runs start or stop on each configuration change; a missing geofence section counts as
        // disabled.
        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        CoreConfiguration configuration;
        if (configurationManager != null) {
            configuration = configurationManager.getCurrentConfiguration();
        } else {
            Plog.e("Geofencing can't work properly, Configuration Manager is null");
            return;
        }

        if (configuration == null) {
            Plog.e("Geofencing can't work properly, current configuration is null");
            return;
        }

        boolean enabled = false;
        if (configuration.getGeofenceManagerConfig() != null) {
            enabled = configuration.getGeofenceManagerConfig().getIsEnabled();
        }

        if (enabled) {
            // start registers again with every source, including this configuration manager.
            start();
        } else {
            stop();
        }
    }

    @Override
    public void onConfigurationUpdateFail() {
        Plog.v("+ onConfigurationUpdateFail");
    }

    private void sendEnterExitNotification(Boolean onOff) {
        String title, subtitle;

        // The app name is always the title. On enter the text is the welcome message, falling back
        // to "Welcome to" plus the facility name; on exit it is the exit message. An empty result
        // or missing configuration gives "Welcome" or "Goodbye".
        String appName = context.getResources().getString(R.string.app_name);

        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        CoreConfiguration configuration;
        if (configurationManager != null) {
            configuration = configurationManager.getCurrentConfiguration();

            if (configuration != null) {
                String poiMessage = "";
                if (onOff) {
                    poiMessage = configuration.getGeofenceManagerConfig().getWelcomePushMessage();
                    // For example, an empty welcome message with a facility configuration named X
                    // gives "Welcome to X". Without a facility configuration the message stays
                    // empty and becomes "Welcome" below.
                    if (poiMessage.equals("")) {
                        if (configuration.getFacilityConfiguration() != null) {
                            poiMessage = "Welcome to " + configuration.getFacilityConfiguration().getName();
                        }
                    }
                } else {
                    poiMessage = configuration.getGeofenceManagerConfig().getExitPushMessage();
                }
                if (!poiMessage.equals("")) {
                    title = appName;
                    subtitle = poiMessage;
                } else {
                    if (onOff) {
                        title = appName;
                        subtitle = "Welcome";
                    } else {
                        title = appName;
                        subtitle = "Goodbye";
                    }
                }
            } else {
                if (onOff) {
                    title = appName;
                    subtitle = "Welcome";
                } else {
                    title = appName;
                    subtitle = "Goodbye";
                }
            }
        } else {
            Plog.w("Cannot get messages, Configuration Manager is null");
            if (onOff) {
                title = appName;
                subtitle = "Welcome";
            } else {
                title = appName;
                subtitle = "Goodbye";
            }
        }

        createNotificationChannel();

        String ticker = String.format(Locale.getDefault(), "%s: %s", title, subtitle);


        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder
                .setContentTitle(title)
                .setContentText(subtitle)
                .setTicker(ticker)
                .setSmallIcon(resolveNotificationIcon())
                .setLargeIcon(null)
                .setAutoCancel(true)
                .setChannelId(channelId)
                .setDefaults(Notification.DEFAULT_ALL);

        Notification notification = builder.build();

        if (notification != null) {
            NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int notificationId = (int) System.currentTimeMillis();
            try {
                notificationMgr.notify(notificationId, notification);
            } catch (SecurityException ignored) {
                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
                notificationMgr.notify(notificationId, notification);
            }
        }
    }

    private int resolveNotificationIcon() {

        // Bundle.getInt returns 0 for a missing key, so 0 means no icon is set in the manifest
        // meta-data and the app icon is used instead.
        int icon = 0;

        // Trying to get icon info from meta data
        Bundle metaData = getAppMetaData();
        if (metaData != null) {
            icon = metaData.getInt("com.brabevel.push.notification_icon");
        }

        if (icon != 0) {
            return icon;
        }

        return getDefaultAppIcon();
    }

    private static int getDefaultAppIcon() {
        // The context comes from the injector rather than the instance field because the method is
        // static.
        final Context context = Injector.findObjectForClass(Context.class);
        return context.getApplicationInfo().icon;
    }

    private Bundle getAppMetaData() {
        final ApplicationInfo appInfo = loadApplicationInfo();
        if(appInfo != null) {
            return appInfo.metaData;
        }

        return null;
    }

    private ApplicationInfo loadApplicationInfo() {
        try {
            // GET_META_DATA is needed for metaData to be filled in; a missing package yields null
            // and, in turn, the default icon.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
