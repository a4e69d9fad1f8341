package com.brabevel;

import com.brabevel.core.management.DataRetriever;
import com.brabevel.core.management.ConfigurationListener;

/**
 * Defers ConfigurationListener.parseConfigurations to whichever thread runs this. The payload and
 * listener are captured at creation and passed on unchanged.
 */
public final class ConfigurationParseRunnable implements Runnable  {

    private final Object payload;
    private final DataRetriever.Listener listener;

    private ConfigurationParseRunnable(Object obj, DataRetriever.Listener listener) {
        this.payload = obj;
        this.listener = listener;
    }

    public static Runnable create(Object obj, DataRetriever.Listener listener) {
        return new ConfigurationParseRunnable(obj, listener);
    }

    @Override // java.lang.Runnable
    public final void run() {
        ConfigurationListener.parseConfigurations(this.payload, this.listener);
    }
}
