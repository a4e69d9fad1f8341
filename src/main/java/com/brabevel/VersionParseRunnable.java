package com.brabevel;

import com.brabevel.core.management.DataRetriever;
import com.brabevel.core.management.VersionListener;

/**
 * Defers VersionListener.parseVersion to whichever thread runs this. The payload and listener are
 * captured at creation and passed on unchanged.
 */
public final class VersionParseRunnable implements Runnable  {

    private final Object payload;
    private final DataRetriever.Listener listener;

    private VersionParseRunnable(Object obj, DataRetriever.Listener listener) {
        this.payload = obj;
        this.listener = listener;
    }

    public static Runnable create(Object obj, DataRetriever.Listener listener) {
        return new VersionParseRunnable(obj, listener);
    }

    @Override // java.lang.Runnable
    public final void run() {
        VersionListener.parseVersion(this.payload, this.listener);
    }
}
