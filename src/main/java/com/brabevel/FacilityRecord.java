/*
 * Describes one facility with its ids, title, timestamps and a version number for each kind of
 * facility data (zones, configuration, walls, graph, points of interest, beacons), plus map
 * metadata keyed by level. Exposed fields are mapped to JSON names through Gson annotations,
 * records can be built in code with the full constructor, and CREATOR rebuilds them from an
 * Android Parcel by passing it to ObjectFactory. toString renders the ids and versions followed by
 * one block per map level for logging.
 */
package com.brabevel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brabevel.core.dataaccess.models.BaseDataModel;
import com.brabevel.core.dependencyinjection.ObjectFactory;

import java.util.HashMap;
import java.util.Map;

public class FacilityRecord extends BaseDataModel {
    @Expose
    @SerializedName("facilityId")
    private Integer facilityId;

    @Expose
    @SerializedName("facilityExternalId")
    public String facilityExternalId;

    @Expose
    @SerializedName("facilityTitle")
    public String facilityTitle;

    @Expose
    @SerializedName("createdDate")
    private String createdDate;

    @Expose
    @SerializedName("modifiedDate")
    private String modifiedDate;

    /**
     * Keys are the levels printed by toString; it starts as an empty map so a record made by the
     * no-argument constructor can be printed without a null check.
     */
    @Expose
    @SerializedName("mapVersion")
    public Map<Integer, MapMetadata> mapVersions = new HashMap<>();

    @Expose
    @SerializedName("zoneVersion")
    Integer zoneVersion;

    @Expose
    @SerializedName("configurationVersion")
    public Integer configurationVersion;

    @Expose
    @SerializedName("wallVersion")
    Integer wallVersion;

    @Expose
    @SerializedName("graphVersion")
    Integer graphVersion;

    @Expose
    @SerializedName("poiVersion")
    Integer poiVersion;

    @Expose
    @SerializedName("beaconVersion")
    Integer beaconVersion;

    public FacilityRecord() {
    }

    public FacilityRecord(int facilityId, String facilityExternalId, String facilityTitle,
                          Map<Integer, MapMetadata> mapVersions, Integer zoneVersion,
                          Integer configVersion, Integer wallVersion, Integer graphVersion,
                          Integer poiVersion, Integer beaconVersion) {

        this.facilityId = facilityId;
        this.facilityExternalId = facilityExternalId;
        this.facilityTitle = facilityTitle;

        // Records built in code get "0" as both timestamps instead of values from the server.
        this.createdDate = "0";
        this.modifiedDate = "0";

        // The caller's map is stored by reference, so later changes to it show up in this record.
        this.mapVersions = mapVersions;

        this.zoneVersion = zoneVersion;
        this.configurationVersion = configVersion;
        this.wallVersion = wallVersion;
        this.graphVersion = graphVersion;
        this.poiVersion = poiVersion;
        this.beaconVersion = beaconVersion;
    }

    private FacilityRecord(Parcel data) {
        // The base class consumes its part of the parcel first, then values are read in a fixed
        // order the writing side must match, or numbers land in the wrong version fields.
        // zoneVersion and mapVersions are not read, so they stay null and empty, while the six int
        // fields always come back non-null.
        super(data);

        poiVersion = data.readInt();
        beaconVersion = data.readInt();
        graphVersion = data.readInt();
        wallVersion = data.readInt();
        configurationVersion = data.readInt();
        facilityId = data.readInt();
        facilityExternalId = data.readString();
        facilityTitle = data.readString();
        createdDate = data.readString();
        modifiedDate = data.readString();
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        // Null version numbers print as "-", while a null id or title prints as "null".
        buffer.append(new StringBuilder("[Facility id : ")
                .append(facilityId)
                .append("\n")
                .append("External id : ")
                .append(facilityExternalId)
                .append("\n")
                .append("Title : ")
                .append(facilityTitle)
                .append("\n")
                .append("Configuration version : ")
                .append(configurationVersion != null ? configurationVersion : "-")
                .append("\n")
                .append("Poi version : ")
                .append(poiVersion != null ? poiVersion : "-")
                .append("\n")
                .append("Graph version : ")
                .append(graphVersion != null ? graphVersion : "-")
                .append("\n")
                .append("Wall version : ")
                .append(wallVersion != null ? wallVersion : "-")
                .append(" ]\n")
                .append("Beacon version : ")
                .append(beaconVersion != null ? beaconVersion : "-")
                .append("\n")
                .toString());

        // Iteration follows HashMap order, so levels may not print in numeric order; each level's
        // block comes from MapMetadata's own toString.
        if (!mapVersions.isEmpty()) {
            for (Integer level : mapVersions.keySet()) {
                buffer.append("Map version for level " + level + "\n");
                buffer.append(mapVersions.get(level).toString());
                buffer.append("\n");
            }
        }

        return buffer.toString();
    }

    public static final Parcelable.Creator<FacilityRecord> CREATOR = new Parcelable.Creator() {
        @Override
        public FacilityRecord createFromParcel(Parcel in) {
            // Creation is delegated to ObjectFactory with the class and the parcel, and the result
            // is cast back to FacilityRecord.
            return (FacilityRecord) ObjectFactory.newObject(FacilityRecord.class, in);
        }

        @Override
        public FacilityRecord[] newArray(int size) {
            return new FacilityRecord[size];
        }
    };
}
