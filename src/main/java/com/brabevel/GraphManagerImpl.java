/*
 * Keeps the current venue graph as a lazily loaded cache and tells registered listeners when that
 * cache goes stale. start binds this object as a listener to the data and configuration managers
 * reached through Pointr, and stop unbinds it and drops the cache. getGraph loads the graph from
 * Storage the first time it is asked, using the venue id from CoreConfiguration. A configuration
 * update, or a successful import of facility or venue graph data, clears the cache and starts one
 * notifier thread per listener. The cached graph and the listener set are shared state, changed
 * only under this object's monitor.
 */
package com.brabevel;

import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.VenueConfiguration;
import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.dataaccess.models.graph.VenueGraph;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.ObjectFactory;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.ConfigurationManagerBase;
import com.brabevel.core.management.GraphManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.Storage;
import com.brabevel.core.management.interfaces.DataManager;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Current class handles the given events during the data import, such as:
 * - notify all given listener for the changes in the graph.
 */
@Singleton
public class GraphManagerImpl implements ConfigurationManagerBase.Listener, GraphManager, DataManager.Listener {
    private static final String TAG = GraphManagerImpl.class.getSimpleName();

    /**
     * Graph manager dependencies
     */
    @Dependency
    private Storage storage;

    /**
     * Read only by getGraph, to find the venue whose graph should be loaded.
     */
    @Dependency
    private CoreConfiguration configuration;

    /**
     * Current graph instance
     */
    private VenueGraph graph;

    /**
     * List of the classes who are observing graph
     * manager's callbacks
     */
    private Set<GraphManager.Listener> listeners;

    /**
     * Goes through the synchronized helper, so creating the set on first use and adding to it
     * happen under one lock.
     */
    @Override
    public void addListener(GraphManager.Listener listener) {
        this.addGraphListener((GraphManager.Listener)listener);
    }

    /**
     * Goes through the synchronized helper; when the last listener leaves, the set itself is
     * dropped.
     */
    @Override
    public void removeListener(GraphManager.Listener listener) {
        this.removeGraphListener((GraphManager.Listener)listener);
    }

    /**
     * Registers this instance with ObjectFactory under the GraphManager interface, and starts with
     * no cached graph so that the first getGraph call loads from storage.
     */
    public GraphManagerImpl() {
        Plog.i(TAG + ": Constructed graph manager");
        ObjectFactory.mapClassToObject(GraphManager.class, this);
        clearGraph();
    }

    /**
     * Synchronized so that a reset cannot interleave with getGraph's check-then-load. The next
     * getGraph call reloads the graph from storage.
     */
    private synchronized void clearGraph() {
        this.graph = null;
    }

    /**
     * Returns without binding anything when Pointr has no instance. Each manager is bound on its
     * own, so a null one only logs a warning and the other is still bound.
     */
    @Override
    public void start() {

        // Can't proceed
        if(Pointr.getPointr() == null) {
            Plog.w("Pointr instance is not ready yet. You should give context to pointr.");
            return;
        }

        // Bind to DataManager
        DataManager dataManager = Pointr.getPointr().getDataManager();
        if(dataManager != null) {
            dataManager.addListener(this);
        } else {
            Plog.w("Cannot bind to Data Manager, because it was null");
        }

        // Bind to ConfigurationManager
        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        if(configurationManager != null) {
            configurationManager.addListener(this);
        } else {
            Plog.w("Cannot bind to Configuration Manager, because it was null");
        }
    }

    /**
     * Mirrors start. The cached graph is cleared on every path, even when Pointr is missing and
     * nothing can be detached.
     */
    @Override
    public void stop() {
        if(Pointr.getPointr() == null) {
            Plog.w("Pointr instance is not ready yet, nothing to detach from.");
            clearGraph();
            return;
        }

        // Detach from Data Manager
        DataManager dataManager = Pointr.getPointr().getDataManager();
        if(dataManager != null) {
            dataManager.removeListener(this);
        } else {
            Plog.w("Couldn't remove listener from Data Manager, because it was null");
        }

        // Detach from Configuration Manager
        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        if(configurationManager != null) {
            configurationManager.removeListener(this);
        } else {
            Plog.w("Couldn't remove listener from Configuration Manager, because it was null");
        }

        // Clear graph as well
        clearGraph();
    }

    /**
     * Loads only while the cache is null. For example, a venue id of 12 reads storage.getGraph(new
     * Venue(12)) and keeps the result until the cache is cleared. A missing configuration, a
     * missing id or a null result from storage leaves the cache null, so the next call tries
     * again.
     */
    @Override
    public synchronized VenueGraph getGraph() {
        if(this.graph == null) {
            VenueConfiguration venueConfiguration = this.configuration.getVenueConfiguration();

            if(venueConfiguration != null) {
                Integer venueId = venueConfiguration.getInternalIdentifier();

                if(venueId != null) {
                    this.graph = this.storage.getGraph(new Venue(venueId));
                } else {
                    Plog.e("Cannot get graph, venue id missing - " + venueConfiguration.toString());
                }
            } else {
                Plog.e("Cannot get graph, facility configuration not found");
            }
        }
        return this.graph;
    }

