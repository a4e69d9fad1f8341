/*
 * Builds beacon maintenance reports: when a beacon is heard, its decoded identity and code from
 * the scan record are paired with the user's last calculated position, facility and venue, and
 * handed to the native maintenance layer. start must run first; it hooks into Bluetooth discovery,
 * app lifecycle and geofence updates, then creates the native manager from the configured base
 * URL, device identifier, auth token and a local database path. When the app moves to the
 * background, stored beacon data is passed to native for sending, but only while started is true;
 * stop clears that flag and detaches the Bluetooth and geofence listeners.
 */
package com.brabevel.core.maintenance;

import android.content.Context;

import com.brabevel.BeaconCodec;
import com.brabevel.BeaconCodecProvider;
import com.brabevel.BeaconLocation;
import com.brabevel.BluetoothAdapterWrapper;
import com.brabevel.Beacon;
import com.brabevel.BeaconSignal;
import com.brabevel.core.bluetooth.interfaces.BluetoothDataProvider;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.dataaccess.models.geofence.GeofenceEvent;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.ActivityStatusTracker;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.ConfigurationManagerBase;
import com.brabevel.core.management.GeofenceManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PointrBase;
import com.brabevel.core.management.PositionManager;
import com.brabevel.core.management.UserManager;
import com.brabevel.core.management.UserSession;
import com.brabevel.core.management.VenueFacilityManager;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.MaintenanceHelper;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.positioning.model.Position;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class MaintenanceManager implements ActivityStatusTracker.Listener, ConfigurationManagerBase.Listener, GeofenceManager.Listener, BeaconCodecProvider {
    private static final String TAG = MaintenanceManager.class.getSimpleName();
    @Dependency
    private Context context;
    private BluetoothDataProvider bluetoothDataProvider;
    /**
     * Set true only at the end of a start that passed every check; onApplicationInBackground reads
     * it before sending anything.
     */
    private boolean started = false;
    private final Map<String, Object> cache = new ConcurrentHashMap<>();
    private ActivityStatusTracker activityStatusTracker = ActivityStatusTracker.getInstance();
    /**
     * Both are read when the object is built, so Pointr.getPointr() must already return an
     * instance at that point; venueFacilityManager is later used in onDiscoveredBeacon without a
     * null check.
     */
    private VenueFacilityManager venueFacilityManager = Pointr.getPointr().getVenueFacilityManager();

    public MaintenanceManager() {
        Plog.v(":created.");
    }

    /**
     * Starts the maintenance manager.
     */
    public void start() {
        // The Bluetooth and activity listeners are attached before any configuration check, so
        // they remain registered even when start returns early with started still false.
        bluetoothDataProvider = Injector.objectForClass(BluetoothAdapterWrapper.class);
        if (bluetoothDataProvider != null) {
            bluetoothDataProvider.addListener(this);
        }

        if (activityStatusTracker != null) {
            activityStatusTracker.registerListener(this);
        } else {
            Plog.w("Could not get instance of activity status tracker, hence cannot track the app status and will not be able to send maintenance data.");
        }


        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        if (configurationManager == null) {
            Plog.w("Cannot get configuration manager, maintenance manager will not work.");
            return;
        }

        CoreConfiguration config = configurationManager.getCurrentConfiguration();
        // A missing configuration or an empty base URL ends start here; the native manager is not
        // created and started stays false.
        if (config == null ||
                config.getSdkConfiguration() == null ||
                config.getSdkConfiguration().getBaseUrl() == null ||
                config.getSdkConfiguration().getBaseUrl().equals("")) {
            Plog.w("There was a problem with sdk configuration, maintenance manager will not work.");
            return;
        }
        String baseUrl = config.getSdkConfiguration().getBaseUrl();


        UserManager user = Pointr.getPointr().getUserManager();
        if (user == null) {
            Plog.w("There was a problem with user manager, maintenance manager will not work.");
            return;
        }
        UserSession userSession = user.getCurrentUserSession();

        if (userSession == null) {
            Plog.w("There was a problem with user session, maintenance manager will not work.");
            return;
        }
        String auth = userSession.getAuthenticationToken();
        // The native layer keeps its data in an SQLite file under the app's private files
        // directory.
        String dbPath = context.getFilesDir().getAbsolutePath() + "/network_coordinator.sqlite3";

        // The native manager is created before started is set, so a background send gated on
        // started cannot reach native before it exists.
        MaintenanceHelper.createNativeMaintenanceManager(baseUrl,
                userSession.getDeviceIdentifier(),
                auth,
                dbPath);

        GeofenceManager geofenceManager = Pointr.getPointr().getGeofenceManager();
        if (geofenceManager != null) {
            geofenceManager.addListener(this);
        } else {
            Plog.w("Geofence Manager is null, cannot detect beacons.");
        }

        started = true;
        Plog.v(":started.");
    }

    /**
     * The activity tracker listener is left registered; its background callback still arrives but
     * does nothing because started becomes false here.
     */
    public void stop() {
        if (bluetoothDataProvider != null)
            bluetoothDataProvider.removeListener(this);
        GeofenceManager geofenceManager = Pointr.getPointr().getGeofenceManager();
        if (geofenceManager != null) {
            geofenceManager.removeListener(this);
        } else {
            Plog.w("Geofence Manager is null, cannot remove listener.");
        }

        started = false;
        Plog.v(":stopped.");

    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void onDiscoveredPeripheral(String address, byte[] scanRecord, int rssi) {

    }

    /**
     * The scan record is trimmed to the range from index 30 up to 62, giving 32 bytes; index 21 of
     * that trimmed array is where the beacon code begins.
     */
    private static final int scanRecordBeaconCodeEndIndex = 62;
    private static final int scanRecordBeaconCodeStartIndex = 30;

    private static final int scanRecordAltBeconCodeIndex = 21;

    /**
     * Runs for each beacon the Bluetooth provider reports. Signals with non-negative RSSI, scan
     * records shorter than 30 bytes or an out-of-range length field are dropped; otherwise beacon
     * and user data are gathered, and the upload happens only with a valid user position, a known
     * user facility and a user venue other than -99999.
     */
    @Override
    public void onDiscoveredBeacon(Beacon beacon, BeaconSignal signal) {
        if (signal.rssi >= 0) {
            //Invalid RSSI value
            return;
        }
        Plog.v("discovered beacon");
        BeaconCodec beaconCodec = Pointr.getPointr().getBeaconCodec();
        BeaconLocation beaconLocation
                = beaconCodec.decode(beacon);
        // An invalid decoded location does not stop the upload.
        if (!beaconLocation.valid) {
            Plog.w("Beacon's position is disabled, will upload anyway");
        }

        // Only records shorter than 30 bytes are rejected; Arrays.copyOfRange pads a record
        // shorter than 62 bytes with zeros, so the trimmed array is always exactly 32 bytes long.
        if (signal.scanRecord == null || signal.scanRecord.length < scanRecordBeaconCodeStartIndex) {
            Plog.w("Scan record is too short, will not upload maintenance data.");
            return;
        }
        byte[] scanRecord = Arrays.copyOfRange(signal.scanRecord, scanRecordBeaconCodeStartIndex, scanRecordBeaconCodeEndIndex);
        // The first trimmed byte is a length, and the field read sits 3 bytes past it:
        // scanRecord[0] = 5 gives index 8. A negative byte, or a value of 29 or more, fails the
        // range check below.
        int payloadLengthIndex = scanRecord[0] + 1 + 2 + 0;
        if (payloadLengthIndex < 0 || payloadLengthIndex >= scanRecord.length) {
            Plog.w("Scan record has an invalid length field, will not upload maintenance data.");
            return;
        }
        byte payloadLength = scanRecord[payloadLengthIndex];
        // Beacon code occupies bytes 21 to 28 of the trimmed scan record
        byte[] beaconCode = Arrays.copyOfRange(scanRecord, scanRecordAltBeconCodeIndex, 29);

        short major = beacon.major;
        short minor = beacon.minor;
        float x = (float) beaconLocation.posX;
        float y = (float) beaconLocation.posY;
        short level = beaconLocation.floor;
        boolean beaconFacilityKnown = beaconCodec.getFacility(beacon) != null;
        // getFacility is called again for the id; -999 marks a beacon whose facility the codec
        // cannot resolve, and in that case no venue lookup is made.
        int beaconFacilityId = beaconFacilityKnown ? beaconCodec.getFacility(beacon).getFacilityId() : -999;
        //an unresolved facility leaves the venue id at -999
        int beaconVenueId = -999;
        Venue resolvedVenue = beaconFacilityKnown ? venueFacilityManager.resolveVenueFromFacility(new Facility(beaconFacilityId)) : null;
        if (resolvedVenue != null) {
            beaconVenueId = resolvedVenue.getVenueId();
        }

        String bCode = "";

        if (beaconCode == null) {
            Plog.w("Cannot convert null byte array to hex string. Will return empty string.");
        } else {
            // BigInteger with signum 1 reads the bytes as an unsigned big-endian number, so a
            // leading byte like 0xF0 does not turn negative; %014x left-pads the hex text with
            // zeros to at least 14 digits.
            bCode = String.format("%014x", new BigInteger(1, beaconCode));
        }
        String qrCode = String.valueOf(payloadLength);


        PositionManager positionManager = Pointr.getPointr().getPositionManager();
        GeofenceManager geofenceManager = Pointr.getPointr().getGeofenceManager();

        // -99999 means the value was never filled in, unlike the -999 used when a facility or
        // venue lookup fails.
        float userPosX = -99999f;
        float userPosY = -99999f;
        int userPosLevel = -99999;

        int userFacilityId = -99999;
        int userVenueId = -99999;

        Position userPosition = null;

        // Initialize the fields based on positionManager

        if (positionManager != null && positionManager.getLastCalculatedLocation() != null) {
            userPosition = positionManager.getLastCalculatedLocation().convertToPosition();
            userPosX = userPosition.getX();
            userPosY = userPosition.getY();
            userPosLevel = userPosition.getLevel();
        }

        // Initialize the fields based on geofence manager
        if (geofenceManager != null){

            Facility facility = geofenceManager.getCurrentFacility();

            if (facility != null) {
                userFacilityId = facility.getFacilityId();

                // The venue is looked up from a new Facility built from the id alone.
                Venue currentVenue = venueFacilityManager.resolveVenueFromFacility(new Facility(userFacilityId));
                if (currentVenue == null) {
                    userVenueId = -999;
                } else {
                    userVenueId = currentVenue.getVenueId();
                }
            }
        }

        // Only a missing facility leaves userVenueId at -99999. An unresolved venue (-999) still
        // gets uploaded, and the beacon's venue is not checked.
        if (userPosition == null || !(userPosition.isValid()) || userFacilityId == -99999 || userVenueId == -99999) {
            Plog.w("Either beacon data or position data is not valid, will not upload maintenance data.");
            return;
        }
        // In the order of the declaration: the beacon, where the user heard it, when, who, and the
        // beacon's code read from the scan response.
        UserSession session = Pointr.getPointr().getUserManager() != null ? Pointr.getPointr().getUserManager().getCurrentUserSession() : null;
        // Calendar.MONTH counts from 0, so January (0) is sent as 1; the day, month and year come
        // from the device's default time zone.
        java.util.Calendar today = java.util.Calendar.getInstance();
        MaintenanceHelper.uploadMaintenanceDataToNative(major, minor,
                userPosX, userPosY, userPosLevel, userFacilityId, userVenueId,
                userPosition.getAccuracy(), userPosition.getOrientation(), today.get(java.util.Calendar.DAY_OF_MONTH),
                today.get(java.util.Calendar.MONTH) + 1, today.get(java.util.Calendar.YEAR),
                session != null ? session.getDeviceIdentifier() : "", bCode);

        // Logged once the native call returns; nothing here reports whether the upload itself
        // succeeded.
        Plog.v("All beacon data and position data are valid, uploading maintenance data...");
    }


    @Override
    public void onEnterFacility(Facility facility) {

    }

    @Override
    public void onExitFacility(Facility facility) {

    }

    @Override
    public void onEvent(GeofenceEvent geofenceEvent) {

    }

    @Override
    public void onGeofenceRegionsUpdated() {
    }

    /**
     * Sends beacon data to native layer to send to server
     */
    @Override
    public void onApplicationInBackground() {
        // All three must hold: a Pointr instance exists, its state is not OFF, and start has
        // completed.
        if (Pointr.getPointr() != null && Pointr.getPointr().getState() != PointrBase.State.OFF && started)
            MaintenanceHelper.sendBeaconDataToNativeToSendToServer();
    }

    @Override
    public void onApplicationInForeground() {
    }

    @Override
    public void onApplicationStopped() {
        //Do nothing
    }

    @Override
    public void onConfigurationUpdate() {

    }

    @Override
    public void onConfigurationUpdateFail() {

    }

    @Override
    public void onDetectedBeaconSilence() {

    }
}
