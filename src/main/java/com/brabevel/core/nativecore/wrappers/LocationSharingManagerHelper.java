/*
 * Exposes a native location-sharing manager to Java through static methods that hold no state of
 * their own. Each public method passes its arguments unchanged to a private native method with the
 * same name plus "0", and returns that method's result where there is one. The long handle that
 * comes first in every call selects the native manager instance. The query methods and
 * startSharingSession return void, so their results reach Java only through the callback objects
 * passed in. Native code that runs before the "multiplatform" library is loaded fails, so the
 * static initializer has to finish before any method here is used.
 */
package com.brabevel.core.nativecore.wrappers;

import com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks.GetAssetsFromCppCallback;
import com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks.GetLocationFromCppCallback;
import com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks.GetSubscribersFromCppCallback;
import com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks.SessionSharingCallback;
import com.brabevel.core.locationsharing.models.LocationSharingDirection;
import com.brabevel.core.locationsharing.models.LocationSharingNotificationType;
import com.brabevel.core.locationsharing.models.LocationSharingPeerType;
import com.brabevel.core.management.LocationSharingManagerImpl;

import java.util.List;

public class LocationSharingManagerHelper {
    static {
        // Runs once, when the class is initialized. If the library cannot be loaded, an
        // UnsatisfiedLinkError ends initialization, and every later use of the class throws
        // NoClassDefFoundError.
        System.loadLibrary("multiplatform");
    }

    /**
     * Returns the native long as it is. removeListener identifies a listener by a long, not by the
     * listener object, so the value returned here is the only Java-side key for that listener.
     */
    public static long addListener(final long locationSharingManagerHandle, final LocationSharingManagerImpl.LocationSharingManagerListener listener) {
        return addListener0(locationSharingManagerHandle, listener);
    }

    public static void removeListener(final long locationSharingManagerHandle, final long listener) {
        removeListener0(locationSharingManagerHandle, listener);
    }

    /**
     * Both start and stop act only through the handle. No running flag is tracked here, so
     * repeated or out-of-order calls reach native code as they are.
     */
    public static void startCppLocationSharingManager(final long locationSharingManagerHandle) {
        startCppLocationSharingManager0(locationSharingManagerHandle);
    }

    public static void stopCppLocationSharingManager(final long locationSharingManagerHandle) {
        stopCppLocationSharingManager0(locationSharingManagerHandle);
    }

    /**
     * The background and foreground notifications are forwarded as-is. Pairing them in the right
     * order is left to the caller.
     */
    public static void handleAppWillEnterBackground(final long locationSharingManagerHandle) {
        handleAppWillEnterBackground0(locationSharingManagerHandle);
    }

    public static void handleAppWillEnterForeground(final long locationSharingManagerHandle) {
        handleAppWillEnterForeground0(locationSharingManagerHandle);
    }

    public static void setExternalUserId(final long locationSharingManagerHandle, final String externalUserId) {
        setExternalUserId0(locationSharingManagerHandle, externalUserId);
    }

    /**
     * sessionDeadline is passed as a raw long with no unit conversion. The trackerDependencies
     * list object goes to native code as given, and the outcome is reported only through
     * sessionSharingCallback.
     */
    public static void startSharingSession(final long locationSharingManagerHandle, final String targetPeerId, final long sessionDeadline, final SessionSharingCallback sessionSharingCallback, final LocationSharingNotificationType locationSharingNotificationType, final LocationSharingDirection locationSharingDirection, final List<String> trackerDependencies) {
        startSharingSession0(locationSharingManagerHandle, targetPeerId, sessionDeadline, sessionSharingCallback, locationSharingNotificationType, locationSharingDirection, trackerDependencies);
    }

    public static void stopSharingSession(final long locationSharingManagerHandle, final String targetPeerId) {
        stopSharingSession0(locationSharingManagerHandle, targetPeerId);
    }

    /**
     * subscriberId is a String here and in unsubscribe, but a long in getLocations, getAssets and
     * getAssetLocations.
     */
    public static void subscribe(final long locationSharingManagerHandle, final String subscriberId, final String targetPeerId, final LocationSharingPeerType locationSharingPeerType) {
        subscribe0(locationSharingManagerHandle, subscriberId, targetPeerId, locationSharingPeerType);
    }

    public static void unsubscribe(final long locationSharingManagerHandle, final String subscriberId, final LocationSharingPeerType locationSharingPeerType) {
        unsubscribe0(locationSharingManagerHandle, subscriberId, locationSharingPeerType);
    }

    /**
     * Locations come back through cppGetLocationMethodCallback, not through a return value. Any
     * null argument reaches native code unchecked.
     */
    public static void getLocations(final long locationSharingManagerHandle, final LocationSharingPeerType locationSharingPeerType, final long subscriberId, final GetLocationFromCppCallback cppGetLocationMethodCallback) {
        getLocations0(locationSharingManagerHandle, locationSharingPeerType, subscriberId, cppGetLocationMethodCallback);
    }