    /**
     * Reads storage directly for the given venue and never touches the cached graph, so any venue
     * can be queried, not only the configured one.
     */
    private synchronized VenueGraph fetchVenueGraph(Venue venue) {
        if(venue == null) {
            Plog.e("Cannot return venue graph, venue is invalid.");
            return null;
        }

        return this.storage.getGraph(venue);
    }

    /**
     * True only when storage has a graph for the venue and that graph reports itself valid. A null
     * venue yields false.
     */
    @Override
    public boolean hasContentForVenue(Venue venue) {
        VenueGraph graph = this.fetchVenueGraph(venue);
        return (graph != null && graph.isValid());
    }

    /**
     * The set is created on first use. CopyOnWriteArraySet ignores duplicates, so adding the same
     * listener twice registers it once, and its iterators work on a snapshot, so notifying while
     * listeners change does not throw.
     */
    private synchronized void addGraphListener(GraphManager.Listener listener) {
        if (this.listeners == null) this.listeners = new CopyOnWriteArraySet<>();
        this.listeners.add(listener);
    }

    /**
     * Removing an unknown listener, or removing when none is registered, does nothing. Removing
     * the last listener resets the field to null, so notifyGraphListeners then skips straight past
     * it.
     */
    private synchronized void removeGraphListener(GraphManager.Listener listener) {
        if(this.listeners != null) {
            this.listeners.remove(listener);
            if(this.listeners.size() == 0) this.listeners = null;
        }
    }

    /**
     * Starts a separate thread for each listener, so this call returns at once and a slow or
     * failing listener never delays the others. The order in which listeners are called is not
     * fixed.
     */
    private void notifyGraphListeners() {
        // Local copy, the field may be reset to null concurrently
        Set<GraphManager.Listener> listeners = this.listeners;
        if (listeners != null) {
            Iterator<GraphManager.Listener> it = listeners.iterator();
            while (it.hasNext()) {
                GraphManager.Listener listener = it.next();
                Plog.v("Notifying " + listener.getClass().getSimpleName());
                new Thread(GraphListenerNotifyRunnable.create(listener)).start();
            }
        }
    }

    /**
     * Callback for the case when configuration file successfully set up.
     */
    @Override
    public void onConfigurationUpdate() {
        // The cache is cleared before notifying, so listeners that call getGraph reload under the
        // new configuration instead of reading the old venue's graph.
        Plog.i("Configuration updated, worth resetting cache in case facility / venue has changed");
        clearGraph();
        notifyGraphListeners();
    }

    /**
     * Callback for the case when configuration file was not set up properly.
     */
    @Override
    public void onConfigurationUpdateFail() {

    }

    /**
     * Callback for the case when data manager starts processing new map data for Venue.
     */
    @Override
    public void onDataManagerBeginProcessingMapUpdateForVenue(Venue venue, Facility facility, int numberOfDataTypesAvailable, DataType dataType, boolean isOfflineFile) {

    }

    /**
     * Callback for the case when the venue is ready.
     */
    @Override
    public void onVenueReady(Venue venue) {

    }

    /**
     * Only a successful import of facility or venue graph data invalidates the cache. Other data
     * types and failed imports are ignored. Clearing comes before notifying, for the same reason
     * as in onConfigurationUpdate.
     */
    @Override
    public void onDataManagerEndProcessingDataForVenue(Venue venue, Facility facility, DataType dataType, boolean isUpdated, boolean success, List<ErrorMessage> errors) {
        Plog.v("+ onEndProcessing");
        if((dataType.equals(DataType.FacilityGraph) || dataType.equals(DataType.VenueGraph)) && success) {
            clearGraph();
            notifyGraphListeners();
        }
    }

    /**
     * Callback for the case when data manager finish processing data process.
     */
    @Override
    public void onDataManagerCompleteAllForVenue(Venue venue, Facility facility, boolean success, boolean newerDataDownloaded, List<ErrorMessage> errors) {

    }

    /**
     * Callback for the case when data manager starts processing new map data.
     */
    @Override
    public void onDataManagerStartDataManagementForVenue(Venue venue, Facility facility, boolean isOfflineEnabled) {

    }

    /**
     * Callback for the case when data manager finish processing map data update.
     */
    @Override
    public void onDataManagerEndProcessingMapUpdateForVenue(Venue venue, Facility facility, int index, DataType dataType, boolean isOffline, boolean success, List<ErrorMessage> errors) {

    }

    /**
     * This begin callback and the global-data callbacks below do nothing here; only the
     * end-of-processing callback above affects the graph.
     */
    @Override
    public void onDataManagerBeginProcessingDataForVenue(Venue venue, Facility facility, DataType dataType, boolean isOfflineFile) {

    }

    @Override
    public void onDataManagerBeginProcessingGlobalData(DataType dataType, boolean isOfflineFile) {

    }

    @Override
    public void onDataManagerEndProcessingGlobalData(DataType dataType, boolean isOfflineFile, boolean success) {

    }
}
