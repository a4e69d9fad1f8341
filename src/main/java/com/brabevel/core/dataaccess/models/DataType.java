/*
 * Kinds of data the program handles: configurations, versions, graphs, maps, points of interest,
 * walls and beacons at venue or facility scope, plus sessions, geofences, metadata and an All
 * value. toString maps each constant to a fixed label and is final, so no constant can supply its
 * own.
 */
package com.brabevel.core.dataaccess.models;

public enum DataType {
    None,
    BaseConfiguration,
    VenueConfiguration,
    FacilityConfiguration,

    VenueDataVersions,
    FacilityDataVersions,

    VenueGraph,
    FacilityGraph,
    RasterMap,
    TiledMap,
    VenuePoi,
    FacilityPoi,
    VenueWalls,
    FacilityWalls,
    VenueBeacons,

    UserSession,

    // Geofences
    GlobalGeofences,

    // Meta Data
    VenueMetaData,
    GlobalMetaData,

    //Global Beacons
    GlobalBeacons,

    /**
     * All is an ordinary constant; nothing here expands it into the other types.
     */
    All; // All data, really.

    /**
     * Labels match the constant names with two exceptions. FacilityWalls yields FacilityWall, and
     * None has no case, so it falls to the default label. For those two, valueOf(toString()) does
     * not round-trip.
     */
    @Override
    public final String toString(){
        String result = "";

        switch(this){
            case BaseConfiguration:
                result = "BaseConfiguration";
                break;

            case VenueConfiguration:
                result = "VenueConfiguration";
                break;

            case FacilityConfiguration:
                result = "FacilityConfiguration";
                break;

            case VenueDataVersions:
                result = "VenueDataVersions";
                break;

            case FacilityDataVersions:
                result = "FacilityDataVersions";
                break;

            case VenueGraph:
                result = "VenueGraph";
                break;

            case FacilityGraph:
                result = "FacilityGraph";
                break;

            case RasterMap:
                result = "RasterMap";
                break;

            case TiledMap:
                result = "TiledMap";
                break;

            case VenuePoi:
                result = "VenuePoi";
                break;

            case FacilityPoi:
                result = "FacilityPoi";
                break;

            case VenueWalls:
                result = "VenueWalls";
                break;

            case FacilityWalls:
                result = "FacilityWall";
                break;

            case VenueBeacons:
                result = "VenueBeacons";
                break;

            case UserSession:
                result = "UserSession";
                break;

            case VenueMetaData:
                result = "VenueMetaData";
                break;

            case GlobalGeofences:
                result = "GlobalGeofences";
                break;

            case GlobalMetaData:
                result = "GlobalMetaData";
                break;

            case GlobalBeacons:
                result = "GlobalBeacons";
                break;

            case All:
                result = "All";
                break;

            // With the current constants, only None reaches this branch.
            default:
                result = "(unrecognised type)";
        }

        return result;
    }
}
