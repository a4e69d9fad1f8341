/*
 * Callback invoked with the subscriber records retrieved from the native layer, each holding a
 * token, identifier pairs and an expiry.
 */
package com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks;

import com.brabevel.core.locationsharing.models.LocationSharingSubscriberData;

import java.util.List;

public interface GetSubscribersFromCppCallback {
    public void onSubscribersRetrieved(List<LocationSharingSubscriberData> subscribers);
}
