/*
 * Adapts a listener so that wall JSON is parsed on a new thread. Errors pass straight through.
 * parseWalls casts the data to String, parses it and forwards the wall list, or an error when the
 * parser returns none.
 */
package com.brabevel.core.management;

import com.brabevel.WallParseRunnable;
import com.brabevel.core.dataaccess.models.wall.Wall;
import com.brabevel.core.nativecore.wrappers.WallParserWrapper;

import java.util.List;

public final class WallListener implements DataRetriever.Listener
{
    final DataRetriever retriever;
    final DataRetriever.Listener listener;

    WallListener(DataRetriever retriever, DataRetriever.Listener listener) {
        this.retriever = retriever;
        this.listener = listener;
    }


    @Override
    public final void onError(String message) {
        listener.onError(message);
    }

    @Override
    public final void onDataRetrieved(final Object data) {
        // Each delivery starts its own thread, so the wrapped listener is called back from that
        // thread.
        Thread thread = new Thread(WallParseRunnable.create(data, listener));
        thread.start();
    }

    public static void parseWalls(Object data, DataRetriever.Listener listener) {
        WallParserWrapper parser = new WallParserWrapper();
        parser.parseWallJson((String) data);
        List<Wall> walls = parser.getWallArrays();
        // Only a null list counts as failure. An empty list is still passed on as data.
        if (walls == null) {
            listener.onError("Failed to parse wall data");
        } else {
            listener.onDataRetrieved(walls);
        }
    }

}
