/*
 * Fetches venue data either over HTTP or from local storage and reports it through the two-method
 * Listener. Each retrieveX method picks a DataType, wraps the caller's listener in a type-specific
 * parsing listener, and routes to retrieveOnline or retrieveOffline. retrieveMap routes map data
 * either to a download or to a local read. Online requests build their URL from the injected
 * CoreConfiguration and go through a lazily resolved NetworkCoordinator. The static handle methods
 * turn an APIResponse into exactly one listener call.
 */
package com.brabevel.core.management;

import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.brabevel.ApiRequest;
import com.brabevel.ListenerResponseCallback;
import com.brabevel.MapDataReader;
import com.brabevel.NetworkCoordinator;
import com.brabevel.RetrieverResponseCallback;
import com.brabevel.core.api.APIResponse;
import com.brabevel.core.api.ApiTypes;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;

@Singleton
public class DataRetriever
{
    /**
     * Callback contract shared by this class and every parsing listener. The type of data depends
     * on the stage: a raw String before parsing, and a model object after it.
     */
    public interface Listener {
        void onError(String message);
        void onDataRetrieved(Object data);
    }

    @Dependency
    private MapDataReader dataAccessor;
    /**
     * Not injected like dataAccessor. It is fetched on first use, and the fetch is retried on each
     * request until it succeeds.
     */
    private NetworkCoordinator networkCoordinator;


    // http request
    private void initNetworkCoordinator() {
        if (networkCoordinator == null) {
            networkCoordinator = Injector.objectForClass(NetworkCoordinator.class);
        }
    }

    /**
     * Builds a GET URL from the SDK base URL, the per-type path and an optional venue parameter,
     * then sends it at high priority. Any missing configuration or coordinator is reported through
     * onError before a request is made.
     */
    @SuppressWarnings("Duplicates")
    public final void retrieveOnline(final DataType type, Venue venue, final Listener listener)
    {
        Plog.i("Process online - type (" + type + ") - venue (" +(venue == null ? "none" : venue.getVenueId() + ")"));
        CoreConfiguration coreConfiguration = Injector.findObjectForClass(CoreConfiguration.class);
        if (coreConfiguration == null) {
            Plog.e("Core configuration is not available, cannot process online for " + type.toString());
            listener.onError("Core configuration is not available");
            return;
        }
        if(coreConfiguration.getSdkConfiguration() == null) {
            Plog.w("Cannot get sdk configuration, hence does not have baseURL. Will not be able to retrieve data of type:" + type.toString());
            listener.onError("SDK configuration is not available");
            return;
        }
        //Build the URL
        String baseURL = coreConfiguration.getSdkConfiguration().getBaseUrl();
        // A single trailing slash is dropped here because the path below always gets exactly one
        // leading slash. For example, a base of a/b/ and a path of /venues both normalise to a/b +
        // /venues.
        if (baseURL.charAt(baseURL.length() - 1) == '/') {
            baseURL = baseURL.substring(0, baseURL.length()-1);
        }

        String withoutBase = coreConfiguration.getDataManagerConfiguration().getUrlString(type);
        // When the type has no URL path, the method only logs and returns. In this case neither
        // listener callback is called.
        if (TextUtils.isEmpty(withoutBase)) {
            Plog.w("Can't extract the data type string. Will not be able to retrieve data of type: " + type);
            return;
        }
        if (withoutBase.charAt(0) == '/') {
            withoutBase = withoutBase.substring(1);
        }
        withoutBase = "/" + withoutBase;
        String requestURL = baseURL + withoutBase;
        // Appends the venue parameter with '&' if the path already carries a query. For example,
        // poi?lang=en becomes poi?lang=en&venueInternalIdentifier=42, while poi becomes
        // poi?venueInternalIdentifier=42.
        char firstParameter = '?';
        if (requestURL.contains("?")) {
            firstParameter = '&';
        }
        if (venue!= null) {
            requestURL = requestURL + firstParameter + "venueInternalIdentifier=" + venue.getVenueId();
        }
        // Removes every space anywhere in the URL, including inside parameter values, rather than
        // encoding it.
        if (requestURL.contains(" ")) {
            Plog.w("URL should not contain space, will clean");
            requestURL = requestURL.replace(" ", "");
        }
        ApiRequest apiRequest = new ApiRequest(requestURL, null, ApiTypes.HttpMethodType.HTTP_GET, ApiTypes.HttpTaskType.DATA_TASK);
        //Send the request
        initNetworkCoordinator();
        if (networkCoordinator == null) {
            Plog.e("Couldn't access Network Coordinator, can't process online");
            listener.onError("Network Coordinator is not available");
        } else {
            // The response is routed back through a RetrieverResponseCallback built from this
            // retriever and the (possibly wrapping) listener.
            networkCoordinator.sendRequest(apiRequest, ApiTypes.HttpPriority.HIGH_PRIORITY, false, RetrieverResponseCallback.create(DataRetriever.this, listener));
        }
    }

