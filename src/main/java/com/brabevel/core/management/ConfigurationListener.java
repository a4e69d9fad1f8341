/*
 * Wraps a listener so that configuration data from a DataRetriever is parsed off the calling
 * thread. onDataRetrieved starts a thread that runs ConfigurationParseRunnable with the raw data
 * and the wrapped listener. parseConfigurations turns a JSON string into a map of
 * CoreConfiguration keyed by Integer, or reports an error when the parser yields no map.
 */
package com.brabevel.core.management;

import com.brabevel.ConfigurationParseRunnable;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.nativecore.wrappers.ConfigurationParserWrapper;

import java.util.Map;

public final class ConfigurationListener implements DataRetriever.Listener
{
    final DataRetriever retriever;
    final DataRetriever.Listener listener;

    ConfigurationListener(DataRetriever retriever, DataRetriever.Listener listener) {
        this.retriever = retriever;
        this.listener = listener;
    }

    @Override
    public final void onError(String message) {
        listener.onError(message);
    }

    @Override
    public final void onDataRetrieved(final Object data) {
        // A new thread is made for each delivery, so the wrapped listener is called back on that
        // thread rather than on the one that delivered the data.
        Thread thread = new Thread(ConfigurationParseRunnable.create(data, listener));
        thread.start();
    }

    public static void parseConfigurations(Object data, DataRetriever.Listener listener) {
        ConfigurationParserWrapper wrapper = new ConfigurationParserWrapper();
        wrapper.parseConfigurationJson((String) data);
        Map<Integer, CoreConfiguration> configurations = wrapper.getConfigurations();
        // Only a null map counts as failure. An empty map is still passed on as data.
        if (configurations == null) {
            listener.onError("Cannot parse Configuration from data");
        } else {
            listener.onDataRetrieved(configurations);
        }
    }

}
