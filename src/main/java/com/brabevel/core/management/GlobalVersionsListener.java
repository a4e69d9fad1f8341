/*
 * Adapts a listener so that global version JSON is parsed on a new thread. Errors pass straight
 * through. parseGlobalVersions casts the data to String, parses it and forwards the versions for
 * all venues.
 */
package com.brabevel.core.management;

import com.brabevel.GlobalVersionsParseRunnable;
import com.brabevel.core.nativecore.wrappers.GlobalVersionParserWrapper;

public final class GlobalVersionsListener implements DataRetriever.Listener
{
    final DataRetriever retriever;
    final DataRetriever.Listener listener;

    public GlobalVersionsListener(DataRetriever retriever, DataRetriever.Listener listener) {
        this.retriever = retriever;
        this.listener = listener;
    }


    @Override
    public final void onError(String message) {
        listener.onError(message);
    }

    @Override
    public final void onDataRetrieved(final Object data) {
        // Each delivery starts its own thread, so callbacks reach the wrapped listener on that
        // thread rather than the caller's.
        Thread thread = new Thread(GlobalVersionsParseRunnable.create(data, listener));
        thread.start();
    }

    public static void parseGlobalVersions(Object data, DataRetriever.Listener listener) {
        GlobalVersionParserWrapper parser = new GlobalVersionParserWrapper();
        parser.parseGlobalVersionJson((String) data);
        // Whatever the parser returns is forwarded as data, without a null check.
        listener.onDataRetrieved(parser.getAllVenueVersions());
    }

}
