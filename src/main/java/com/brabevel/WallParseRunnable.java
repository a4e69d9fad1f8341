package com.brabevel;

import com.brabevel.core.management.DataRetriever;
import com.brabevel.core.management.WallListener;

/**
 * Defers WallListener.parseWalls to whichever thread runs this. The payload and listener are
 * captured at creation and passed on unchanged.
 */
public final class WallParseRunnable implements Runnable  {

    private final Object payload;
    private final DataRetriever.Listener listener;

    private WallParseRunnable(Object obj, DataRetriever.Listener listener) {
        this.payload = obj;
        this.listener = listener;
    }

    public static Runnable create(Object obj, DataRetriever.Listener listener) {
        return new WallParseRunnable(obj, listener);
    }

    @Override // java.lang.Runnable
    public final void run() {
        WallListener.parseWalls(this.payload, this.listener);
    }
}
