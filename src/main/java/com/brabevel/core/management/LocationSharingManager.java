/*
 * Declares the location sharing operations a caller can request: start and stop, listener
 * registration, sharing sessions, subscriptions, and queries for locations, assets and
 * subscribers. Every method returns void, so query results arrive only through the callback
 * arguments. The implementation forwards each call to a helper along with a stored native handle,
 * so start() is expected before the other calls.
 */
package com.brabevel.core.management;

import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks.GetAssetsFromCppCallback;
import com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks.GetLocationFromCppCallback;
import com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks.GetSubscribersFromCppCallback;
import com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks.SessionSharingCallback;
import com.brabevel.core.locationsharing.models.LocationSharingDirection;
import com.brabevel.core.locationsharing.models.LocationSharingNotificationType;
import com.brabevel.core.locationsharing.models.LocationSharingPeerType;

import java.util.List;

@Singleton
public interface LocationSharingManager {

    /**
     * The listener and configuration types are nested in LocationSharingManagerImpl, so this
     * interface refers back to its own implementation class.
     */
    void addListener(LocationSharingManagerImpl.LocationSharingManagerListener listener);

    void removeListener(LocationSharingManagerImpl.LocationSharingManagerListener listener);

    void start();

    void stop();



    void setExternalUserId(String externalUserId);

    void startSharingSession(String sessionName, long expiration_seconds, SessionSharingCallback callback
            , LocationSharingNotificationType notificationType, LocationSharingDirection direction
            , List<String> recipientExternalIds);

    void stopSharingSession(String sessionId);

    void subscribe(String subscriberId, String targetId, LocationSharingPeerType peerType);

    void unsubscribe(String targetId, LocationSharingPeerType peerType);

    void getLocations(LocationSharingPeerType peerType, long timespan, GetLocationFromCppCallback callback);

    void getAssets(GetAssetsFromCppCallback callback, long timespan);

    void getAssetLocations(String assetId, boolean includeTheFullPath, long timespan, GetLocationFromCppCallback callback);

    void getSubscribers(GetSubscribersFromCppCallback callback);

    void updateConfiguration(LocationSharingManagerImpl.PTRLocationSharingManagerConfiguration configuration);

    /**
     * Hands a push notification's id and content to the location sharing side for handling.
     */
    void onPushManagerNotification(String id, String content);
}