    /**
     * Reads stored data synchronously on the caller's thread. A missing resource and a null read
     * both end in onError with the message "Missing <type>".
     */
    @SuppressWarnings("Duplicates")
    public final void retrieveOffline(DataType type, Venue venue, final Listener listener)
    {
        Plog.i("Processing offline for " + type);

        String data = null;
        try {
            data = dataAccessor.readModuleData(type, venue);
        } catch (Resources.NotFoundException ex) {
            // no local data; reported as missing below
        }
        if (data != null) {
            listener.onDataRetrieved(data);
        } else {
            listener.onError("Missing " + type.toString());
        }
    }

    /**
     * Passes the whole response, serialized to JSON, to the listener
     */
    public static void handleDataResponse(Listener listener, APIResponse response) {
        // Exactly one listener method is called on every branch. A null response and a successful
        // response with no body are both treated as errors.
        if (response == null) {
            listener.onError("Invalid data");
        } else if (response.isSuccessful()) {
            if (response.getBody() == null) {
                Plog.e("onDataRetrieved: Invalid body");
                listener.onError("Failed to retrieve data.");
            } else {
                // The whole APIResponse, status included, is serialised to JSON, not just the
                // body. Downstream parsers therefore receive the full envelope.
                listener.onDataRetrieved(new Gson().toJson(response, APIResponse.class));
            }
        } else {
            Plog.w("Server response is failure. Disregarding...");
            if (response.getStatus() == null) {
                Plog.e("onDataRetrieved: No status");
                listener.onError("Failed to retrieve data.");
            } else if (response.getStatus().code <= 0) {
                Plog.e("onDataRetrieved: There's been an error");
                listener.onError("Failed to retrieve data.");
            } else {
                Plog.e("onDataRetrieved: There's been an error");
                listener.onError(response.getStatus().errorMessage);
            }
        }
    }

    /**
     * Each retrieveX method follows the same pattern: wrap the listener in the matching parser,
     * then choose online or offline by the flag. Only the DataType and the wrapper class differ.
     */
    public final void retrieveVersions(boolean useOnline, Venue venueRef, final Listener listener) {
        Plog.v("Retrieving version " + (useOnline ? "online" : "offline"));
        VersionListener updatedListener = new VersionListener(DataRetriever.this, listener);
        if (useOnline) {
            retrieveOnline(DataType.VenueDataVersions, venueRef, updatedListener);
        } else {
            retrieveOffline(DataType.VenueDataVersions, venueRef, updatedListener);
        }
    }

    public final void retrieveConfiguration(boolean useOnline, Venue venueRef, final Listener listener) {
        ConfigurationListener updatedListener = new ConfigurationListener(DataRetriever.this, listener);
        if (useOnline) {
            retrieveOnline(DataType.VenueConfiguration, venueRef, updatedListener);
        } else {
            retrieveOffline(DataType.VenueConfiguration, venueRef, updatedListener);
        }
    }

    public final void retrieveGraph(boolean useOnline, Venue venueRef, final Listener listener) {
        GraphListener updatedListener = new GraphListener(DataRetriever.this, listener);
        if (useOnline) {
            retrieveOnline(DataType.VenueGraph, venueRef, updatedListener);
        } else {
            retrieveOffline(DataType.VenueGraph, venueRef, updatedListener);
        }
    }

