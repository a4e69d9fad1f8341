/*
 * Tracks one venue's data versions per facility in facilityVersions: configuration,
 * point-of-interest, wall, graph, beacon and zone numbers, plus map metadata per level. Each
 * update method copies one kind of version from another configuration, and the matching hasNewer
 * method reports whether that configuration carries a version this one lacks or holds lower.
 * createMapUpdateTasks compares map metadata per level and yields raster and tiled download tasks.
 * updateMapVersion then records a task's metadata, so a level holding only a raster map is asked
 * for a tiled one on the next comparison.
 */
package com.brabevel;

import android.os.Parcel;
import android.os.Parcelable;

import com.brabevel.core.dataaccess.models.BaseDataModel;
import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.dependencyinjection.ObjectFactory;
import com.brabevel.core.map.MapUpdateTask;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VenueConfiguration2 extends BaseDataModel<VenueConfiguration2> {
    /**
     * Creator required for class implementing Parcelable interface
     */
    public static final Parcelable.Creator<VenueConfiguration2> CREATOR = new Parcelable.Creator<VenueConfiguration2>() {
        @Override
        public VenueConfiguration2 createFromParcel(Parcel source) {
            // Construction from a parcel is delegated to ObjectFactory with the given source.
            return ObjectFactory.newObject(VenueConfiguration2.class, source);
        }

        @Override
        public VenueConfiguration2[] newArray(int size) {
            return new VenueConfiguration2[size];
        }
    };
    /**
     * Class.toString() adds a "class " prefix, so this is "class
     * com.brabevel.VenueConfiguration2" rather than the simple name.
     */
    protected static String TAG = VenueConfiguration2.class.toString();
    /**
     * Is -1 when built by the no-argument constructor; updateMapVersion compares it with a task's
     * venue id.
     */
    public int venueId;
    public String externalId;
    public String title;
    /**
     * Keyed by facility id. Each FacilityRecord holds that facility's version numbers and
     * per-level map metadata. Methods below replace or edit entries in place, and configurations
     * built by copy or the copy constructor share this same map object.
     */
    public Map<Integer, FacilityRecord> facilityVersions = new HashMap<>();

    /**
     * Produces an empty configuration with venue id -1. Against it, every hasNewer check returns
     * true as soon as the other configuration has any facility.
     */
    public VenueConfiguration2() {
        venueId = -1;
        externalId = null;
        title = null;
        facilityVersions = new HashMap<>();
    }

    public VenueConfiguration2(int inVenueId) {
        this.venueId = inVenueId;
        externalId = null;
        title = null;
        facilityVersions = new HashMap<>();
    }

    public VenueConfiguration2(int inVenueId, String inExternalId, String inTitle, Map<Integer, FacilityRecord> facilityVersions) {
        venueId = inVenueId;
        externalId = inExternalId;
        title = inTitle;
        // The caller's map is stored by reference, so later edits through this object show in the
        // caller's map too.
        this.facilityVersions = facilityVersions;
    }

    public VenueConfiguration2(VenueConfiguration2 other) {
        venueId = other.venueId;
        externalId = other.externalId;
        title = other.title;
        // Assigns the same map object, so updating either configuration's facility records changes
        // the other's as well.
        facilityVersions = other.facilityVersions;
    }

    public final VenueConfiguration2 copy() {
        VenueConfiguration2 configuration = new VenueConfiguration2();
        configuration.venueId = this.venueId;
        configuration.externalId = this.externalId;
        // As in the copy constructor, the map is shared, not duplicated.
        configuration.facilityVersions = this.facilityVersions;
        configuration.title = this.title;
        return configuration;
    }

    /**
     * Copies each facility's configurationVersion from otherConfig, adding a record for any
     * facility missing here. A new record gets an empty external id and title, an empty map table
     * and -1 for every other version. FacilityRecord arguments run: facility id, external id,
     * title, maps, then the zone, configuration, wall, graph, poi and beacon versions.
     */
    public final void updateConfiguration(VenueConfiguration2 otherConfig)
    {
        FacilityRecord facilityRecord;
        for (Integer facilityId : otherConfig.facilityVersions.keySet()) {
            // A null record stops the whole merge, but facilities handled earlier in the loop keep
            // their changes; which ones those are depends on HashMap iteration order.
            if (otherConfig.facilityVersions.get(facilityId) == null) {
                Plog.e("Cannot update configuration from object if it's missing facility versions too.");
                return;
            }
            FacilityRecord incomingFacility = otherConfig.facilityVersions.get(facilityId);
            if (!facilityVersions.containsKey(facilityId)) {
                facilityRecord = new FacilityRecord(facilityId,
                                                                "",
                                                                "",
                                                                new HashMap<Integer, MapMetadata>(),
                                                                -1,
                                                                incomingFacility.configurationVersion,
                                                                -1,
                                                                -1,
                                                                -1,
                                                                -1);
            }
            else {
                facilityRecord = facilityVersions.get(facilityId);
                // An existing record is edited in place, so its other versions and maps are kept;
                // the put below then stores the same object again.
                facilityRecord.configurationVersion = incomingFacility.configurationVersion;
            }
            facilityVersions.put(facilityId, facilityRecord);
        }
    }

    /**
     * Same merge as updateConfiguration but for poiVersion, which is the ninth FacilityRecord
     * argument in a new record.
     */
    public final void updatePoi(VenueConfiguration2 otherConfig)
    {
        FacilityRecord facilityRecord;
        for(Integer facilityId : otherConfig.facilityVersions.keySet()) {
            if(otherConfig.facilityVersions.get(facilityId) == null){
                Plog.e("Cannot update poi from object if it's missing facility versions too.");
                return;
            }
            FacilityRecord incomingFacility = otherConfig.facilityVersions.get(facilityId);
            if(!facilityVersions.containsKey(facilityId)){
                facilityRecord = new FacilityRecord(facilityId,
                                                                "",
                                                                "",
                                                                new HashMap<Integer, MapMetadata>(),
                                                                -1,
                                                                -1,
                                                                -1,
                                                                -1,
                                                                incomingFacility.poiVersion,
                                                                -1);
            }
            else{
                facilityRecord = facilityVersions.get(facilityId);
                facilityRecord.poiVersion = incomingFacility.poiVersion;
            }
            facilityVersions.put(facilityId, facilityRecord);
        }
    }

    /**
     * Same merge for wallVersion, the seventh constructor argument.
     */
    public final void updateWall(VenueConfiguration2 otherConfig)
    {
        FacilityRecord facilityRecord;
        for(Integer facilityId : otherConfig.facilityVersions.keySet()) {
            if(otherConfig.facilityVersions.get(facilityId) == null){
                Plog.e("Cannot update wall from object if it's missing facility versions too.");
                return;
            }
            FacilityRecord incomingFacility = otherConfig.facilityVersions.get(facilityId);
            if(!facilityVersions.containsKey(facilityId)){
                facilityRecord = new FacilityRecord(facilityId,
                                                                "",
                                                                "",
                                                                new HashMap<Integer, MapMetadata>(),
                                                                -1,
                                                                -1,
                                                                incomingFacility.wallVersion,
                                                                -1,
                                                                -1,
                                                                -1);
            }
            else{
                facilityRecord = facilityVersions.get(facilityId);
                facilityRecord.wallVersion = incomingFacility.wallVersion;
            }
            facilityVersions.put(facilityId, facilityRecord);
        }
    }

    /**
     * Same merge for graphVersion, the eighth constructor argument.
     */
    public final void updateGraph(VenueConfiguration2 otherConfig)
    {
        FacilityRecord facilityRecord;
        for(Integer facilityId : otherConfig.facilityVersions.keySet()) {

            if(otherConfig.facilityVersions.get(facilityId) == null){
                Plog.e("Cannot update graph from object if it's missing facility versions too.");
                return;
            }

            FacilityRecord incomingFacility = otherConfig.facilityVersions.get(facilityId);
            if(!facilityVersions.containsKey(facilityId)){
                facilityRecord = new FacilityRecord(facilityId,
                                                                "",
                                                                "",
                                                                new HashMap<Integer, MapMetadata>(),
                                                                -1,
                                                                -1,
                                                                -1,
                                                                incomingFacility.graphVersion,
                                                                -1,
                                                                -1);
            }
            else{
                facilityRecord = facilityVersions.get(facilityId);
                facilityRecord.graphVersion = incomingFacility.graphVersion;
            }
            facilityVersions.put(facilityId, facilityRecord);
        }
    }

    // Update checkers
    public final boolean hasNewerConfiguration(VenueConfiguration2 otherConfig) {
        // Returns true at the first facility in otherConfig that is missing here or whose
        // configurationVersion here is null or lower. For example, current 3 against other 5
        // counts as newer, while current 5 against other 5 does not. Facilities present only here
        // are ignored.
        for (Integer facilityId : otherConfig.facilityVersions.keySet()) {
            if (!facilityVersions.containsKey(facilityId)) {
                return true;
            } else {
                FacilityRecord current = facilityVersions.get(facilityId);
                FacilityRecord other = otherConfig.facilityVersions.get(facilityId);

                // A null version on the other side never counts as newer, whatever this side
                // holds.
                if(other.configurationVersion != null) {
                    if (current.configurationVersion == null
                            || current.configurationVersion < other.configurationVersion) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same rule as hasNewerConfiguration, applied to poiVersion.
     */
    public final boolean hasNewerPoi(VenueConfiguration2 otherConfig) {
        for (Integer facilityId : otherConfig.facilityVersions.keySet()) {
            if (!facilityVersions.containsKey(facilityId)) {
                return true;
            } else {
                FacilityRecord current = facilityVersions.get(facilityId);
                FacilityRecord other = otherConfig.facilityVersions.get(facilityId);

                // The null check on current comes first because < unboxes both Integers.
                if(other.poiVersion != null) {
                    if (current.poiVersion == null
                            || current.poiVersion < other.poiVersion) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same rule applied to wallVersion.
     */
    public final boolean hasNewerWall(VenueConfiguration2 otherConfig) {
        for (Integer facilityId : otherConfig.facilityVersions.keySet()) {
            if (!facilityVersions.containsKey(facilityId)) {
                return true;
            } else {
                FacilityRecord current = facilityVersions.get(facilityId);
                FacilityRecord other = otherConfig.facilityVersions.get(facilityId);

                if(other.wallVersion != null) {
                    if (current.wallVersion == null
                            || current.wallVersion < other.wallVersion) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same rule applied to graphVersion.
     */
    public final boolean hasNewerGraph(VenueConfiguration2 otherConfig) {
        for (Integer facilityId : otherConfig.facilityVersions.keySet()) {
            if (!facilityVersions.containsKey(facilityId)) {
                return true;
            } else {
                FacilityRecord current = facilityVersions.get(facilityId);
                FacilityRecord other = otherConfig.facilityVersions.get(facilityId);

                if(other.graphVersion != null) {
                    if (current.graphVersion == null
                            || current.graphVersion < other.graphVersion) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only when every facility record has non-null values for all six of configuration,
     * graph, map table, poi, beacon and wall. An empty facilityVersions map counts as complete,
     * and the zone version is not checked.
     */
    public final boolean isComplete(){
        for (Integer facilityId : facilityVersions.keySet()) {
            FacilityRecord facilityRecord = facilityVersions.get(facilityId);
            boolean allDataDownloaded =
                    facilityRecord.configurationVersion != null
                            && facilityRecord.graphVersion != null
                            && facilityRecord.mapVersions != null
                            && facilityRecord.poiVersion != null
                            && facilityRecord.beaconVersion != null
                            && facilityRecord.wallVersion != null;

            if(!allDataDownloaded){
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // Lists venue id, external id and title, then one line per facility from
        // FacilityRecord.toString, in HashMap order.
        StringBuilder builder = new StringBuilder();

        builder.append("Venue Id : " + venueId + "\n");
        builder.append("Venue External Id : " + externalId + "\n");
        builder.append("Title : " + title + "\n");

        builder.append("Facility data versions : " + "\n");
        for(Integer facilityId : facilityVersions.keySet()){
            builder.append(facilityVersions.get(facilityId).toString()).append("\n");
        }

        return builder.toString();
    }

    // Map update checks
    public final List<MapUpdateTask> createMapUpdateTasks(VenueConfiguration2 otherConfig){
        // Builds the download tasks needed to reach otherConfig's maps. Only facilities in
        // otherConfig are visited. Each task carries otherConfig's venue id and the other side's
        // metadata, and every task here passes true as the last constructor argument.
        List<MapUpdateTask> updateTasks = new ArrayList<>();
        for(Integer facilityId : otherConfig.facilityVersions.keySet()){
            FacilityRecord current  = facilityVersions.get(facilityId);
            FacilityRecord other = otherConfig.facilityVersions.get(facilityId);
            // A facility unknown here gets a raster and a tiled task for every level the other
            // side lists.
            if(current == null){

                Plog.v("Current facility does not have any maps.");
                for(Integer levelId : other.mapVersions.keySet()) {
                    MapMetadata mapMetadata = other.mapVersions.get(levelId);

                    MapUpdateTask rasterTask = new MapUpdateTask(
                            otherConfig.venueId,
                            facilityId,
                            levelId,
                            DataType.RasterMap,
                            mapMetadata,
                            true);

                    MapUpdateTask tileTask = new MapUpdateTask(
                            otherConfig.venueId,
                            facilityId,
                            levelId,
                            DataType.TiledMap,
                            mapMetadata,
                            true);

                    updateTasks.add(rasterTask);
                    updateTasks.add(tileTask);

                    Plog.v("Adding task " + rasterTask.toString());
                    Plog.v("Adding task " + tileTask.toString());
                }
            }
            else{
                Plog.v("Comparing current facility to the other one for updates. ");
                for(Integer levelId : other.mapVersions.keySet()) {
                    MapMetadata otherMetadata = other.mapVersions.get(levelId);
                    MapMetadata myMetadata = current.mapVersions.get(levelId);
                    // For example, level 2 at version 3 here and 4 there gives both tasks. A level
                    // missing here also gives both. Equal versions fall through to the raster
                    // check below.
                    if(myMetadata == null || myMetadata.version < otherMetadata.version) {
                        MapUpdateTask rasterTask = new MapUpdateTask(
                                otherConfig.venueId,
                                facilityId,
                                levelId,
                                DataType.RasterMap,
                                otherMetadata,
                                true);

                        MapUpdateTask tileTask = new MapUpdateTask(
                                otherConfig.venueId,
                                facilityId,
                                levelId,
                                DataType.TiledMap,
                                otherMetadata,
                                true);

                        updateTasks.add(rasterTask);
                        updateTasks.add(tileTask);

                        Plog.v("Adding task " + rasterTask.toString());
                        Plog.v("Adding task " + tileTask.toString());
                    }
                    else if(myMetadata.dataType == DataType.RasterMap) {
                        MapUpdateTask tileTask = new MapUpdateTask(
                                otherConfig.venueId,
                                facilityId,
                                levelId,
                                DataType.TiledMap,
                                otherMetadata,
                                true);

                                updateTasks.add(tileTask);
                                Plog.v("Adding task " + tileTask.toString());
                    }
                }
            }
        }
        return updateTasks;
    }

    public final void updateMapVersion(MapUpdateTask task, List<Float> zoomLevels){

        // Tasks from another venue are refused, so one venue's map metadata is never recorded
        // under another.
        if(this.venueId != task.getVenueId()){
            Plog.e("Cannot update versions for different venue identifier. my venue " + venueId + " task venue " + task.getVenueId());
            return;
        }
        FacilityRecord facilityRecord;

        // Looked up by the task's facility id. An existing record keeps its other versions; a
        // missing one is created below with -1 placeholders.
        FacilityRecord facilityVersion = this.facilityVersions.get(task.getFacilityId());
        if(facilityVersion != null) {
            Map<Integer, MapMetadata> currentMapVersion = facilityVersion.mapVersions;
            Plog.v("Current map version " + currentMapVersion);

            // The per-level table is copied into a new map, so the old record's table is left
            // untouched, and a null table starts empty.
            Map<Integer, MapMetadata> mapVersions = currentMapVersion != null ? new HashMap<>(currentMapVersion) : new HashMap<Integer, MapMetadata>();

            MapMetadata metadata = task.getMapVersion();
            // The task's own MapMetadata object is tagged with the task type and stored, so the
            // task and this configuration hold the same object afterwards.
            metadata.dataType = task.getType();
            // Null zoom levels keep whatever the task's metadata already held.
            if(zoomLevels != null) {
                metadata.zoomLevels = zoomLevels;
            }
            Plog.v("New map version " + metadata.toString());
            // Replaces any earlier metadata for this level; other levels are carried over from the
            // copied table.
            mapVersions.put(task.getLevel(), metadata);
            // A fresh record is built rather than editing the old one, passing every other version
            // through unchanged.
            facilityRecord = new FacilityRecord(task.getFacilityId(),
                                                                facilityVersion.facilityExternalId,
                                                                facilityVersion.facilityTitle,
                                                                mapVersions,
                                                                facilityVersion.zoneVersion,
                                                                facilityVersion.configurationVersion,
                                                                facilityVersion.wallVersion,
                                                                facilityVersion.graphVersion,
                                                                facilityVersion.poiVersion,
                                                                facilityVersion.beaconVersion);
        }
        else{
            Map<Integer, MapMetadata> mapVersions = new HashMap<>();
            MapMetadata metadata = task.getMapVersion();

            metadata.dataType = task.getType();
            if(zoomLevels != null) {
                metadata.zoomLevels = zoomLevels;
            }
            Plog.v("New map version " + metadata.toString());
            mapVersions.put(task.getLevel(), metadata);
            // A facility not yet known gets only this level's map, an empty id and title, and -1
            // for the zone, configuration, wall, graph, poi and beacon versions.
            facilityRecord = new FacilityRecord(task.getFacilityId(),
                                                                "",
                                                                "",
                                                                mapVersions,
                                                                -1,
                                                                -1,
                                                                -1,
                                                                -1,
                                                                -1,
                                                                -1);
        }

        Map<Integer, FacilityRecord> versions = this.facilityVersions;

        if(versions == null){
            versions = new HashMap<>();
        }

        // Stores the new record in the live map, so configurations sharing that map see the change
        // too.
        versions.put(task.getFacilityId(), facilityRecord);
        this.facilityVersions = versions;

        Plog.v("New versions became -> " + versions.toString());
    }
}
