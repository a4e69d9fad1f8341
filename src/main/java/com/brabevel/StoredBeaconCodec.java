/*
 * Resolves beacons by looking them up in the global beacon map from Storage instead of decoding
 * their bits. The constructor injects dependencies, subscribes to DataManager events and loads the
 * map. A later end of global beacon processing with a changed configuration reloads it. decode and
 * getFacility read the map under a read lock and loadBeacons swaps it under the write lock, so a
 * lookup sees either the old map or the new one. The implicit super call runs DefaultBeaconCodec's
 * constructor, which registers this instance as the BeaconCodec.
 */
package com.brabevel;

import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.Storage;
import com.brabevel.core.management.interfaces.DataManager;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Beacon decoder that looks up beacons in the stored global beacon data.
 */
@Singleton
public class StoredBeaconCodec extends DefaultBeaconCodec implements DataManager.Listener {

    /**
     * Guards beaconsByKey. Lookups share the read lock, and loadBeacons takes the write lock only
     * to replace the reference. Each return path unlocks explicitly.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    @Dependency
    private Storage storage;

    /**
     * Keyed by Beacon2.buildIdentifier. It stays null until a load succeeds, and until then both
     * lookups return null.
     */
    private Map<String, Beacon2> beaconsByKey;

    public StoredBeaconCodec() {
        // Must come before loadBeacons, which uses the injected storage. Pointr.getPointr() must
        // return an instance here, or the next line throws.
        Injector.satisfyDependencies(this);
        DataManager dataManager = Pointr.getPointr().getDataManager();
        if (dataManager != null) {
            dataManager.addListener(this);
        } else {
            Plog.w("Data Manager is null, cannot remove listener for JsonBeaconCodec");
        }
        loadBeacons();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final BeaconLocation decode(Beacon beacon) {
        lock.readLock().lock();
        // The read lock is already held here, so this early return has to release it.
        if (beacon == null) {
            Plog.w("Beacon data is null, cannot look up");
            lock.readLock().unlock();
            return null;
        }

        if (beaconsByKey == null || beaconsByKey.isEmpty()) {
            Plog.w("Beacon lookup content is empty, cannot look up");
            lock.readLock().unlock();
            return null;
        }

        BeaconLocation location = new BeaconLocation(0, 0, (short) 0, false);

        int major = beacon.major;
        int minor = beacon.minor;
        // Major and minor arrive as signed shorts, and adding 65536 restores the unsigned value.
        // For example, minor -1 becomes 65535, so keys use 0 to 65535.
        if (major < 0) {
            major += Math.pow(2, 16);
        }
        if (minor < 0) {
            minor = (int) (minor + Math.pow(2, 16));
        }

        String key = Beacon2.buildIdentifier(major, minor, beacon.uuid);
        Beacon2 lookupBeacon = beaconsByKey.get(key);

        // An unknown beacon gives a location with valid false, not null; null is returned only for
        // a null beacon or an empty map.
        if (lookupBeacon == null) {
            Plog.w("Failed to find beacon with key (" + key + ") among " + beaconsByKey.size() + " beacons.");
            lock.readLock().unlock();
            return location;
        }

        location.posX = lookupBeacon.location.getX();
        location.posY = lookupBeacon.location.getY();
        location.floor = (short) lookupBeacon.location.getLevel();
        location.valid = true;
        lock.readLock().unlock();
        return location;
    }

    /**
     * Load beacons.
     */
    private void loadBeacons() {
        Plog.v("Load beacons");

        // On either early return, beaconsByKey keeps its previous content, which is null before
        // the first load.
        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        if (configurationManager == null) {
            Plog.v("Cannot load beacons. Configuration Manager is null");
            return;
        }

        if (configurationManager.getCurrentConfiguration() == null) {
            Plog.v("Cannot load beacons. Current configuration is null");
            return;
        }

        // Storage is read outside the lock, so lookups wait only for the reference swap.
        Map<String, Beacon2> globalData = this.storage.getGlobalBeaconData();
        lock.writeLock().lock();
        beaconsByKey = globalData;
        lock.writeLock().unlock();

        Plog.i("Found " + globalData.size() + " unique lookup beacons globally");
    }


    /**
     * Returns an instance of {@link Facility}. It may be impossible to resolve beacon
     * information, in which case the result of this method will be null.
     * @param beacon The beacon object.
     * @return An instance of {@link Facility}
     */
    @Override
    public final Facility getFacility(Beacon beacon) {
        lock.readLock().lock();

        if (beacon == null) {
            Plog.w("Beacon data is null, cannot look up");
            lock.readLock().unlock();
            return null;
        }

        if (beaconsByKey == null || beaconsByKey.isEmpty()) {
            Plog.w("Beacon lookup content is empty, cannot look up");
            lock.readLock().unlock();
            return null;
        }

        // Unlike decode, this key is built from the raw signed major and minor values.
        String key = Beacon2.buildIdentifier(beacon.major, beacon.minor, beacon.uuid);
        Beacon2 lookupBeacon = beaconsByKey.get(key);

        if (lookupBeacon == null) {
            Plog.w("Failed to find beacon with key (" + key + ") among " + beaconsByKey.size() + " beacons.");
            lock.readLock().unlock();
            return null;
        }

        // The lock covers only the map access; the entry's facility id is read after it is
        // released.
        lock.readLock().unlock();

        return new Facility(lookupBeacon.location.getFacilityId());
    }

    /**
     * DataManager listener
     */

    @Override
    public void onDataManagerBeginProcessingGlobalData(DataType dataType, boolean force) { }

    @Override
    public void onDataManagerEndProcessingGlobalData(DataType dataType, boolean success, boolean mqttConfigurationHasChanged) {
        // Reloads only for global beacon data when the configuration has changed, whatever the
        // success value.
        if (dataType == DataType.GlobalBeacons && mqttConfigurationHasChanged) {
            loadBeacons();
        }
    }

    /**
     * The remaining callbacks do nothing; only the end of global data processing affects the
     * lookup map.
     */
    @Override
    public void onDataManagerStartDataManagementForVenue(Venue venue, Facility facility, boolean mqttConfigurationHasChanged) { }

    @Override
    public void onDataManagerBeginProcessingDataForVenue(Venue venue, Facility facility, DataType dataType, boolean force) { }

    @Override
    public void onDataManagerBeginProcessingMapUpdateForVenue(Venue venue, Facility currentFacility, int mapFacilityId, DataType dataType, boolean force) { }

    @Override
    public void onDataManagerEndProcessingDataForVenue(Venue venue, com.brabevel.core.management.models.Facility facility, DataType dataType, boolean success, boolean inBackground, List<ErrorMessage> errorMessages) { }

    @Override
    public void onDataManagerCompleteAllForVenue(Venue venue, com.brabevel.core.management.models.Facility currentFacility, boolean success, boolean mqttConfigurationHasChanged, List<ErrorMessage> errorMessages) { }

    @Override
    public void onDataManagerEndProcessingMapUpdateForVenue(Venue venue, com.brabevel.core.management.models.Facility facility, int mapFacilityId, DataType dataType, boolean success, boolean inBackground, List<ErrorMessage> errorMessages) { }

    @Override
    public void onVenueReady(Venue venue) { }
}
