package com.brabevel;

import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.ConfigurationManagerBaseImpl;

/**
 * Class that manages and makes the data configurations accessible to the consumers
 */
@Singleton
public class ConfigurationManagerImpl extends ConfigurationManagerBaseImpl implements ConfigurationManager {

    /**
     * Logging tag derived from the class name. All behaviour is inherited from the base
     * implementation.
     */
    private static final String LOG_TAG = ConfigurationManagerImpl.class.getSimpleName();
}
