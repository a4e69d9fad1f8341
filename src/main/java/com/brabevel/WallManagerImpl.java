/*
 * Keeps a lazily loaded cache of the current venue's walls, read from Storage for the venue id in
 * the active configuration, and offers filtered views of it plus per-facility, per-level BSP trees
 * of wall edges. The constructor registers the instance as the WallManager and injects its
 * dependencies. start subscribes it to the data and configuration managers, and stop unsubscribes
 * it and clears the cache. A configuration update or a successful wall data update clears the
 * cache and notifies each registered listener on a thread of its own, so the next read reloads
 * from Storage. The content checks require walls on every level in a facility's stored map
 * versions.
 */
package com.brabevel;

import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.VenueConfiguration;
import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.dataaccess.models.wall.Wall;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.ObjectFactory;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.ConfigurationManagerBase;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.Storage;
import com.brabevel.core.management.WallManager;
import com.brabevel.core.management.interfaces.DataManager;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@Singleton
public class WallManagerImpl implements ConfigurationManagerBase.Listener, WallManager, DataManager.Listener
{
    private final static String tag = WallManagerImpl.class.getSimpleName();

    @Dependency private Storage storage;

    /**
     * Null whenever there are no listeners: created on the first add and dropped when the last one
     * is removed.
     */
    private CopyOnWriteArraySet<WallManager.Listener> listeners;

    /**
     * Cached walls for the current venue; a null or empty value makes the next getWalls reload
     * from Storage.
     */
    private List<Wall> walls;

    @Override
    public void addListener(WallManager.Listener o)
    {
        addWallListener((WallManager.Listener)o);
    }

    @Override
    public void removeListener(WallManager.Listener o)
    {
        removeWallListener((WallManager.Listener)o);
    }

    public WallManagerImpl()
    {
        // Makes this instance the one handed out for WallManager, then fills its @Dependency
        // fields such as storage.
        ObjectFactory.mapClassToObject(WallManager.class, this);
        Injector.satisfyDependencies(this);
        this.walls = null;
    }

    private synchronized void addWallListener(WallManager.Listener listener)
    {
        if (listeners == null)
        {
            listeners = new CopyOnWriteArraySet<>();
        }

        listeners.add(listener);
    }

    private synchronized void removeWallListener(WallManager.Listener listener)
    {
        if (listeners != null)
        {
            listeners.remove(listener);

            // Dropping the empty set lets notifyListeners skip all work with a single null check.
            if (listeners.size() == 0)
            {
                listeners = null;
            }
        }
    }

