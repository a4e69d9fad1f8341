/*
 * Parses a raw configuration string from a DataRetriever into a CoreConfiguration and hands the
 * result to the wrapped listener. Errors from the retriever pass straight through. Retrieved data
 * is cast to String and given to a CoreConfiguration.Builder with default filling on. The
 * builder's callback then decides whether the wrapped listener gets the parsed object or an error.
 */
package com.brabevel.core.management;

import com.brabevel.Callback;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.nativecore.wrappers.Plog;

public final class BaseConfigurationListener implements DataRetriever.Listener
{
    final DataRetriever retriever;
    final DataRetriever.Listener listener;

    public BaseConfigurationListener(DataRetriever retriever, DataRetriever.Listener listener) {
        this.retriever = retriever;
        this.listener = listener;
    }


    @Override
    public final void onError(String message) {
        listener.onError(message);
    }

    @Override
    public final void onDataRetrieved(final Object data) {
        // Both onSuccess and onFailure forward the CoreConfiguration as data, so a parse that only
        // produced warnings still counts as a result. Only onStart becomes an error for the
        // wrapped listener.
        Callback configCallback = new Callback() {
            @Override
            public final void onSuccess(Object output) {
                Plog.i("Parsed base Core Configuration successfully - " + ((CoreConfiguration)output).toString());
                listener.onDataRetrieved(output);
            }

            @Override
            public final void onFailure(Object output) {
                Plog.i("Parsed base Core Configuration successfully with warnings - " + ((CoreConfiguration)output).toString());
                listener.onDataRetrieved(output);
            }

            @Override
            public final void onStart() {
                Plog.w("Cannot parse base Core Configuration from data");
                listener.onError("Cannot parse base Core Configuration from data");
            }
        };
        CoreConfiguration.Builder configBuilder = new CoreConfiguration.Builder();
        // data must be a String, or the cast throws ClassCastException before the builder runs.
        // The listener is attached before build() so it can receive the outcome.
        configBuilder.shouldFillDefaults(true).jsonObject((String)data).addListener(configCallback).build();
    }

}