    /**
     * Unlike getLocations, the callback comes before subscriberId in the parameter list. Callers
     * that reorder arguments must follow this exact order.
     */
    public static void getAssets(final long locationSharingManagerHandle, final GetAssetsFromCppCallback cppGetAssetsFromCallback, final long subscriberId) {
        getAssets0(locationSharingManagerHandle, cppGetAssetsFromCallback, subscriberId);
    }

    /**
     * The owned flag and targetPeerId are forwarded unchanged. Results arrive through the same
     * callback type that getLocations uses.
     */
    public static void getAssetLocations(final long locationSharingManagerHandle, final String targetPeerId, final boolean owned, final long subscriberId, final GetLocationFromCppCallback cppGetLocationMethodCallback) {
        getAssetLocations0(locationSharingManagerHandle, targetPeerId, owned, subscriberId, cppGetLocationMethodCallback);
    }

    public static void getSubscribers(final long locationSharingManagerHandle, final GetSubscribersFromCppCallback callback) {
        getSubscribers0(locationSharingManagerHandle, callback);
    }

    /**
     * The configuration object is handed to native code whole; no fields are read or checked in
     * Java.
     */
    public static void updateConfiguration(final long locationSharingManagerHandle, final LocationSharingManagerImpl.PTRLocationSharingManagerConfiguration configuration) {
        updateConfiguration0(locationSharingManagerHandle, configuration);
    }

    /**
     * Both type and payload strings are forwarded exactly as received, without parsing.
     */
    public static void onPushManagerNotification(final long locationSharingManagerHandle, final String type, final String payload) {
        onPushManagerNotification0(locationSharingManagerHandle, type, payload);
    }

    /**
     * Takes an existing handle and returns a new long from native code. The client ID, secret and
     * version strings are passed through with no checks.
     */
    public static long createCppLocationSharingManager(final long locationSharingManagerHandle, final String endpoint, final String locationSharingClientID, final String locationSharingClientSecret, final String sdkVersion) {
        return createCppLocationSharingManager0(locationSharingManagerHandle, endpoint, locationSharingClientID, locationSharingClientSecret, sdkVersion);
    }

    public static void setAuthenticationToken(final long locationSharingManagerHandle, final String authenticationToken) {
        setAuthenticationToken0(locationSharingManagerHandle, authenticationToken);
    }

    /**
     * The native declarations must keep their names and parameter types. JNI binds them to native
     * symbols by these, and a mismatch surfaces as an UnsatisfiedLinkError on the first call.
     */
    private static native long addListener0(final long locationSharingManagerHandle, final LocationSharingManagerImpl.LocationSharingManagerListener listener);

    private static native void removeListener0(final long locationSharingManagerHandle, final long listener);

    private static native void startCppLocationSharingManager0(final long locationSharingManagerHandle);

    private static native void stopCppLocationSharingManager0(final long locationSharingManagerHandle);

    private static native void handleAppWillEnterBackground0(final long locationSharingManagerHandle);

    private static native void handleAppWillEnterForeground0(final long locationSharingManagerHandle);

    private static native void setExternalUserId0(final long locationSharingManagerHandle, final String externalUserId);

    private static native void startSharingSession0(final long locationSharingManagerHandle, final String targetPeerId, final long sessionDeadline, final SessionSharingCallback sessionSharingCallback, final LocationSharingNotificationType locationSharingNotificationType, final LocationSharingDirection locationSharingDirection, final List<String> trackerDependencies);

    private static native void stopSharingSession0(final long locationSharingManagerHandle, final String targetPeerId);

    private static native void subscribe0(final long locationSharingManagerHandle, final String subscriberId, final String targetPeerId, final LocationSharingPeerType locationSharingPeerType);

    private static native void unsubscribe0(final long locationSharingManagerHandle, final String subscriberId, final LocationSharingPeerType locationSharingPeerType);

    private static native void getLocations0(final long locationSharingManagerHandle, final LocationSharingPeerType locationSharingPeerType, final long subscriberId, final GetLocationFromCppCallback cppGetLocationMethodCallback);

    private static native void getAssets0(final long locationSharingManagerHandle, final GetAssetsFromCppCallback cppGetAssetsFromCallback, final long subscriberId);

    private static native void getAssetLocations0(final long locationSharingManagerHandle, final String targetPeerId, final boolean owned, final long subscriberId, final GetLocationFromCppCallback cppGetLocationMethodCallback);

    private static native void getSubscribers0(final long locationSharingManagerHandle, final GetSubscribersFromCppCallback callback);

    private static native void updateConfiguration0(final long locationSharingManagerHandle, final LocationSharingManagerImpl.PTRLocationSharingManagerConfiguration configuration);

    private static native void onPushManagerNotification0(final long locationSharingManagerHandle, final String type, final String payload);

    private static native long createCppLocationSharingManager0(final long locationSharingManagerHandle, final String endpoint, final String locationSharingClientID, final String locationSharingClientSecret, final String sdkVersion);

    private static native void setAuthenticationToken0(final long locationSharingManagerHandle, final String authenticationToken);
}
