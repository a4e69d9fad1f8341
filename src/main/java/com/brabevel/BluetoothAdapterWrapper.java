/*
 * Bridges Bluetooth LE scanning to the SDK's beacon listeners. A CycledLeScanner built from the
 * geofence configuration feeds raw results into onLeScanResult, which parses them as iBeacon
 * frames and drops beacons whose UUID is not configured. For each accepted beacon it stamps the
 * scan time, arms a silence watchdog and fans the beacon out to listeners on separate threads.
 * start() and stop() pair up registration with the activity tracker, the adapter broadcast
 * receiver, the Bluetooth state listener and the configuration manager. Adapter state,
 * foreground/background changes and configuration updates then restart, stop or retune the
 * scanner.
 */
package com.brabevel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.brabevel.core.bluetooth.interfaces.BluetoothDataProvider;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.UuidWithIndex;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.ObjectFactory;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.ActivityStatusTracker;
import com.brabevel.core.management.ConfigurationManagerBase;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.Storage;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.receiver.BluetoothBroadcastReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is the main class for the wrapping of the bluetooth adapter for the SDK
 */
@Singleton
public class BluetoothAdapterWrapper implements BluetoothDataProvider, ActivityStatusTracker.Listener, ConfigurationManagerBase.Listener, BluetoothBroadcastReceiver.BluetoothStateListener, LeScanResultCallback{
    /**
     * Fetched lazily by getBluetoothAdapter and then cached; it stays null if the service returns
     * none or a SecurityException occurs.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Injected in the constructor and replaced on each configuration update; the code checks it
     * for null on most paths because it may be unset.
     */
    @Dependency
    CoreConfiguration configuration;
    /**
     * Bound to the main looper, so Bluetooth state changes stop or restart the scanner on the main
     * thread whatever thread reports them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Dependency
    private Storage storage;

    public BluetoothAdapterWrapper() {
        ObjectFactory.mapClassToObject(BluetoothDataProvider.class,this);
        // Must run before the scanner is built below, because that step reads the injected
        // configuration.
        Injector.satisfyDependencies(this);

        started= new AtomicBoolean(false);
        context= Injector.findObjectForClass(Context.class);
        receiverRegistrar= new AdapterReceiverRegistrar(Injector.findObjectForClass(Context.class));
        if(configuration !=null){
            // The scanner starts with foreground periods, which setBackgroundMode swaps later.
            // Without configuration cycledScanner stays null, and start() or a Bluetooth restore
            // tries again through recreateCycledScanner.
            cycledScanner=CycledLeScanner.create(Injector.findObjectForClass(Context.class),
                    configuration.getGeofenceManagerConfig().getScanPeriodForeground(),
                    configuration.getGeofenceManagerConfig().getBetweenScanPeriodForeground(),
                    this,
                    receiverRegistrar);
        }
        else
        {
            Plog.w("Configuration is null. Cannot initialize the LE Scanner.");
        }
        activityStatusTracker=ActivityStatusTracker.getInstance();

    }

    private ActivityStatusTracker activityStatusTracker;
    /**
     * Null while no listener is registered: it is created on the first add and dropped when the
     * last one is removed. Readers therefore copy the reference into a local and check it before
     * iterating.
     */
    Set<BeaconListener> listeners;
    private Context context;

    @Override
    public synchronized void addListener(BeaconListener listener) {
        // A CopyOnWriteArraySet lets the scan, watchdog and notify paths iterate without locking
        // while listeners change; adding the same listener twice keeps one entry.
        if(this.listeners==null) this.listeners=new CopyOnWriteArraySet<BeaconListener>();
        this.listeners.add(listener);
    }

    @Override
    public synchronized void removeListener(BeaconListener listener) {
        if(listeners!=null) {
            this.listeners.remove(listener);
            if(listeners.size()<=0) listeners=null;
        }
    }

    @Override
    public Set<BeaconListener> getListeners(){
        return this.listeners;
    }

