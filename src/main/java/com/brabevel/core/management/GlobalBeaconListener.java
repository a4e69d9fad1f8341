/*
 * Adapts a listener so that global beacon JSON is parsed on a new thread. Errors pass straight
 * through. parseGlobalBeacons casts the data to String, parses it and forwards the resulting
 * beacon map.
 */
package com.brabevel.core.management;

import com.brabevel.GlobalBeaconParseRunnable;
import com.brabevel.core.nativecore.wrappers.GlobalBeaconParserWrapper;

public final class GlobalBeaconListener implements DataRetriever.Listener
{

    final DataRetriever retriever;
    final DataRetriever.Listener listener;

    public GlobalBeaconListener(DataRetriever retriever, DataRetriever.Listener listener) {
        this.retriever = retriever;
        this.listener = listener;
    }


    @Override
    public final void onError(String message) {
        listener.onError(message);
    }

    @Override
    public final void onDataRetrieved(final Object data) {
        // A new thread is started for each delivery, so the wrapped listener's callbacks arrive on
        // that thread.
        Thread thread = new Thread(GlobalBeaconParseRunnable.create(data, listener));
        thread.start();
    }

    public static void parseGlobalBeacons(Object data, DataRetriever.Listener listener) {
        GlobalBeaconParserWrapper parser = new GlobalBeaconParserWrapper();
        parser.parseGlobalBeaconJson((String) data);
        // The map is passed on without a null check. The listener sees a parse failure as data,
        // not as onError.
        listener.onDataRetrieved(parser.getGlobalBeaconMap());

    }

}
