/*
 * Adapts a listener so that POI JSON is parsed on a new thread. Errors pass straight through.
 * parsePois packs the parser's POI and portal arrays into one map for the wrapped listener.
 */
package com.brabevel.core.management;

import com.brabevel.PoiParseRunnable;
import com.brabevel.core.nativecore.wrappers.PoiParserWrapper;

import java.util.HashMap;
import java.util.Map;

public final class PoiListener implements DataRetriever.Listener
{
    final DataRetriever retriever;
    final DataRetriever.Listener listener;

    PoiListener(DataRetriever retriever, DataRetriever.Listener listener) {
        this.retriever = retriever;
        this.listener = listener;
    }

    @Override
    public final void onError(String message) {
        listener.onError(message);
    }

    @Override
    public final void onDataRetrieved(final Object data) {
        // A new thread per delivery means the wrapped listener's callbacks arrive off the caller's
        // thread.
        Thread thread = new Thread(PoiParseRunnable.create(data, listener));
        thread.start();
    }

    public static void parsePois(Object data, DataRetriever.Listener listener) {
        PoiParserWrapper parser = new PoiParserWrapper();
        parser.parsePoiJson((String) data);
        // Consumers read the results by the keys "poi" and "portal". Either value may be null,
        // since neither array is checked before it is stored.
        Map<String, Object> result = new HashMap<>();
        result.put("poi", parser.getPoiArray());
        result.put("portal", parser.getPortalArray());
        listener.onDataRetrieved(result);
    }

}