    /**
     * Guards start() and stop(), so repeated calls are logged and ignored.
     */
    private AtomicBoolean started;


    /**
     * This method is called when a scan had a positive hit. filter for iBeacond and notify listeners
     * @param bluetoothDevice - BluetoothDevice we found
     * @param rssi - RSSI value for given scan
     * @param scanRecord - data advertised in beacon
     */
    @Override
    public final void onLeScanResult(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        final BeaconSignal beaconSignal = new BeaconSignal(bluetoothDevice, rssi, scanRecord);
        Plog.v("process scan result");

        // A null result means the record was not parsed as an iBeacon frame; such devices go to
        // onDiscoveredPeripheral instead and skip UUID filtering.
        Beacon beacon = IBeaconParser.parse(beaconSignal.scanRecord);
        if (beacon == null)
        {
            // Devices without a name are dropped here and reach no listener.
            String localName = beaconSignal.device.getName();
            if(localName != null && localName.startsWith("")){
                final Set<BeaconListener> currentListeners = listeners;
                if (currentListeners != null)
                    synchronized (currentListeners) {
                        for (BeaconListener listener : currentListeners) {
                            // Passes the record bytes from index 8 up to, but not including, 28.
                            // copyOfRange pads with zeros when the record is shorter than 28 bytes
                            // and throws when it is shorter than 8.
                            listener.onDiscoveredPeripheral(beaconSignal.device.getName(),
                                    Arrays.copyOfRange(beaconSignal.scanRecord, 8,28), beaconSignal.rssi);
                        }
                    }
            }
            return;
        }

        // There are two sources of accepted UUIDs: the venue list, matched against the upper-cased
        // beacon UUID, and otherwise the SDK list plus the stored lookup UUIDs.
        boolean permittedUuid = false;

        // a UUID listed in the venue configuration is accepted right away
        if (configuration != null && configuration.getVenueConfiguration() != null
                && configuration.getVenueConfiguration().getUuidList() != null
                && configuration.getVenueConfiguration().getUuidList().contains(beacon.uuid.toUpperCase())) {
            permittedUuid = true;
        } else {
            // The SDK UUIDs are copied into a new list, so appending the lookup UUIDs leaves the
            // configuration's own list unchanged.
            final List<UuidWithIndex> uuidCandidates = (configuration != null && configuration.getSdkConfiguration() != null)
                    ? configuration.getSdkConfiguration().getUuidList()
                    : null;

            List<UuidWithIndex> configUuidList;

            if (uuidCandidates == null)
                configUuidList = new ArrayList<>();
            else
                configUuidList = new ArrayList<>(uuidCandidates);

            final List<String> lookupUuids = storage.getLookupUuids();

            for (String lookupUuid : lookupUuids) {
                UuidWithIndex entry = new UuidWithIndex();
                entry.uuid = lookupUuid;
                // Lookup UUIDs are wrapped with index "0"; only the uuid field is compared below.
                entry.index = "0";

                configUuidList.add(entry);
            }

            // An empty combined list rejects every beacon and logs an error for each one.
            if(!configUuidList.isEmpty()){
                for (UuidWithIndex configurationBeacon : configUuidList) {
                    // Only the configured value is upper-cased on this path. For example,
                    // configured "ab12" matches a beacon UUID of "AB12" but not one of "ab12".
                    if (beacon.uuid.equals(configurationBeacon.uuid.toUpperCase())) {
                        permittedUuid = true;
                        break;
                    }
                }
            }
            else
                Plog.e("Configuration UUID list is empty - will ignore beacon reading");
        }

        if(!permittedUuid){
            Plog.v("Doesn't match UUID's");
            return;
        }

        // Two clocks are recorded: elapsedRealtime goes to BeaconTimestamp, and wall-clock millis
        // go to lastScanTime, which the silence watchdog compares against.
        BeaconTimestamp.getInstance().timestamp = SystemClock.elapsedRealtime();
        lastScanTime = System.currentTimeMillis();

        final CoreConfiguration currentConfiguration = configuration;
        // Null when there is no configuration, so no watchdog is armed for this beacon.
        final Float beaconSilenceTimeInSeconds = currentConfiguration != null
                ? currentConfiguration.getPositionManagerConfig().getBeaconSilenceTimeInSeconds() : null;

        // Only one silence watchdog runs at a time. It is created by the first accepted beacon
        // while none is running and a configuration is present. Once a full window passes with no accepted beacon, it notifies
        // listeners once and cancels its own Timer, so the next accepted beacon starts a new one.
        if (silenceTimerTask == null && beaconSilenceTimeInSeconds != null) {

            // Each watchdog owns its Timer thread, and the task cancels that Timer once silence is
            // reported.
            final Timer timer = new Timer();

            silenceTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Fires only after more than the full window has passed without an accepted
                    // beacon; each accepted beacon refreshes lastScanTime.
                    if (System.currentTimeMillis() - lastScanTime > beaconSilenceTimeInSeconds * 1000) {
                        final Set<BeaconListener> currentListeners = listeners;
                        if (currentListeners != null) {
                            synchronized (currentListeners) {
                                for (BeaconListener listener : currentListeners) {
                                    // Runs on the Timer thread, not the main thread.
                                    listener.onDetectedBeaconSilence();
                                }
                            }
                        }
                        timer.cancel();
                        timer.purge();
                        // Clearing the field lets the next accepted beacon arm a fresh watchdog.
                        silenceTimerTask = null;
                    }
                }
            };


