package com.brabevel;

import com.brabevel.core.management.DataRetriever;
import com.brabevel.core.management.DataRetriever$5;

/**
 * Defers DataRetriever$5.parseGraph to whichever thread runs this. The payload and listener are
 * captured at creation and passed on unchanged.
 */
public final class RetrieverTask5Runnable implements Runnable  {

    private final Object payload;
    private final DataRetriever.Listener listener;

    private RetrieverTask5Runnable(Object obj, DataRetriever.Listener listener) {
        this.payload = obj;
        this.listener = listener;
    }

    public static Runnable create(Object obj, DataRetriever.Listener listener) {
        return new RetrieverTask5Runnable(obj, listener);
    }

    @Override // java.lang.Runnable
    public final void run() {
        DataRetriever$5.parseGraph(this.payload, this.listener);
    }
}
