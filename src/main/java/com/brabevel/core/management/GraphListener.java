/*
 * Adapts a listener so that venue graph JSON is parsed on a new thread. Errors pass straight
 * through. parseGraph builds a VenueGraph and forwards it only if it exists and reports itself
 * valid.
 */
package com.brabevel.core.management;

import com.brabevel.GraphParseRunnable;
import com.brabevel.core.dataaccess.models.graph.VenueGraph;
import com.brabevel.core.nativecore.wrappers.GraphParserWrapper;
import com.brabevel.core.nativecore.wrappers.Plog;

public final class GraphListener implements DataRetriever.Listener
{
    final DataRetriever retriever;
    final DataRetriever.Listener listener;

    GraphListener(DataRetriever retriever, DataRetriever.Listener listener) {
        this.retriever = retriever;
        this.listener = listener;
    }

    @Override
    public final void onError(String message) {
        listener.onError(message);
    }

    @Override
    public final void onDataRetrieved(final Object data) {
        // The assert checks only when assertions are enabled. Otherwise a null here fails at the
        // length call below instead.
        assert (data != null);
        Plog.v("Starting to build graph from string (length " + ((String) data).length() + ")");
        // Parsing runs on a separate thread, so the wrapped listener is called back from that
        // thread.
        Thread thread = new Thread(GraphParseRunnable.create(data, listener));
        thread.start();
    }

    public static void parseGraph(Object data, DataRetriever.Listener listener) {
        GraphParserWrapper graphParser = new GraphParserWrapper();
        graphParser.parseGraphJson((String) data);
        VenueGraph origVenueGraph = graphParser.getVenueGraph();
        // A graph that parsed but fails isValid() is rejected the same way as no graph at all.
        if (origVenueGraph == null || !origVenueGraph.isValid()) {
            listener.onError("Failed to parse graph data");
        } else {
            listener.onDataRetrieved(origVenueGraph);
        }
    }


}
