/*
 * Callback through which the native layer returns the current online location records as one list.
 */
package com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks;

import com.brabevel.core.locationsharing.models.OnlineLocationData;

import java.util.List;

public interface GetLocationFromCppCallback {
    public void getLocations(List<OnlineLocationData> locationSharingPositions);
}
