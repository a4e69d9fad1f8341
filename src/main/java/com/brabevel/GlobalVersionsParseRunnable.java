package com.brabevel;

import com.brabevel.core.management.DataRetriever;
import com.brabevel.core.management.GlobalVersionsListener;

/**
 * Defers GlobalVersionsListener.parseGlobalVersions to whichever thread runs this. The payload and
 * listener are captured at creation and passed on unchanged.
 */
public final class GlobalVersionsParseRunnable implements Runnable  {

    private final Object payload;
    private final DataRetriever.Listener listener;

    private GlobalVersionsParseRunnable(Object obj, DataRetriever.Listener listener) {
        this.payload = obj;
        this.listener = listener;
    }

    public static Runnable create(Object obj, DataRetriever.Listener listener) {
        return new GlobalVersionsParseRunnable(obj, listener);
    }

    @Override // java.lang.Runnable
    public final void run() {
        GlobalVersionsListener.parseGlobalVersions(this.payload, this.listener);
    }
}
