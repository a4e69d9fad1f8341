package com.brabevel;

import com.brabevel.core.management.DataRetriever;
import com.brabevel.core.management.GlobalBeaconListener;

/**
 * Defers GlobalBeaconListener.parseGlobalBeacons to whichever thread runs this. The payload and
 * listener are captured at creation and passed on unchanged.
 */
public final class GlobalBeaconParseRunnable implements Runnable  {

    private final Object payload;
    private final DataRetriever.Listener listener;

    private GlobalBeaconParseRunnable(Object obj, DataRetriever.Listener listener) {
        this.payload = obj;
        this.listener = listener;
    }

    public static Runnable create(Object obj, DataRetriever.Listener listener) {
        return new GlobalBeaconParseRunnable(obj, listener);
    }

    @Override // java.lang.Runnable
    public final void run() {
        GlobalBeaconListener.parseGlobalBeacons(this.payload, this.listener);
    }
}
