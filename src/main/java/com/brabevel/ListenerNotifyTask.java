package com.brabevel;

import com.brabevel.core.management.ConfigurationManagerBase;
import com.brabevel.core.management.ConfigurationManagerBaseImpl;

/**
 * Asynchronous task responsible for  notifying listeners that a new configuration has been loaded
 */
public final class ListenerNotifyTask implements Runnable {

    /**
     * Configuration Listener
     */
    private final ConfigurationManagerBase.Listener listener;

    /**
     * Initialize a new instance
     *
     * @param listener Configuration Manager Listener that will be notified
     */
    private ListenerNotifyTask(final ConfigurationManagerBase.Listener listener) {
        this.listener = listener;
    }

    /**
     * Create a new runnable instance for notifying listeners that a new configuration has been loaded
     *
     * @param listener Configuration Manager Listener that will be notified
     * @return A new runnable instance
     */
    public static Runnable create(final ConfigurationManagerBase.Listener listener) {
        // The listener is captured at creation time. Notification happens only when the returned
        // runnable is executed.
        return new ListenerNotifyTask(listener);
    }

    /**
     * Task body
     */
    @Override
    public final void run() {
        // Dispatch is delegated to the base configuration manager on the executing thread.
        ConfigurationManagerBaseImpl.dispatchConfigurationUpdate(listener);
    }
}
