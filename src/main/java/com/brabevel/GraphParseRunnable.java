package com.brabevel;

import com.brabevel.core.management.DataRetriever;
import com.brabevel.core.management.GraphListener;

/**
 * Defers GraphListener.parseGraph to whichever thread runs this. The payload and listener are
 * captured at creation and passed on unchanged.
 */
public final class GraphParseRunnable implements Runnable  {

    private final Object payload;
    private final DataRetriever.Listener listener;

    private GraphParseRunnable(Object obj, DataRetriever.Listener listener) {
        this.payload = obj;
        this.listener = listener;
    }

    public static Runnable create(Object obj, DataRetriever.Listener listener) {
        return new GraphParseRunnable(obj, listener);
    }

    @Override // java.lang.Runnable
    public final void run() {
        GraphListener.parseGraph(this.payload, this.listener);
    }
}