            // Checks start at once and repeat five times per window. With a 10 s silence time the
            // period is 10000 / 5 = 2000 ms, so silence is reported between 10 and about 12 s
            // after the last beacon. Timer.schedule rejects a period that casts to 0, so the
            // silence time must be at least 0.005 s.
            timer.schedule(silenceTimerTask, 0 ,(long) ((beaconSilenceTimeInSeconds * 1000) / 5.0));
        }

        // Listeners are notified for every accepted beacon, whether or not a watchdog was armed.
        notifyBeaconListeners(beaconSignal, beacon);

    }

    /**
     * Non-null while a watchdog is scheduled; both the scan callback and the Timer thread write
     * it.
     */
    TimerTask silenceTimerTask;
    long lastScanTime;

    /**
     * Starts one new Thread per listener per beacon, so callbacks run concurrently and in no set
     * order.
     */
    private void notifyBeaconListeners(BeaconSignal scanResult, Beacon beacon){
        Plog.v("Notify beacon data - " + beacon.uuid);

        final Set<BeaconListener> currentListeners = listeners;
        if(currentListeners!=null) {
            for (BeaconListener listener : currentListeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());
                (new Thread(BeaconNotifyTask.create(listener, beacon, scanResult))).start();
            }
        }
    }



    /**
     * Null until the first mode change, so the first call always applies its periods.
     */
    private AtomicBoolean inBackground;

    /**
     * This method changes the background mode on the Bluetooth library and the class
     * @param isInBackground - true: move to background mode, false: move to foreground mode
     */
    private void setBackgroundMode(boolean isInBackground) {

        // An unchanged mode returns early, so repeated foreground or background events do not
        // touch the scanner.
        if(inBackground !=null && inBackground.get() == isInBackground) return;

        Plog.v("background mode changed to "+isInBackground);
        if(inBackground ==null) inBackground= new AtomicBoolean();
        inBackground.set(isInBackground);

        // The periods are read from the configuration current at this moment, so a configuration
        // update reaches the scanner on the next mode switch.
        if (isInBackground) {
            Plog.v("get the le scanner to background.");
            if(cycledScanner!=null && configuration!=null)
                cycledScanner.updateScanPeriods(
                        configuration.getGeofenceManagerConfig().getScanPeriodBackground(),
                        configuration.getGeofenceManagerConfig().getBetweenScanPeriodBackground(),
                        isInBackground);
        } else {
            Plog.v("get the le scanner to foreground.");
            if(cycledScanner!=null && configuration!=null)
                cycledScanner.updateScanPeriods(
                        configuration.getGeofenceManagerConfig().getScanPeriodForeground(),
                        configuration.getGeofenceManagerConfig().getBetweenScanPeriodForeground(),
                        isInBackground);
        }
    }

    /**
     * called by core to start scanning
     */
    @Override
    public synchronized void start() {
        // A second call while started does nothing until stop() runs.
        if(started.get()) {
            Plog.v("Bluetooth Adapter Wrapper is already started.");
            return;
        }
        started.set(true);

        if(activityStatusTracker!=null) activityStatusTracker.registerListener(this);
        // Treats the start as fresh activity for the silence watchdog.
        lastScanTime = System.currentTimeMillis();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Unregistered in stop(), which tolerates the receiver not being registered.
        receiverRegistrar.context.registerReceiver(receiverRegistrar.receiver, filter);

        // Covers construction without configuration; the scanner stays null if configuration is
        // still missing.
        if(cycledScanner ==null) recreateCycledScanner();
        if(cycledScanner!=null) cycledScanner.start();
        else Plog.e("Cycled LE Scanner is not initialized. Bluetooth Scanning will not work.");

        if(BluetoothSupport.isBluetoothAvailable()){
            BluetoothBroadcastReceiver.addListener(this);
        }

        // The scanner is started first and then stopped again when there is no adapter or it is
        // off; a later STATE_ON restarts it through RestoreScannerTask.
        if((getBluetoothAdapter()==null || getBluetoothAdapter().isEnabled() == false) && cycledScanner!=null) cycledScanner.stop();
        // The subscription keeps configuration current through onConfigurationUpdate; stop()
        // removes it.
        if(Pointr.getPointr()!=null) {
            if(Pointr.getPointr().getConfigurationManager()!=null) {
                Pointr.getPointr().getConfigurationManager().addListener(this);
            }
            else{
                Plog.w("ConfigurationManager is null. Can't add listener.");
            }
        }
        else{
            Plog.w("Pointr is null. Can't access ConfigurationManager");
        }
    }

    /**
     * called by core to stop scanning
     */
    @Override
    public synchronized void stop() {
        // Mirrors start() and does nothing unless started.
        if(!started.get()) {
            Plog.v("Bluetooth Adapter Wrapper is already stopped.");
            return;
        }
        started.set(false);

        if(activityStatusTracker!=null) activityStatusTracker.unregisterListener(this);
        if(cycledScanner !=null) cycledScanner.stop();

        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is only logged.
            receiverRegistrar.context.unregisterReceiver(receiverRegistrar.receiver);
        }
        catch (IllegalArgumentException e) {
            Plog.e("Receiver is not registered. Cannot unregister.");
        }
        if(receiverRegistrar.debugEnabled) Plog.v("stopped listening for BluetoothAdapter events");
        receiverRegistrar.onListeningStopped();

        BluetoothBroadcastReceiver.removeListener(this);
        if(Pointr.getPointr()!=null) {
            if(Pointr.getPointr().getConfigurationManager()!=null) {
                Pointr.getPointr().getConfigurationManager().removeListener(this);
            }
            else{
                Plog.w("ConfigurationManager is null. Can't remove listener");
            }
        }
        else{
            Plog.w("Pointr is null. Can't access ConfigurationManager");
        }
    }

    /**
     * recreates CycledLeScanner if it's null
     */
    final void recreateCycledScanner(){
        // Does nothing without configuration, leaving cycledScanner null for callers to check.
        if(configuration!=null) {
            cycledScanner = CycledLeScanner.create(Injector.findObjectForClass(Context.class),
                    configuration.getGeofenceManagerConfig().getScanPeriodForeground(),
                    configuration.getGeofenceManagerConfig().getBetweenScanPeriodForeground(),
                    this,
                    receiverRegistrar);

        }
    }



    /**
     * Method to obtain the BluetoothAdapter
     * @return BluetoothAdapter that is used for this scan.
     */
    private BluetoothAdapter getBluetoothAdapter() {
        try{
            // The adapter is cached after the first successful lookup, and a null result is
            // retried on the next call.
            if(bluetoothAdapter==null) {


                bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

                if (bluetoothAdapter == null) Plog.w("Failed to construct a BluetoothAdapter");
            }
        }
        catch(SecurityException e){
            // A SecurityException leaves the field null, so callers treat the adapter as missing.
            Plog.e("Cannot consruct bluetooth adapter.  Security Exception");
        }

        return bluetoothAdapter;
    }

    @Override
    public void onApplicationInBackground() {
        Plog.v("bluetooth scan for background");
        setBackgroundMode(true);
    }

    @Override
    public void onApplicationInForeground() {
        Plog.v("bluetooth scan for foreground");
        setBackgroundMode(false);
    }

    @Override
    public void onApplicationStopped() {
        //nothing to do when application stopped
    }


    @Override
    public void onBluetoothStateChanged(int bluetoothState) {
        // Only STATE_OFF and STATE_ON act; every other state is ignored.
        switch (bluetoothState){
            case BluetoothAdapter.STATE_CONNECTING:
                break;
            case BluetoothAdapter.STATE_CONNECTED:
                break;
            case BluetoothAdapter.STATE_DISCONNECTING:
                break;
            case BluetoothAdapter.STATE_DISCONNECTED:
                break;
            case BluetoothAdapter.STATE_OFF:
                // Stopping on STATE_OFF and restoring on STATE_ON both go through the main
                // handler.
                mainHandler.post(StopScannerTask.create(this));
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                break;
            case BluetoothAdapter.STATE_ON:
                mainHandler.post(RestoreScannerTask.create(this));
                break;
            default:
                break;
        }
    }

    @Override
    public void onBluetoothCorrupted() {
        // Unlike STATE_OFF, this stops the scanner directly on the calling thread.
        if(cycledScanner!=null) cycledScanner.stop();
    }

    @Override
    public void onBluetoothRestored() {
        // Follows the same steps as RestoreScannerTask but runs on the calling thread; without
        // coarse or fine location permission, scanning is not started.
        if(!hasLocationPermission()){
            Plog.i("Location permission is not permitted. Won't start cycledScanner");
            return;
        }

        if(cycledScanner==null) {
            recreateCycledScanner();
        }
        if(cycledScanner!=null) {
            cycledScanner.start();
        }
        else {
            Plog.e("Cycled LE Scanner is not initialized. Bluetooth Scanning will not work.");
        }
    }

    /**
     * Check if the app has coarse location or fine location permission
     * @return whether fine or coarse location permission is available
     */
    final boolean hasLocationPermission() {
        // Either permission is enough; coarse is checked first.
        return hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) ||
                hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }


    /**
     * Check if the context has desired permission.
     * @param permission android Manifest permission type
     * @return whether the desired permission is available
     */
    private boolean hasPermission(String permission) {
        // Without a context, no permission is reported.
        if(context==null){
            return false;
        }

        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }


    @Override
    public void onConfigurationUpdate() {
        if(Pointr.getPointr()!=null) {
            if(Pointr.getPointr().getConfigurationManager()!=null) {
                // Only the configuration reference is swapped; the running scanner keeps its
                // periods until the next background or foreground switch.
                configuration = Pointr.getPointr().getConfigurationManager().getCurrentConfiguration();
            }
            else{
                Plog.w("ConfigurationManager is null. Can't refresh configuration");
            }
        }
        else{
            Plog.w("Pointr is null. Can't access ConfigurationManager");
        }
    }

	  @Override
    public void onConfigurationUpdateFail() {
        //nothing to do here
    }

    private AdapterReceiverRegistrar receiverRegistrar;
    /**
     * Package-private so RestoreScannerTask and StopScannerTask can start and stop it; null until
     * a configuration allows one to be built.
     */
    CycledLeScanner cycledScanner;
}
