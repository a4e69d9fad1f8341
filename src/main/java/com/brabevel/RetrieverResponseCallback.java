/*
 * Adapts a network callback to the general data path. Each response received is handed, together
 * with the DataRetriever listener captured at creation, to the static
 * DataRetriever.handleDataResponse, which turns it into a result for that listener.
 */
package com.brabevel;

import com.brabevel.core.api.APIResponse;
import com.brabevel.core.api.NetworkCoordinatorCallback;
import com.brabevel.core.management.DataRetriever;

public final class RetrieverResponseCallback implements NetworkCoordinatorCallback  {

    private final DataRetriever retriever;
    private final DataRetriever.Listener listener;

    private RetrieverResponseCallback(DataRetriever dataRetriever, DataRetriever.Listener listener) {
        this.retriever = dataRetriever;
        this.listener = listener;
    }

    /**
     * The only way to build one, since the constructor is private; neither argument is checked.
     */
    public static NetworkCoordinatorCallback create(DataRetriever dataRetriever, DataRetriever.Listener listener) {
        return new RetrieverResponseCallback(dataRetriever, listener);
    }

    @Override // com.brabevel.core.api.NetworkCoordinatorCallback
    public final void onResponseReceived(APIResponse aPIResponse) {
        DataRetriever.handleDataResponse(this.listener, aPIResponse);
    }
}
