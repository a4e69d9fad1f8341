/*
 * Adapts a network callback to the raster-map path. Each response received is handed, together
 * with the DataRetriever listener captured at creation, to the static
 * DataRetriever.handleRasterMapResponse.
 */
package com.brabevel;

import com.brabevel.core.api.APIResponse;
import com.brabevel.core.api.NetworkCoordinatorCallback;
import com.brabevel.core.management.DataRetriever;

public final class ListenerResponseCallback implements NetworkCoordinatorCallback  {

    private final DataRetriever.Listener listener;

    private ListenerResponseCallback(DataRetriever.Listener listener) {
        this.listener = listener;
    }

    /**
     * The only way to build one, since the constructor is private; the listener is not checked.
     */
    public static NetworkCoordinatorCallback create(DataRetriever.Listener listener) {
        return new ListenerResponseCallback(listener);
    }

    @Override // com.brabevel.core.api.NetworkCoordinatorCallback
    public final void onResponseReceived(APIResponse aPIResponse) {
        DataRetriever.handleRasterMapResponse(this.listener, aPIResponse);
    }
}
