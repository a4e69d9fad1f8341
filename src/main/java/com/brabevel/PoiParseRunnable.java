package com.brabevel;

import com.brabevel.core.management.DataRetriever;
import com.brabevel.core.management.PoiListener;

/**
 * Defers PoiListener.parsePois to whichever thread runs this. The payload and listener are
 * captured at creation and passed on unchanged.
 */
public final class PoiParseRunnable implements Runnable  {

    private final Object payload;
    private final DataRetriever.Listener listener;

    private PoiParseRunnable(Object obj, DataRetriever.Listener listener) {
        this.payload = obj;
        this.listener = listener;
    }

    public static Runnable create(Object obj, DataRetriever.Listener listener) {
        return new PoiParseRunnable(obj, listener);
    }

    @Override // java.lang.Runnable
    public final void run() {
        PoiListener.parsePois(this.payload, this.listener);
    }
}
