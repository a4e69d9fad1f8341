package com.brabevel;

import com.brabevel.core.management.ConfigurationManagerBaseImpl;
import com.brabevel.core.management.interfaces.DataManager;

/**
 * Asynchronous task responsible for accepting a Data Manager and starting it
 */
public final class ConfigurationLoadTask implements Runnable {
    /**
     * Data Manager
     */
    private final DataManager dataManager;

    /**
     * Initialize a new instance
     *
     * @param dataManager The data manager instance that will be started
     */
    private ConfigurationLoadTask(final DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /**
     * Create a new runnable instance for starting a Data Manager
     *
     * @param dataManager The data manager instance that will be started
     * @return A new runnable instance
     */
    public static Runnable create(final DataManager dataManager) {
        // The data manager is held unchanged until the task runs. Creating the task does not start
        // anything.
        return new ConfigurationLoadTask(dataManager);
    }

    /**
     * Task body
     */
    @Override
    public final void run() {
        // Starting is delegated to the base configuration manager on whichever thread executes
        // this task.
        ConfigurationManagerBaseImpl.startDataManager(dataManager);
    }
}
