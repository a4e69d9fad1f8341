/*
 * Chooses which CoreConfiguration is active and publishes it to the rest of the app through the
 * injector. start subscribes to the data, geofence and venue-facility managers, then either asks
 * for the base configuration or runs loadConfiguration; later geofence entries, successful
 * configuration downloads, session changes and the venue-facility manager becoming ready rerun
 * loadConfiguration. That method keeps the base configuration as a floor, then prefers a forced
 * facility or venue, then the geofence facility, the last saved configuration, the base
 * configuration's default facility and finally the base configuration, asking the data manager for
 * any that is missing. setCurrentConfiguration installs a changed choice, saves it and notifies
 * listeners each on a new thread; stop unsubscribes and resets.
 */
package com.brabevel.core.management;

import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.FacilityConfiguration;
import com.brabevel.core.configuration.VenueConfiguration;
import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.dataaccess.models.geofence.GeofenceEvent;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.ObjectFactory;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.interfaces.Advertiser;
import com.brabevel.core.management.interfaces.DataManager;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.AbstractSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

@Singleton
public abstract class ConfigurationManagerBaseImpl
        implements ConfigurationManagerBase,
        GeofenceManager.Listener,
        UserManager.Listener,
        VenueFacilityManager.Listener,
        Advertiser<ConfigurationManagerBase.Listener>,
        DataManager.Listener
{
    private static final String className = ConfigurationManagerBaseImpl.class.getName();

    /**
     * reset also assigns this from the Injector, so both the constructor and stop leave it
     * pointing at the injector's Storage.
     */
    @Dependency private Storage storage;

    /**
     * Null until the first addListener and set back to null when the last one is removed; a
     * CopyOnWriteArraySet lets notifyConfigurationUpdate iterate a snapshot while listeners
     * change.
     */
    private AbstractSet<ConfigurationManagerBase.Listener> listeners;
    /**
     * Local copy of the active configuration; null until one is set or getCurrentConfiguration
     * pulls one from the injector.
     */
    private CoreConfiguration currentConfiguration;
    /**
     * Set only once start has reached the data manager; switchConfigurationToFacility reloads only
     * when it is true, and switchConfigurationToVenue only stores the forced venue while it is
     * false.
     */
    private boolean started;

    /**
     * Guards only getConfigurationForFacility; the synchronized methods lock on the instance
     * itself instead.
     */
    private final Object lock = new Object();

    public ConfigurationManagerBaseImpl() {
        reset();
    }

    private void reset() {
        // Because stop calls this, every listener registered with this manager is dropped on stop
        // and has to register again after the next start.
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }

        storage = Injector.objectForClass(Storage.class);

        currentConfiguration = null;
        started = false;
    }

    @Override
    public void start()
    {
        // Returns without setting started when Pointr is not ready. A missing geofence or
        // venue-facility manager only logs and start still completes; a missing data manager makes
        // it call stop instead.
        Plog.i("Start Config Manager");

        if (Pointr.getPointr() == null) {
            Plog.e("Pointr instance is not ready yet. You should give context to pointr.");
            return;
        }

        final DataManager dataManager = Pointr.getPointr().getDataManager();
        if ( dataManager != null )
        {
            // The data-manager listener is added before the base configuration is requested below,
            // so a completion reported for that request can reach this object and rerun
            // loadConfiguration.
            dataManager.addListener(this);

            GeofenceManager geofenceManager = Pointr.getPointr().getGeofenceManager();
            if (geofenceManager != null)
            {
                geofenceManager.addListener(this);
            }
            else
            {
                Plog.w("Geofence Manager is null, cannot add listener from Configuration Manager");
            }

            VenueFacilityManager venueFacilityManager = Pointr.getPointr().getVenueFacilityManager();
            if (venueFacilityManager != null)
            {
                venueFacilityManager.addListener(this);
            }
            else
            {
                Plog.w("Venue Facility Manager is null, cannot add listener from Configuration Manager");
            }

            // On a first run storage has no base configuration, so only a download is requested;
            // loadConfiguration runs later when a successful BaseConfiguration result arrives
            // through the data-manager callback.
            if ( storage.getBaseConfiguration() == null )
            {
                Plog.i("No base configuration found, it must be SDK's first run. Will load base configuration now.");
                dataManager.loadBaseConfiguration();
            }
            else
            {
                loadConfiguration();
            }

            started = true;
        }
        else
        {
            Plog.e("Data Manager is null, cannot start Configuration Manager");
            stop();
        }
    }

    @Override
    public void stop()
    {
        // Requires Pointr.getPointr() to be non-null. Each missing manager is only logged, and
        // reset then clears listeners, the current configuration and started.
        Plog.i("Stop Config Manager");

        DataManager dataManager = Pointr.getPointr().getDataManager();
        if ( dataManager != null )
        {
            dataManager.removeListener(this);
        }
        else
        {
            Plog.w("Data Manager is null, cannot remove listener for Configuration Manager");
        }

        GeofenceManager geofenceManager = Pointr.getPointr().getGeofenceManager();
        if (geofenceManager != null)
        {
            geofenceManager.removeListener(this);
        }
        else
        {
            Plog.w("Geofence Manager is null, cannot remove listener for Configuration Manager");
        }

        VenueFacilityManager venueFacilityManager = Pointr.getPointr().getVenueFacilityManager();
        if (venueFacilityManager != null)
        {
            venueFacilityManager.removeListener(this);
        }
        else
        {
            Plog.w("Venue Facility Manager is null, cannot remove listener for Configuration Manager");
        }

        reset();
    }

    @Override
    public void switchConfigurationToFacility(Facility facility)
    {
        // Resolving the venue only checks that the facility belongs to one; if it cannot be
        // resolved nothing is saved. The forced facility is stored even before start, and start's
        // loadConfiguration then picks it up.
        Venue venueForFacility = Pointr.getPointr().getVenueFacilityManager().resolveVenueFromFacility(facility);
        if (venueForFacility == null)
        {
            Plog.w("Cannot switch configuration, could not resolve facility (" + facility + ") to a valid venue");
            return;
        }

        storage.saveForcedConfigurationsFacility( facility );
        if (started)
        {
            loadConfiguration();
        }
    }

    @Override
    public void switchConfigurationToVenue(Venue venue)
    {
        // Before start only the forced venue is stored, even when null, and loadConfiguration
        // later resolves a facility from it. After start, a null venue clears both forced values
        // so loadConfiguration returns to automatic selection; a non-null venue is resolved to a
        // facility and handed to switchConfigurationToFacility, which stores only the forced
        // facility.
        if ( !started )
        {
            storage.saveForcedVenueForConfiguration(venue);
            return;
        }

        if (venue == null)
        {
            storage.saveForcedConfigurationsFacility(null);
            storage.saveForcedVenueForConfiguration(null);
            loadConfiguration();
        }
        else
        {
            Facility firstFacility = Pointr.getPointr().getVenueFacilityManager().resolveFacilityFromVenue( venue );

            if ( firstFacility == null )
            {
                Plog.w("Cannot switch configuration, could not resolve venue (" + venue + ") to a valid facility");
                return;
            }

            switchConfigurationToFacility( firstFacility );
        }
    }


    @Override
    public CoreConfiguration getCurrentConfiguration()
    {
        /// if for some reason current configuration is not set, this would be a good time to check corespond classes and assign
        if ( currentConfiguration == null )
        {
            // Falls back to the CoreConfiguration object the injector already holds; the result is
            // still null if the injector holds none.
            currentConfiguration = Injector.findObjectForClass(CoreConfiguration.class);
        }
        return currentConfiguration;
    }

    private boolean setCurrentConfiguration(CoreConfiguration newConfiguration)
    {
        // Returns true only when the configuration actually changed and was installed, saved and
        // announced. When it did not change but has a facility, the method instead checks whether
        // that facility's venue data is present and may start the data manager, still returning
        // false.
        assert newConfiguration != null;

        Plog.i( "+ setCurrentConfiguration - " + newConfiguration);

        // Two non-null configurations are compared with equals, otherwise by reference, so
        // reloading an equal configuration skips installation and listener notification.
        if ( (this.currentConfiguration != null && newConfiguration != null)
                ? !this.currentConfiguration.equals(newConfiguration)
                : this.currentConfiguration != newConfiguration )
        {
            Plog.i("Configuration update detected, will notify");
            // The new configuration is stored before venue inference. If inference fails, the
            // previous configuration is restored and false is returned.
            final CoreConfiguration previousConfiguration = this.currentConfiguration;
            this.currentConfiguration = newConfiguration;

            // Infer venue if missing
            if (this.currentConfiguration != null &&
                    this.currentConfiguration.getFacilityConfiguration() != null &&
                    this.currentConfiguration.getVenueConfiguration() == null)
            {
                // Example: a configuration with a facility configuration but no venue
                // configuration gets a VenueConfiguration carrying only the resolved venue id and
                // empty strings. If the venue-facility manager cannot resolve the facility yet,
                // the previous configuration is restored and false returned;
                // onVenueFacilityManagerReady later reruns loadConfiguration to retry.
                Facility facility = new Facility(this.currentConfiguration.getFacilityConfiguration().getInternalIdentifier());
                VenueFacilityManager venueFacilityManager = Pointr.getPointr().getVenueFacilityManager();
                Venue venueForFacility = venueFacilityManager.resolveVenueFromFacility(facility);
                if (venueForFacility != null)
                {
                    VenueConfiguration venueConfiguration = new VenueConfiguration(
                            venueForFacility.getVenueId(),
                            "", "", "", null);
                    this.currentConfiguration.setVenueConfiguration(venueConfiguration);
                }
                else
                {
                    // Venue Facility Manager cannot resolve the facility yet
                    Plog.w("Could not resolve venue from facility, will need to wait for VFM onReady callback to set configuration");
                    this.currentConfiguration = previousConfiguration;
                    return false;
                }
            }

            // Set this to model
            boolean isAlreadyMapped = ObjectFactory.isClassMappedToObject(CoreConfiguration.class);

            // When the injector already holds a CoreConfiguration, its contents are replaced in
            // place so every holder of that object sees the new values; otherwise this object
            // itself is mapped and becomes the shared instance.
            if ( isAlreadyMapped )
            {
                Plog.v("Already mapped");
                CoreConfiguration currentCoreConfiguration = Injector.findObjectForClass(CoreConfiguration.class);
                Plog.v("Previous configuration - " + currentCoreConfiguration.toString());
                currentCoreConfiguration.replace(this.currentConfiguration);
                Plog.v("Replacing with - " + this.currentConfiguration.toString());
            }
            else
            {
                Plog.v("Not mapped before");
                this.currentConfiguration.mapToCoreConfiguration();
                Plog.v("Mapping with - " + this.currentConfiguration.toString());

            }

            Plog.v("Result - " + Injector.findObjectForClass(CoreConfiguration.class).toString());

            // Save to current config to storage.
            storage.setLastSavedConfiguration(this.currentConfiguration);

            // Now, configuration has been set. Will notify listeners
            notifyConfigurationUpdate();
            return true;
        }
        else if ( this.currentConfiguration != null && this.currentConfiguration.getFacilityConfiguration() != null )
        {
            // Same configuration as before: nothing is installed, but the venue data behind its
            // facility is checked.
            Facility facility = new Facility(this.currentConfiguration.getFacilityConfiguration().getInternalIdentifier());
            VenueFacilityManager venueFacilityManager = Pointr.getPointr().getVenueFacilityManager();

            // A missing or not yet ready venue-facility manager stops the check;
            // onVenueFacilityManagerReady reruns loadConfiguration, which comes back here once the
            // manager is ready.
            if (venueFacilityManager == null)
            {
                Plog.w("Cannot access venue facility manager, hence cannot infer venue from facility.Will not be able to update venue data even if necessary.");
                return false;
            }
            else if ( !venueFacilityManager.isReady() )
            {
                Plog.i("Venue facility Manager is not ready yet, will have to wait for VFM onReady callback to check and update data if necessary");
                return false;
            }

            Venue venueForFacility = venueFacilityManager.resolveVenueFromFacility(facility);
            if ( venueForFacility != null )
            {
                // While Pointr is not in the RUNNING state, nothing is started here.
                if ( Pointr.getPointr().getState() != PointrBase.State.RUNNING )
                {
                    Plog.i("Pointr is not running yet, the data updates will happen in Pointr flow.");
                }
                else
                {
                    DataManager dataManager = Pointr.getPointr().getDataManager();
                    if ( dataManager != null )
                    {
                        // The data manager is started on a new thread so that work does not run
                        // inside the caller, which may hold this object's lock through
                        // loadConfiguration.
                        if ( !dataManager.isVenueContentReady(venueForFacility, true) )
                        {
                            Plog.v("Configuration is set to venue (" + venueForFacility.getVenueId() + ") but its data is not available. Will fetch data");
                            new Thread( () -> startDataManager( dataManager ) ).start();
                        }
                        else
                        {
                            Plog.v("Data is already available for selected venue (" + venueForFacility.getVenueId() + "). No need to update.");
                        }
                    }
                    else
                    {
                        Plog.w("Cannot access data manager. Will not be able to fetch data for venue(" + venueForFacility.getVenueId() + ")");
                    }
                }
            }
            else
            {
                Plog.w("Could not associate facility (" + facility.getFacilityId() +") with any venue.Will not be able to update venue data even if necessary.");
            }
            // Every outcome of this branch returns false because the active configuration did not
            // change.
            return false;
        }
        else{
            return false;
        }
    }

    /**
     * Method to validate the physical selection by user
     * @return true if selected facility corresponds to geofence detected facility
     */
    @Override
    public boolean isConfiguredToPhysicalFacility()
    {
        // Starts at true, and each missing piece (configuration manager, geofence manager,
        // configuration, facility configuration or geofence facility) returns that default. The
        // configuration is read through Pointr's configuration manager, not from this object's
        // field.
        boolean isPhysical = true;

        // Get configuration manager
        final ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        if ( configurationManager == null )
        {
            Plog.w("Cannot access Configuration Manager, cannot validate position facility");
            return isPhysical;
        }

        final CoreConfiguration currentConfiguration = configurationManager.getCurrentConfiguration();

        // get geofence manager
        GeofenceManager geofenceManager = Pointr.getPointr().getGeofenceManager();
        if (geofenceManager == null)
        {
            Plog.w("Cannot access Geofence Manager, cannot validate position facility");
            return isPhysical;
        }

        // check coreconfiguration
        if (currentConfiguration == null)
        {
            Plog.w("Cannot access current configuration, cannot validate position facility");
            return isPhysical;
        }

        final FacilityConfiguration facilityConfiguration = currentConfiguration.getFacilityConfiguration();
        if (facilityConfiguration == null) {
            Plog.w("Cannot access facility configuration, cannot validate position facility");
            return isPhysical;
        }

        final Facility currentGeofence = geofenceManager.getCurrentFacility();
        if (currentGeofence == null)
        {
            // No facility detected by geofence; treated as physical
            Plog.w("Cannot access current facility, cannot validate position facility");
            return isPhysical;
        }

        Plog.v("Checking for correct facility. Config " + facilityConfiguration.getInternalIdentifier() + " vs Geofence " + currentGeofence.getFacilityId());
        // Example: a configured facility id of 12 while the geofence reports 15 gives false;
        // matching ids keep true.
        if ( facilityConfiguration.getInternalIdentifier() != currentGeofence.getFacilityId()) {
            isPhysical = false;
        }

        return isPhysical;
    }

    @Override
    public void onEnterFacility(final Facility facility) {
        Plog.i("+ onEnter configuration manager");
        // Every geofence entry reruns selection; exits are ignored, so leaving a facility keeps
        // the current configuration until another trigger runs.
        loadConfiguration();
    }

    @Override
    public void onEvent(GeofenceEvent event) {
    }

    @Override
    public void onExitFacility(final Facility facility)
    {
    }

    @Override
    public void onDataManagerBeginProcessingGlobalData(DataType dataType, boolean isLocalData) {

    }

    @Override
    public void onDataManagerEndProcessingGlobalData(DataType dataType, boolean isLocalData, boolean isSuccess) {

    }

    @Override
    public void onDataManagerBeginProcessingDataForVenue(Venue venue, Facility facility, DataType dataType, boolean isLocalData) {

    }

    @Override
    public void onDataManagerEndProcessingDataForVenue(Venue venue, Facility facility, DataType dataType, boolean isLocalData, boolean isSuccess, List<ErrorMessage> errors) {
        final String facilityIdStr = facility != null ? String.valueOf(facility.getFacilityId()) : " none";
        final String venueIdStr = venue != null ? String.valueOf(venue.getVenueId()) : "none";
        Plog.v("onEndProcessing  for facility " + facilityIdStr + " in venue " + venueIdStr + " - " + dataType.toString() + " - is online " + isLocalData + " - is successful " + isSuccess);

        // Only successful results of the three configuration data types rerun selection; failures
        // and all other data types are ignored.
        if ( dataType.equals(DataType.BaseConfiguration) ||
                dataType.equals(DataType.VenueConfiguration) ||
                dataType.equals(DataType.FacilityConfiguration)
                )
        {
            if ( isSuccess ) {
                // Need to process the new data
                Plog.v("Configuration data updated, will try to re-configure");
                loadConfiguration();
            }
        }
    }

    @Override
    public void onDataManagerStartDataManagementForVenue(Venue venue, Facility facility, boolean isLocalData)
    {

    }

    @Override
    public void onDataManagerBeginProcessingMapUpdateForVenue(Venue venue, Facility facility, int mapVersionId, DataType dataType, boolean isLocalData)
    {

    }

    @Override
    public void onDataManagerEndProcessingMapUpdateForVenue(Venue venue, Facility facility, int mapVersionId, DataType dataType, boolean isLocalData, boolean isSuccess, List<ErrorMessage> errors)
    {

    }

    @Override
    public void onDataManagerCompleteAllForVenue(Venue venue, Facility facility, boolean isLocalData, boolean isSuccess, List<ErrorMessage> errors)
    {

    }

    // Other methods
    synchronized private boolean loadConfiguration()
    {
        // Synchronized on the instance so selections started by geofence, data, session and
        // venue-facility events run one at a time. Returns true when a configuration was applied
        // or the geofence facility's configuration was requested, and false when the data manager
        // or base configuration is missing or a forced facility's configuration had to be
        // requested.
        Plog.i("+ tryLoadConfiguration");

        // Get geofence manager
        GeofenceManager geofenceManager = Pointr.getPointr().getGeofenceManager();
        if (geofenceManager == null)
        {
            // Execution continues; the geofence step below then treats a missing manager as being
            // in no facility.
            Plog.e( "Cannot access Geofence Manager - cannot load configuration for current facility (if any)");
        }

        // Choose base configuration as a minimum
        if ( currentConfiguration == null    ||
                (currentConfiguration.getSdkConfiguration() == null || !currentConfiguration.getSdkConfiguration().isValid()) )
        {
            // The base configuration is the floor when nothing valid is active; later steps may
            // replace it in the same call, so listeners can be notified twice, first for the base
            // and then for the chosen configuration.
            Plog.i("Need to update to base");
            CoreConfiguration baseConfiguration = storage.getBaseConfiguration();
            if ( baseConfiguration != null )
            {
                setCurrentConfiguration(baseConfiguration);
            }
            else
            {
                Plog.w("Base configuration not found");
            }
        }

        Facility forcedFacility = storage.getForcedConfigurationFacility();
        Venue forcedVenue = storage.getForcedVenueForConfiguration();

        // A forced venue whose id is -999 counts the same as no forced venue, so automatic
        // selection runs.
        if ( forcedFacility == null &&
                (forcedVenue == null || forcedVenue.getVenueId() == -999) )
        {
            // Automatic switching stays on when the active configuration has no geofence manager
            // config.
            boolean isAutomaticSwitch = true;
            if ( currentConfiguration != null &&
                    currentConfiguration.getGeofenceManagerConfig() != null )
            {
                isAutomaticSwitch = currentConfiguration.getGeofenceManagerConfig().getIsAutomaticFacilitySwitchEnabled();
            }

            if ( isAutomaticSwitch )
            {
                // Check geofence
                Facility currentGeofence = geofenceManager != null ? geofenceManager.getCurrentFacility() : null;
                if ( currentGeofence != null )
                {
                    // Example: inside geofence facility 7 with its configuration in storage, it is
                    // applied; without it, a download for facility 7 is requested and the
                    // successful FacilityConfiguration callback reruns this method, which then
                    // finds it. Either way true is returned and the last-saved fallback is
                    // skipped.
                    final CoreConfiguration currentGeofenceConfiguration = storage.getConfiguration(currentGeofence);
                    if ( currentGeofenceConfiguration != null )
                    {
                        Plog.i("Getting facility configuration for current geofence");
                        setCurrentConfiguration(currentGeofenceConfiguration);
                    }
                    else
                    {
                        Plog.w("Configuration for current facility " + currentGeofence + " is not available, will request and wait for data updates");

                        // Get Data Manager
                        final DataManager dataManager = Pointr.getPointr().getDataManager();
                        if ( dataManager == null )
                        {
                            Plog.e("Cannot access Data Manager, this may cause configuration to not change");
                            return false;
                        }

                        dataManager.loadConfigurationForFacility(currentGeofence);
                    }
                    return true;
                }
                else
                {
                    Plog.i("Not detected in any facility");
                }
            }
            else
            {
                Plog.w("Automatic geofence switch disabled, will ignore geofence manager");
            }

            // Reached when no geofence facility was found or automatic switching is off.
            CoreConfiguration lastConfiguration = storage.getLastSavedConfiguration();
            if ( lastConfiguration != null )
            {
                FacilityConfiguration previousConfiguration = lastConfiguration.getFacilityConfiguration();
                if ( previousConfiguration != null )
                {
                    // The last saved facility's configuration is reloaded from storage by its
                    // facility id, falling back to the saved copy when storage has none for that
                    // id.
                    CoreConfiguration fullFacilityConfiguration = storage.getConfiguration(new Facility(previousConfiguration.getInternalIdentifier()));
                    if (fullFacilityConfiguration == null)
                    {
                        fullFacilityConfiguration = lastConfiguration;
                    }
                    assert fullFacilityConfiguration != null;
                    setCurrentConfiguration(fullFacilityConfiguration);
                }
                else
                {
                    setCurrentConfiguration(lastConfiguration);
                }

                return true;
            }
            else
            {
                // No predefined facility. Choose default, if any
                Plog.i("No last configuration found");

                // Load base configuration as a fallback.
                final CoreConfiguration baseConfiguration = storage.getBaseConfiguration();
                assert baseConfiguration != null;
                if ( baseConfiguration == null )
                {
                    Plog.w("Base configuration not found");
                    return false;
                }

                // The base configuration may name a default facility; its stored configuration is
                // used when present, and otherwise the base configuration itself is applied below.
                FacilityConfiguration defaultFacility = baseConfiguration.getFacilityConfiguration();
                if ( defaultFacility != null )
                {
                    final CoreConfiguration mapFacilityConfiguration = storage.getConfiguration(new Facility(defaultFacility.getInternalIdentifier()));
                    if (mapFacilityConfiguration != null) {
                        Plog.i("Default facility configuration found");
                        setCurrentConfiguration(mapFacilityConfiguration);
                        return true;
                    }

                    Plog.w("Default facility is found; however, its configuration could not be accessed");
                }
                else
                {
                    Plog.i("No default configuration defined in base configuration");
                }

                setCurrentConfiguration(baseConfiguration);
                return true;
            }
        }
        else {
                // A forced facility wins over a forced venue; a forced venue is turned into a
                // facility through the venue-facility manager.
                Facility facilityToUse = null;
                if ( forcedFacility != null ) {
                    facilityToUse = forcedFacility;
                    Plog.i("Forced facility found - " + facilityToUse);
                }
                else {
                    /// forcedFacility is null, so resolve the facility from the forced venue
                    VenueFacilityManager venueFacilityManager = Pointr.getPointr().getVenueFacilityManager();
                    facilityToUse = venueFacilityManager.resolveFacilityFromVenue( forcedVenue );
                    Plog.i("Forced venue found - " + forcedVenue + " which contains this facility: " + facilityToUse);
                }

                final CoreConfiguration forcedFacilityConfiguration = storage.getConfiguration(facilityToUse);

                // When the forced facility's configuration is missing, a download is requested and
                // false returned; the successful data callback reruns this method, which then
                // applies it.
                if ( forcedFacilityConfiguration != null ) {
                    Plog.i("Getting facility configuration for forced facility");
                    setCurrentConfiguration(forcedFacilityConfiguration);
                    return true;
                }
                else
                {
                    Plog.w("Configuration for forced facility (" + facilityToUse + ") is not available, will request and wait for data updates");

                    // Get Data Manager
                    final DataManager dataManager = Pointr.getPointr().getDataManager();
                    if ( dataManager == null )
                    {
                        Plog.e("Cannot access Data Manager, this may cause configuration to not change");
                        return false;
                    }

                    // We will need to load data for this forced facility and wait for the update
                    dataManager.loadConfigurationForFacility(facilityToUse);
                }
            }

        return false;
    }

    public static void startDataManager( DataManager dataManager )
    {
        // Static helper run on the thread started in setCurrentConfiguration.
        dataManager.start();
    }

    /**
     * Returns the stored configuration for the given facility
     * @param facility facility to look up
     * @return configuration describing the switchable tree for given facility
     */
    @Override
    public CoreConfiguration getConfigurationForFacility(Facility facility)
    {
        // Locks on the private lock object rather than the instance, so it does not wait for a
        // running loadConfiguration. Returns exactly what storage holds for the facility, null
        // when nothing is stored.
        synchronized (lock)
        {
            final CoreConfiguration mapFacilityConfiguration = storage.getConfiguration(facility);

            if (mapFacilityConfiguration != null) {
                return mapFacilityConfiguration;
            }
            Plog.v("Couldn't find the given facility configuration.");
            return null;
        }
    }

    private void notifyConfigurationUpdate() {
        Plog.v("Notify update");

        // Reading the field once into a local keeps the loop working if the last listener is
        // removed meanwhile; each listener then runs on its own new thread.
        final AbstractSet<ConfigurationManagerBase.Listener> currentListeners = listeners;
        if (currentListeners != null) {
            Plog.v(currentListeners.size() + " listeners");

            for (final ConfigurationManagerBase.Listener listener : currentListeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());
                new Thread(() -> dispatchConfigurationUpdate(listener)).start();
            }
        }
    }

    /**
     * Static method to notify a listener of a configuration update
     * @param configurationListener listener to notify
     */
    public static void dispatchConfigurationUpdate(ConfigurationManagerBase.Listener configurationListener) {
        configurationListener.onConfigurationUpdate();

        Plog.v("Done notifying" + configurationListener.getClass().getSimpleName());
    }


    //== Listener common methods
    @Override
    public void onPreferredLanguageUpdatedTo(String language)
    {

    }

    @Override
    public void onUserSessionUpdatedTo(UserSession newSession)
    {
        // A null session is ignored; any non-null session reruns configuration selection.
        if ( newSession != null )
        {
            loadConfiguration();
        }
    }

    @Override
    public void onVenueFacilityManagerUpdated(Venue venue)
    {

    }

    @Override
    public void onGeofenceRegionsUpdated()
    {
    }


    /**
     * Retry point for selections that waited on venue-facility data, such as venue inference in
     * setCurrentConfiguration and facility resolution for a forced venue.
     */
    @Override
    public void onVenueFacilityManagerReady()
    {
        // Now, configurations are available, set it right away
        loadConfiguration();
    }

    @Override
    public void onVenueReady(Venue venue)
    {

    }

    /**
     * Synchronized on the instance, the same monitor as loadConfiguration, so registering waits
     * while a selection is running; a duplicate listener is kept once.
     */
    @Override
    public synchronized void addListener(ConfigurationManagerBase.Listener listener)
    {
        if ( listeners == null ) {
            listeners = new CopyOnWriteArraySet<>();
        }
        listeners.add(listener);
    }

    @Override
    public synchronized void removeListener(ConfigurationManagerBase.Listener listener)
    {
        if (listeners != null)
        {
            listeners.remove(listener);

            // Dropping the empty set makes notifyConfigurationUpdate see null and skip
            // notification.
            if (listeners.size() == 0)
            {
                listeners = null;
            }
        }
    }

}
