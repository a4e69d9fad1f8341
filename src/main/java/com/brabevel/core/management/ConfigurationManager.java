package com.brabevel.core.management;

/**
 * Configuration manager takes care of listening to events that would trigger switching configuration for its piece of logic.
 * It also provides an interface for updating configuration, registering listeners, accessing current configuration.
 * It will save configuration to Storage when update whenever an update happens.
 */
public interface ConfigurationManager extends ConfigurationManagerBase
{
}