    public final void retrieveWalls(boolean useOnline, Venue venueRef, final Listener listener) {
        Plog.i("Retrieving wall");
        WallListener updatedListener = new WallListener(DataRetriever.this, listener);
        if (useOnline) {
            retrieveOnline(DataType.VenueWalls, venueRef, updatedListener);
        } else {
            retrieveOffline(DataType.VenueWalls, venueRef, updatedListener);
        }
    }

    public final void retrievePois(boolean useOnline, Venue venueRef, final Listener listener) {
        Plog.i("Retrieving poi");
        PoiListener updatedListener = new PoiListener(DataRetriever.this, listener);
        if (useOnline) {
            retrieveOnline(DataType.VenuePoi, venueRef, updatedListener);
        } else {
            retrieveOffline(DataType.VenuePoi, venueRef, updatedListener);
        }
    }

    /**
     * Unlike handleDataResponse, this hands the listener the raw body rather than a JSON copy of
     * the whole response. Every failure status gives the same generic message.
     */
    public static void handleRasterMapResponse(Listener listener, APIResponse response) {
        if (response == null) {
            Plog.w("Map response is null.");
            listener.onError("Invalid data");
        } else {
            Plog.i("Checking status of server response");
            if (response.isSuccessful()) {
                Plog.i("Server response is success. Returning raster maps.");
                if (response.getBody() == null) {
                    Plog.e("onDataRetrieved: Invalid body");
                    listener.onError("Failed to retrieve data.");
                } else {
                    listener.onDataRetrieved(response.getBody());
                }
            } else {
                Plog.w("Server response is failure.");
                listener.onError("Failed to retrieve data.");
            }
        }
    }


    /**
     * The urlString argument is used only for the online path, while level is used only for the
     * local read.
     */
    @SuppressWarnings("Duplicates")
    public final void retrieveMap(Venue venue, Facility facility, int level, DataType dataType, String urlString, boolean shouldLoadOnline, final Listener listener)
    {
        if (shouldLoadOnline) {
            downloadRasterMap(urlString, dataType, listener, facility);
        } else {
            retrieveLocalMap(venue, facility, level, dataType, listener);
        }
    }

    /**
     * RasterMap requests run as a download task at the highest priority. Every other type becomes
     * a tile archive task at normal priority tagged with the facility id, so facility must be
     * non-null on that path.
     */
    private void downloadRasterMap(String urlString, DataType dataType, final Listener listener, Facility facility) {
        ApiRequest apiRequest;
        ApiTypes.HttpPriority priority = ApiTypes.HttpPriority.NORMAL_PRIORITY;
        if (dataType == DataType.RasterMap) {
            priority = ApiTypes.HttpPriority.HIGHEST_PRIORITY;
            apiRequest = new ApiRequest(urlString, null, ApiTypes.HttpMethodType.HTTP_GET, ApiTypes.HttpTaskType.DOWNLOAD_TASK);
        } else {
            apiRequest = new ApiRequest(urlString, null, ApiTypes.HttpMethodType.HTTP_GET, ApiTypes.HttpTaskType.TILE_ARCHIVE_TASK, facility.getFacilityId());
        }

        initNetworkCoordinator();
        if (networkCoordinator == null) {
            Plog.e("Couldn't access Network Coordinator, can't process online");
            listener.onError("Network Coordinator is not available");
        } else {
            networkCoordinator.sendRequest(apiRequest, priority, false,  ListenerResponseCallback.create(listener));
        }
    }

    /**
     * Reads map data for one venue, facility and level. A missing resource is logged and then
     * reported the same way as a null result.
     */
    private void retrieveLocalMap(Venue venue, Facility facility, int level, DataType dataType, Listener listener) {
        Plog.v("Get local map for " + level + " and facility " + facility);
        Object imageData = null;
        try {
            imageData = dataAccessor.readMapData(dataType, venue, facility, level);
        } catch (Resources.NotFoundException ex) {
            Plog.e("Cannot find local map for " + venue + ", " + facility + ", level " + level);
        }
        if (imageData != null) {
            listener.onDataRetrieved(imageData);
        } else {
            // The message reads ids from venue and facility, so both must be non-null when no data
            // is found.
            listener.onError("No map data found for venue " + venue.getVenueId() + " facility " + facility.getFacilityId() + " level " + level);
        }
    }

}
