/*
 * Callback through which the native layer hands back a list of identifier pairs.
 */
package com.brabevel.core.locationsharing.interfaces.cppLocationSharingCallbacks;

import com.brabevel.core.locationsharing.models.IdentifierPair;

import java.util.List;

public interface GetAssetsFromCppCallback {
    public void getAssets(List<IdentifierPair> assets);
}