    private void notifyListeners()
    {
        // Read once into a local, so a concurrent removal that nulls the field cannot affect this
        // loop; the copy-on-write set also iterates over a snapshot.
        CopyOnWriteArraySet<WallManager.Listener> currentListeners = listeners;

        if(currentListeners != null) {
            for (final WallManager.Listener l : currentListeners) {
                Plog.v("Notifying " + l.getClass().getSimpleName());

                // Each callback runs on a new thread, so listeners are called off the notifying
                // thread, in no guaranteed order, and possibly after this method returns.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        l.onWallUpdated();
                        Plog.v("Done notifying" + l.getClass().getSimpleName());
                    }
                }).start();
            }
        }
    }


    @Override
    public void start()
    {
        Pointr pointr = Pointr.getPointr();

        // Without a Pointr instance nothing is bound and only a warning is logged; each manager is
        // bound separately, so one being null does not stop the other.
        if (pointr != null)
        {
            DataManager dataManager = pointr.getDataManager();

            if (dataManager != null)
            {
                dataManager.addListener(this);
            }
            else
            {
                Plog.w("Cannot bind to Data Manager, because it was null");
            }

            ConfigurationManager configurationManager = pointr.getConfigurationManager();

            if (configurationManager != null)
            {
                configurationManager.addListener(this);
            }
            else
            {
                Plog.w("Cannot bind to Configuration Manager, because it was null");
            }
        }
        else
        {
            Plog.w("Pointr instance is not ready yet. You should give context to pointr.");
        }
    }

    @Override
    public void stop()
    {
        Pointr pointr = Pointr.getPointr();

        DataManager dataManager = pointr.getDataManager();

        if (dataManager != null)
        {
            dataManager.removeListener(this);
        }
        else
        {
            Plog.w("Couldn't remove listener from Data Manager, because it was null");
        }

        ConfigurationManager configurationManager = pointr.getConfigurationManager();

        if (configurationManager != null)
        {
            configurationManager.removeListener(this);
        }
        else
        {
            Plog.w("Couldn't remove listener from Configuration Manager, because it was null");
        }

        // Clearing the cache makes the next getWalls reload from Storage.
        this.walls = null;
    }

    @Override
    public synchronized List<Wall> getWalls()
    {
        // An empty cached list also counts as missing, so a venue with no walls is re-read from
        // Storage on every call.
        if (walls == null || walls.size() == 0)
        {
            ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
            CoreConfiguration coreConfiguration = configurationManager != null ? configurationManager.getCurrentConfiguration() : null;
            // Each lookup step tolerates null; if the configuration, venue configuration or venue
            // id is missing, walls keeps its previous null or empty value and that is returned.
            VenueConfiguration venueConfiguration = coreConfiguration != null ? coreConfiguration.getVenueConfiguration() : null;

            if (venueConfiguration != null)
            {
                Integer venueId = venueConfiguration.getInternalIdentifier();

                if (venueId != null)
                {
                    // Walls are loaded for the whole venue; filtering by facility and level
                    // happens in the overload below.
                    walls = storage.getWallData(new Venue(venueId));

                    Plog.v(walls.size() + " walls found for venue " + venueId);
                }
                else
                {
                    Plog.w("Cannot get walls, venue Id is null");
                }
            }
            else
            {
                Plog.w("Cannot get walls, venue configuration missing");
            }
        }

        return walls;
    }

    /**
     * A null level or facilityId leaves that field unfiltered. Returns null rather than an empty
     * list when no walls are cached, and otherwise a fresh list that may be empty. Both methods
     * are synchronized on this object, so the nested getWalls call re-enters the same lock.
     */
    @Override
    public synchronized List<Wall> getWalls(Integer level, Integer facilityId)
    {
        walls = getWalls();

        if (walls != null && walls.size() != 0)
        {
            List<Wall> filteredWalls = new ArrayList<>();

            for (Wall wall : walls)
            {
                if (!((level != null && wall.getLevel() != level)
                        || (facilityId != null && wall.getFacilityId() != facilityId)))
                {
                    filteredWalls.add(wall);
                }
            }

            Plog.v(filteredWalls.size() + " FILTERED walls found for facility" + facilityId);

            return filteredWalls;
        }

        return null;
    }

    /**
     * Returns, typed as Object, a HashMap from facility id to a HashMap from level to a BspTree of
     * that level's wall edges, or null when no walls are cached. Walls are grouped by distinct
     * facility id and filtered per facility with getWalls(null, id), and LayerGeometryBuilder
     * turns them into level shapes.
     */
    @Override
    public synchronized Object getInternalWalls()
    {
        walls = getWalls();

        if (walls != null && walls.size() != 0)
        {
            final HashMap<Integer,HashMap<Integer,BspTree<Integer>>> levelMapsForFacilities = new HashMap<>();

            final Set<Integer> facilityIds = new HashSet<>();

            for (Wall wall : walls)
            {
                facilityIds.add(wall.getFacilityId());
            }

            for (final int facilityId : facilityIds)
            {
                HashMap<Integer, BspTree<Integer>> levelMaps = new HashMap<>();

                List<Wall> filteredWalls = getWalls(null, facilityId);

                LayerGeometryBuilder layerGeometryBuilder = new LayerGeometryBuilder(filteredWalls);

                List<Integer> levelIds = new ArrayList<>();

                // Shapes per level are built lazily on first access
                if (layerGeometryBuilder.shapesByLevel == null)
                {
                    layerGeometryBuilder.build();
                }

                levelIds.addAll(layerGeometryBuilder.shapesByLevel.keySet());

                // Levels whose shape is null get no entry in levelMaps.
                for (int level : levelIds)
                {
                    if (layerGeometryBuilder.shapesByLevel == null)
                    {
                        layerGeometryBuilder.build();
                    }

                    Shape shape = layerGeometryBuilder.shapesByLevel.get(level);

                    if (shape != null)
                    {
                        BspTree<Integer> levelTree = new BspTree<>();

                        for (int i = 0; i < shape.getSubShapeCount(); i++)
                        {
                            Shape shapePart = shape.getSubShape(i);

                            // Every edge of the polygon goes into the tree; the last edge closes back to the first point
                            for (int j = 0; j < shapePart.getEdgeCount(); )
                            {
                                Point2 p1 = new Point2(shapePart.getX(j), shapePart.getY(j));

                                j++;

                                Point2 p2;

                                // With an edge count of 4, the loop yields 0→1, 1→2, 2→3 and
                                // finally 3→0.
                                if (j >= shapePart.getEdgeCount())
                                {
                                    p2 = new Point2(shapePart.getX(0), shapePart.getY(0));
                                }
                                else
                                {
                                    p2 = new Point2(shapePart.getX(j), shapePart.getY(j));
                                }

                                LineSegment ls = new LineSegment(p1, p2);

                                // The first segment becomes the root, created through this tree's
                                // inner Node class; later segments are inserted through the root.
                                if (levelTree.root == null)
                                {
                                    levelTree.root = levelTree.new Node(ls, null);
                                }
                                else
                                {
                                    levelTree.root.insert(ls);
                                }
                            }
                        }

                        levelMaps.put(level, levelTree);
                    }
                }

                levelMapsForFacilities.put(facilityId, levelMaps);
            }

            return levelMapsForFacilities;
        }

        return null;
    }

    /**
     * True only when the stored version lists at least one facility and hasContentForFacility
     * holds for each of them; a missing version, a missing facility map or an empty one gives
     * false.
     */
    @Override
    public boolean hasContentForVenue(Venue venue)
    {
        VenueConfiguration2 versionForVenue = storage.getVersion(venue);

        if (versionForVenue != null && versionForVenue.facilityVersions != null)
        {
            Set<Integer> facilityIds = versionForVenue.facilityVersions.keySet();

            if (!facilityIds.isEmpty())
            {
                for (Integer id : facilityIds)
                {
                    Facility facility = new Facility(id);

                    if (!hasContentForFacility(facility)) return false;
                }
            }
            else
            {
                Plog.w("No facilities stored, cannot check for content");

                return false;
            }
        }
        else
        {
            Plog.w("No version or data version map in storage, cannot check for content");
            return false;
        }

        return true;
    }

    /**
     * Walks from the venue to its stored metadata, then to the facility's record and its level
     * map, returning false with a warning at the first missing link. Each level key must then
     * yield at least one wall, so a facility whose level map is empty passes.
     */
    @Override
    public boolean hasContentForFacility(Facility facility)
    {
        if (facility == null)
        {
            Plog.w("Cannot check for map - specified facility is invalid");
            return false;
        }

        Pointr pointr = Pointr.getPointr();

        Venue venue = pointr.getVenueFacilityManager().resolveVenueFromFacility(facility);

        if (venue == null)
        {
            Plog.w("Cannot check content - cannot resolve venue from facility (" + facility + ")");
            return false;
        }

        VenueConfiguration2 versionInfo = storage.getVenueMetaData(venue);

        if (versionInfo == null)
        {
            Plog.w("Cannot check content - versions for venue (" + venue + ") are null");
            return false;
        }

        Map<Integer, FacilityRecord> facilityVersions = versionInfo.facilityVersions;

        if (facilityVersions == null)
        {
            Plog.w("Cannot check content - venue facilities are null");
            return false;
        }

        FacilityRecord versions = facilityVersions.get(facility.getFacilityId());

        if (versions == null)
        {
            Plog.w("Cannot check content - versions for facility are null");
            return false;
        }

        Map<Integer,MapMetadata> levels = versions.mapVersions;

        if (levels == null)
        {
            Plog.w("Cannot check content - levels map is null");
            return false;
        }

        for (Integer levelNumber : levels.keySet())
        {
            List<Wall> walls = getWalls(levelNumber, facility.getFacilityId());

            if (walls == null || walls.isEmpty())
            {
                Plog.w("Missing walls on level (" + levelNumber + ") of facility (" + facility + ")");
                return false;
            }
        }

        return true;
    }

    @Override
    public void onConfigurationUpdate()
    {
        Plog.i("Configuration updated, worth resetting cache in case facility / venue has changed");

        // The venue or facility may have changed, so the cache is dropped and reloaded on the next
        // read.
        walls = null;

        notifyListeners();
    }

    /**
     * A failed configuration update keeps the current cache.
     */
    @Override
    public void onConfigurationUpdateFail()
    {

    }

    /**
     * The remaining data manager events leave the wall cache untouched.
     */
    @Override
    public void onDataManagerBeginProcessingDataForVenue(Venue venue, Facility facility, DataType type, boolean isThumbnails) {

    }

    @Override
    public void onDataManagerEndProcessingDataForVenue(Venue venue, Facility facility, DataType type, boolean isThumbnails, boolean success, List<ErrorMessage> errors) {

        // Only successful FacilityWalls or VenueWalls processing clears the cache; other data
        // types and failed runs leave it as it is.
        if ((type.equals(DataType.FacilityWalls) || type.equals(DataType.VenueWalls)) && success)
        {
            Plog.i("Wall data updated, resetting cache and notifying");

            walls = null;

            notifyListeners();
        }
    }

    @Override
    public void onDataManagerBeginProcessingGlobalData(DataType type, boolean isThumbnails) {

    }

    @Override
    public void onDataManagerEndProcessingGlobalData(DataType type, boolean isThumbnails, boolean success) {

    }

    @Override
    public void onDataManagerCompleteAllForVenue(Venue venue, Facility facility, boolean isThumbnails, boolean success, List<ErrorMessage> errors) {

    }

    @Override
    public void onDataManagerBeginProcessingMapUpdateForVenue(Venue venue, Facility facility, int mapId, DataType type, boolean isThumbnails) {

    }

    @Override
    public void onDataManagerEndProcessingMapUpdateForVenue(Venue venue, Facility facility, int mapId, DataType type, boolean isThumbnails, boolean success, List<ErrorMessage> errors) {

    }

    @Override
    public void onDataManagerStartDataManagementForVenue(Venue venue, Facility facility, boolean isThumbnails) {

    }

    /**
     * Venue readiness alone does not reset the cache; reloads come from the wall data and
     * configuration events above.
     */
    @Override
    public void onVenueReady(Venue venue) {

    }
}
