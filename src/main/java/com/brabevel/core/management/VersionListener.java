package com.brabevel.core.management;

import com.brabevel.VenueConfiguration2;
import com.brabevel.VersionParseRunnable;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.nativecore.wrappers.VersionParserWrapper;

/**
 * Parses one venue's version payload off the calling thread. Errors are forwarded unchanged.
 */
public final class VersionListener implements DataRetriever.Listener
{
    final DataRetriever retriever;
    final DataRetriever.Listener listener;

    /* package */ VersionListener(DataRetriever retriever, DataRetriever.Listener listener) {
        this.retriever = retriever;
        this.listener = listener;
    }


    @Override
    public final void onError(String message) {
        listener.onError(message);
    }

    @Override
    public final void onDataRetrieved(final Object data) {

        Thread thread = new Thread(VersionParseRunnable.create(data, listener));
        thread.start();
    }

    /**
     * data must be a String. A null parse result becomes the error "Failed to parse version data".
     * Otherwise the listener receives a new VenueConfiguration2 built from the parsed one.
     */
    public static void parseVersion(Object data, DataRetriever.Listener listener) {
        VersionParserWrapper parser = new VersionParserWrapper();
        parser.parseVersionJson((String) data);
        VenueConfiguration2 venueVersions = parser.getVenueVersions();
        if (venueVersions == null) {
            listener.onError("Failed to parse version data");
        } else {
            Plog.v("retrieved version " + venueVersions.toString());
            listener.onDataRetrieved(new VenueConfiguration2(venueVersions));
        }
    }
}
