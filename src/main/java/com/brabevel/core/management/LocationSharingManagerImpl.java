/*
 * Bridges the Java location sharing API to a native manager addressed by a long handle. start()
 * registers for configuration, user session and app lifecycle events. It then builds the native
 * manager from the SDK base URL, the current session's token and device id, and a database path
 * under the app files directory, pushes the location sharing settings and starts it. Most public
 * methods forward their arguments with that handle to LocationSharingManagerHelper. Listeners are
 * tracked in a map from listener to native handle so they can be removed later, and configuration
 * and session events keep the native side updated.
 */
package com.brabevel.core.management;

import android.content.Context;

import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.LocationSharingConfiguration;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks.GetAssetsFromCppCallback;
import com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks.GetLocationFromCppCallback;
import com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks.GetSubscribersFromCppCallback;
import com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks.SessionSharingCallback;
import com.brabevel.core.locationsharing.models.LocationSharingDirection;
import com.brabevel.core.locationsharing.models.LocationSharingNotificationType;
import com.brabevel.core.locationsharing.models.LocationSharingPeerType;
import com.brabevel.core.locationsharing.models.OnlineLocationData;
import com.brabevel.core.nativecore.wrappers.LocationSharingManagerHelper;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class LocationSharingManagerImpl implements LocationSharingManager
, ActivityStatusTracker.Listener, ConfigurationManagerBase.Listener, UserManager.Listener{


    /**
     * Plain holder of the settings handed to the native manager. createManagerConfiguration sets
     * all six fields, so the initial values here apply only to instances built some other way.
     * Both age limits default to 3600 seconds, one hour.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static class PTRLocationSharingManagerConfiguration {
        boolean isSeeOtherPeopleOnlineEnabled = true;
        boolean isOnlineLocationSharingEnabled = true;
        float onlineLocationPollFrequencyInSeconds;
        float positionUploadIntervalInSeconds;
        float maxAgeOnlineLocationsInSeconds = 3600;
        float maxAgeAssetLocationsInSeconds = 3600;
    }

    /**
     * addListener hands the listener object itself to the helper, which returns a native handle
     * for it.
     */
    public interface LocationSharingManagerListener {
        void onLocationSharingOnlineLocationsUpdated(List<OnlineLocationData> onlineLocations);
        void onLocationSharingSharingRequestReceived(String encrypted_content, String sessionId, LocationSharingDirection direction);
    }

    /**
     * Copies each of the six location sharing settings into a new holder. The argument must be
     * non-null, as it is dereferenced at once.
     */
    private static PTRLocationSharingManagerConfiguration createManagerConfiguration(LocationSharingConfiguration locationSharingConfiguration) {

        PTRLocationSharingManagerConfiguration managerConfiguration = new PTRLocationSharingManagerConfiguration();

        managerConfiguration.isOnlineLocationSharingEnabled = locationSharingConfiguration.getIsOnlineLocationSharingEnabled();
        managerConfiguration.isSeeOtherPeopleOnlineEnabled = locationSharingConfiguration.getSeeOtherPeopleOnlineEnabled();
        managerConfiguration.maxAgeAssetLocationsInSeconds = locationSharingConfiguration.getMaxAgeAssetLocationsInSeconds();
        managerConfiguration.maxAgeOnlineLocationsInSeconds = locationSharingConfiguration.getMaxAgeOnlineLocationsInSeconds();
        managerConfiguration.onlineLocationPollFrequencyInSeconds = locationSharingConfiguration.getOnlineLocationPollFrequencyInSeconds();
        managerConfiguration.positionUploadIntervalInSeconds = locationSharingConfiguration.getPositionUploadIntervalSeconds();

        return managerConfiguration;
    }

    @Dependency
    private Context context;

    @Dependency
    private CoreConfiguration coreConfiguration;

    /**
     * Stays 0 until start() creates a native manager, and stays 0 if any prerequisite in start()
     * is missing. stop() and onUserSessionUpdatedTo skip their native calls when it is 0, while
     * the other forwarding methods pass it on as is.
     */
    private long cppLocationSharingManagerHandle = 0;

    /**
     * Lets removeListener pass back the handle the native side returned for each listener. The map
     * is created only in start(), so listener calls made before start() find it null.
     */
    private Map<LocationSharingManagerListener, Long> listenerHandles;

    /**
     * Kept so that start() registers with the tracker only when none was stored yet.
     */
    private ActivityStatusTracker activityStatusTracker;

    /**
     * True between start() and stop(). Lifecycle events are only passed to the native manager
     * while it is true, as the activity listener stays registered after stop().
     */
    private volatile boolean isStarted = false;

    /**
     * Synchronized with removeListener so the map check and the native add or remove happen
     * together. A listener already in the map is ignored with a warning, so this method never
     * registers it natively twice.
     */
    public synchronized void addListener(LocationSharingManagerListener locationSharingManagerListener) {

        if (listenerHandles.containsKey(locationSharingManagerListener))
        {
            Plog.w("Listener already added, will not attempt to add again");
        }
        else
        {
            long handle = LocationSharingManagerHelper.addListener(cppLocationSharingManagerHandle,locationSharingManagerListener);
            listenerHandles.put(locationSharingManagerListener,handle);
        }

    }

    /**
     * Does nothing for a listener that was never added. Otherwise it removes the listener natively
     * with its stored handle and then drops it from the map.
     */
    public synchronized void removeListener(LocationSharingManagerListener locationSharingManagerListener) {
        if (listenerHandles.containsKey(locationSharingManagerListener))
        {
            LocationSharingManagerHelper.removeListener(cppLocationSharingManagerHandle, listenerHandles.get(locationSharingManagerListener));

            listenerHandles.remove(locationSharingManagerListener);
        }
    }

    /**
     * Each missing prerequisite (configuration manager, usable configuration, user manager, user
     * session) only logs a warning and leaves the handle at 0. The configuration update and the
     * native start below still run.
     */
    public void start() {
        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();

        if (configurationManager != null) {
            configurationManager.addListener(this);
        } else {
            Plog.w("Could not add lister to Configuration Manager, it's null!");
        }

        UserManager userManager = Pointr.getPointr().getUserManager();

        if (userManager != null)
        {
            userManager.addListener(this);
        }
        else
        {
            Plog.w("Could not add lister to UserManager Manager, it's null!");
        }



        // Registration happens only when no tracker is stored yet, so repeated start() calls add
        // this listener once.
        if (activityStatusTracker == null) {
            activityStatusTracker = ActivityStatusTracker.getInstance();

            if (activityStatusTracker != null) {
                activityStatusTracker.registerListener(this);
            }
        }

        long handle = 0;



        ConfigurationManager config_manager = Pointr.getPointr().getConfigurationManager();


        if(config_manager == null) {
            Plog.w("Cannot get configuration manager, location sharing  manager will not work.");

        }
        else {

            CoreConfiguration configuration = config_manager.getCurrentConfiguration();
            // A null configuration, a null SDK configuration, a null base URL, or a base URL equal
            // to the empty string all count as unusable.
            if(configuration == null
                    || configuration.getSdkConfiguration() == null
                    || configuration.getSdkConfiguration().getBaseUrl() == null
                    || configuration.getSdkConfiguration().getBaseUrl().equals("") ){
                Plog.w("There was a problem with sdk configuration, location sharing  manager will not work.");
            }
            else {
                String server_url = configuration.getSdkConfiguration().getBaseUrl();

                UserManager sessionUserManager = Pointr.getPointr().getUserManager();

                if(sessionUserManager == null){
                    Plog.w("There was a problem with user manager, location sharing manager will not work.");

                }else{
                    UserSession session = sessionUserManager.getCurrentUserSession();

                    if(session == null){
                        Plog.w("There was a problem with user session, location sharing manager will not work.");

                    }else {

                        String auth_token = session.getAuthenticationToken();
                        String device_id = session.getDeviceIdentifier();

                        // For example, a files directory of /x/files gives
                        // /x/files/network_coordinator.sqlite3.
                        String index_db_path = context.getFilesDir().getAbsolutePath() +
                                "/network_coordinator.sqlite3";

                        // Relies on getPositionManager() returning non-null; unlike the managers
                        // above, it is not checked.
                        handle = LocationSharingManagerHelper.createCppLocationSharingManager(Pointr.getPointr().getPositionManager().getCppPositionManager()
                                , server_url, device_id, auth_token, index_db_path);
                    }
                }
            }
        }



        // Overwrites any handle from an earlier start(), so a failed setup stores 0.
        cppLocationSharingManagerHandle = handle;
        // Each start() creates a new map, so listeners recorded before a restart are no longer
        // tracked here and addListener will register them again.
        listenerHandles = new HashMap<>();

        // The settings reach the native manager before it starts. They come from the injected
        // coreConfiguration, not from the configuration read through the configuration manager
        // above.
        updateConfiguration(createManagerConfiguration(coreConfiguration.getLocationSharingConfiguration()));

        LocationSharingManagerHelper.startCppLocationSharingManager(cppLocationSharingManagerHandle);
        // Set last, so background and foreground events that arrive during setup are ignored.
        isStarted = true;
    }

    /**
     * Clears isStarted before the native stop, so a background or foreground event arriving
     * meanwhile is not passed on. The native stop is skipped when no manager was created.
     */
    public void stop() {
        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        if (configurationManager != null) {
            configurationManager.removeListener(this);
        } else {
            Plog.w("Could not remove lister from Configuration Manager, it's null!");
        }

        UserManager userManager = Pointr.getPointr().getUserManager();

        if (userManager != null)
        {
            userManager.removeListener(this);
        }
        else
        {
            Plog.w("Could not remove lister from UserManager Manager, it's null!");
        }

        isStarted = false;

        if (cppLocationSharingManagerHandle != 0) { LocationSharingManagerHelper.stopCppLocationSharingManager(cppLocationSharingManagerHandle); }
    }

    /**
     * This and the following forwarding methods use the current handle directly, without checking
     * whether start() created a manager.
     */
    public void setExternalUserId(String externalUserId) {
        LocationSharingManagerHelper.setExternalUserId(cppLocationSharingManagerHandle, externalUserId);
    }

    public void startSharingSession(String sessionName, long expiration_seconds, SessionSharingCallback callback
            , LocationSharingNotificationType notificationType, LocationSharingDirection direction
            , List<String> recipientExternalIds) {
        LocationSharingManagerHelper.startSharingSession(cppLocationSharingManagerHandle, sessionName, expiration_seconds
                , callback, notificationType, direction, recipientExternalIds);
    }

    public void stopSharingSession(String sessionId) {
        LocationSharingManagerHelper.stopSharingSession(cppLocationSharingManagerHandle, sessionId);
    }

    public void subscribe(String nodeId, String externalId, LocationSharingPeerType peerType) {
        LocationSharingManagerHelper.subscribe(cppLocationSharingManagerHandle, nodeId, externalId, peerType);
    }

    public void unsubscribe(String externalId, LocationSharingPeerType peerType) {
        LocationSharingManagerHelper.unsubscribe(cppLocationSharingManagerHandle, externalId, peerType);
    }

    public void getLocations(LocationSharingPeerType peerType, long timespan, GetLocationFromCppCallback callback) {
        LocationSharingManagerHelper.getLocations(cppLocationSharingManagerHandle, peerType, timespan, callback);
    }

    public void getAssets(GetAssetsFromCppCallback callback, long timespan) {
        LocationSharingManagerHelper.getAssets(cppLocationSharingManagerHandle, callback, timespan);
    }

    public void getAssetLocations(String assetId, boolean includeTheFullPath, long timespan, GetLocationFromCppCallback callback) {
        LocationSharingManagerHelper.getAssetLocations(cppLocationSharingManagerHandle, assetId, includeTheFullPath, timespan, callback);
    }

    public void getSubscribers(GetSubscribersFromCppCallback callback) {
        LocationSharingManagerHelper.getSubscribers(cppLocationSharingManagerHandle, callback);
    }

    /**
     * Called by start() and onConfigurationUpdate(). It is also public, so callers can push
     * settings directly.
     */
    public void updateConfiguration(PTRLocationSharingManagerConfiguration configuration) {
        LocationSharingManagerHelper.updateConfiguration(cppLocationSharingManagerHandle, configuration);
    }

    public void onPushManagerNotification(String id, String content){
        LocationSharingManagerHelper.onPushManagerNotification(cppLocationSharingManagerHandle, id, content);
    }

    @Override
    public void onApplicationInBackground() {
        Plog.v("application sent to background");
        if (!isStarted) {
            return;
        }
        LocationSharingManagerHelper.handleAppWillEnterBackground(cppLocationSharingManagerHandle);
    }

    @Override
    public void onApplicationInForeground() {
        Plog.v("application on foreground");
        if (!isStarted) {
            return;
        }
        LocationSharingManagerHelper.handleAppWillEnterForeground(cppLocationSharingManagerHandle);
    }

    @Override
    public void onApplicationStopped() {
        //intentionally blank
    }

    @Override
    public void onConfigurationUpdate() {
        // Rebuilds the full settings holder from coreConfiguration and pushes it, even when the
        // handle is 0.
        updateConfiguration(createManagerConfiguration(coreConfiguration.getLocationSharingConfiguration()));
    }

    @Override
    public void onConfigurationUpdateFail() {
        //intentionally blank
    }

    /**
     * Keeps the native manager's token in step with the user session. A null session or a handle
     * of 0 leaves the native side unchanged.
     */
    @Override
    public void onUserSessionUpdatedTo(UserSession session) {
        if (session != null) {
            if (cppLocationSharingManagerHandle != 0)
                LocationSharingManagerHelper.setAuthenticationToken(cppLocationSharingManagerHandle, session.getAuthenticationToken());
        }
    }

    @Override
    public void onPreferredLanguageUpdatedTo(String language) {
        //intentionally blank
    }
}
