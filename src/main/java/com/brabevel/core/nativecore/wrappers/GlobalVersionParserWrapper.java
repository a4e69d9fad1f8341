/*
 * Collects version data for several venues into one list. Venue, facility and map version calls
 * are forwarded to an inner VersionParserWrapper for the current venue. finishCurrentVenue reads
 * that wrapper's result, appends it if present and resets the wrapper for the next venue.
 * parseGlobalVersionJson empties the list and replaces the inner wrapper before native parsing, so
 * each parse starts from nothing.
 */
package com.brabevel.core.nativecore.wrappers;

import com.brabevel.VenueConfiguration2;

import java.util.ArrayList;
import java.util.List;

public class GlobalVersionParserWrapper {


    private List<VenueConfiguration2> allVenueVersions = new ArrayList<>();
    private VersionParserWrapper versionParserWrapper = new VersionParserWrapper();

    static {
        System.loadLibrary("multiplatform");
    }

    public void populateVenueVersions(int id, String customId, String lastSyncDate) {
        versionParserWrapper.populateVenueVersions(id, customId, lastSyncDate);
    }

    public void populateFacilityVersions(int id, String customId, String lastSyncDate, int mObjectDbWithoutNavmeshVersionMajor, int mObjectDbWithoutNavmeshVersionMinor, int mObjectDbWithoutNavmeshVersionPatch, int mObjectDbVersionRevision, int mNavMeshVersionRevision, int mInfoDataVersion) {
        versionParserWrapper.populateFacilityVersions(
                id,
                customId,
                lastSyncDate,
                mObjectDbWithoutNavmeshVersionMajor,
                mObjectDbWithoutNavmeshVersionMinor,
                mObjectDbWithoutNavmeshVersionPatch,
                mObjectDbVersionRevision,
                mNavMeshVersionRevision,
                mInfoDataVersion);
    }

    public void populateMapVersions(
            int mapVersionId,
            String customMapId,
            int level,
            String mapName,
            int mapVersion,
            int renderVersion,
            String tileHash) {
        versionParserWrapper.populateMapVersions(
                mapVersionId,
                customMapId,
                level,
                mapName,
                mapVersion,
                renderVersion,
                tileHash
        );
    }

    public void newMapVersionsList() {
        versionParserWrapper.newMapVersionsList();
    }

    public void finishCurrentVenue() {
        VenueConfiguration2 versions = versionParserWrapper.getVenueVersions();
        // A null result is logged and nothing is added. The inner wrapper is still reset below, so
        // that venue's partial data is lost.
        if(versions == null) {
            Plog.w("Cannot get venue versions");
        } else {
            // Venues are appended in the order they finish, and duplicates are not checked.
            allVenueVersions.add(versions);
        }
        versionParserWrapper.reset();
    }

    public void parseGlobalVersionJson(String json) {
        reset();
        parseGlobalVersionJson0(json);
    }

    /**
     * Returns the live list, which the next parse clears in place.
     */
    public List<VenueConfiguration2> getAllVenueVersions() {
        return allVenueVersions;
    }

    private void reset() {
        if(allVenueVersions != null) {
            allVenueVersions.clear();
        } else {
            allVenueVersions = new ArrayList<>();
        }
        // A fresh inner wrapper discards anything that was populated but never finished.
        versionParserWrapper = new VersionParserWrapper();
    }

    private native void parseGlobalVersionJson0(String json);

}
