/*
 * Adapts a listener so that geofence JSON is parsed on a new thread. Errors pass straight through.
 * parseGeofences runs on that thread and forwards the parser's geofence list.
 */
package com.brabevel.core.management;

import com.brabevel.GeofenceParseRunnable;
import com.brabevel.core.nativecore.wrappers.GeofenceParserWrapper;

public final class GeofenceListener implements DataRetriever.Listener
{
    final DataRetriever retriever;
    final DataRetriever.Listener listener;

    public GeofenceListener(DataRetriever retriever, DataRetriever.Listener listener) {
        this.retriever = retriever;
        this.listener = listener;
    }

    @Override
    public final void onError(String message) {
        listener.onError(message);
    }

    @Override
    public final void onDataRetrieved(final Object data) {
        // Each delivery spawns a separate thread, so the wrapped listener is called back off the
        // caller's thread.
        Thread thread = new Thread(GeofenceParseRunnable.create(data, listener));
        thread.start();
    }

    public static void parseGeofences(Object data, DataRetriever.Listener listener) {
        GeofenceParserWrapper parser = new GeofenceParserWrapper();
        parser.parseGeofenceJson((String) data);
        // The list is forwarded as returned, with no null check, so a failed parse still arrives
        // through onDataRetrieved.
        listener.onDataRetrieved(parser.getGeofenceArrayList());
    }

}
