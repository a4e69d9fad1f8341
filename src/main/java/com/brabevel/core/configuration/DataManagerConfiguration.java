package com.brabevel.core.configuration;

import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brabevel.core.dataaccess.models.DataType;

import java.io.Serializable;
import java.lang.reflect.Type;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * This is a value type containing the URL parts and refresh periods
 * used to make API calls to servers.
 */
public class DataManagerConfiguration implements Serializable {
    @Expose
    @SerializedName("configurationApi")
    private String configurationApi;

    @Expose
    @SerializedName("graphApi")
    private String graphApi;

    @Expose
    @SerializedName("licenseValidationApi")
    private String licenseValidationApi;

    @Expose
    @SerializedName("poiApi")
    private String poiApi;

    @Expose
    @SerializedName("beaconApi")
    private String beaconApi;

    @Expose
    @SerializedName("versionApi")
    private String versionApi;

    @Expose
    @SerializedName("wallApi")
    private String wallApi;

    @Expose
    @SerializedName("maintenanceApi")
    private String maintenanceApi;

    @Expose
    @SerializedName("geofenceApi")
    private String geofenceApi;

    /**
     * Minutes. A stored value of zero or less is treated as unset by the getter, not as "refresh
     * constantly".
     */
    @Expose
    @SerializedName("geofenceRefreshPeriodInMinutes")
    private int geofenceRefreshPeriodInMinutes;

    @Expose
    @SerializedName("beaconRefreshPeriodInMinutes")
    private int beaconRefreshPeriodInMinutes;

    @Expose
    @SerializedName("metaDataRefreshPeriodInMinutes")
    private int metaDataRefreshPeriodInMinutes;

    /**
     * @return The part of the URL that is used to fetch a single facility's metadata.
     */
    public String getConfigurationApi() {
        return configurationApi;
    }

    /**
     * @return The part of the URL that is used to fetch graph data.
     */
    public String getGraphApi() {
        return graphApi;
    }

    /**
     * @return The part of the URL that is used to validate a license.
     */
    public String getLicenseValidationApi() {
        return licenseValidationApi;
    }

    /**
     * @return The part of the URL that is used to fetch POIs.
     */
    public String getPoiApi() {
        return poiApi;
    }

    /**
     * @return The part of the URL that is used to fetch iBeacons.
     */
    public String getBeaconApi() {
        return beaconApi;
    }

    /**
     * @return The part of the URL that is used to fetch versions for different data types.
     */
    public String getVersionApi() {
        return versionApi;
    }

    /**
     * @return The part of the URL that is used to fetch walls.
     */
    public String getWallApi() {
        return wallApi;
    }

    /**
     * @return The part of the URL that is used to send maintenance information to the backend.
     */
    public String getMaintenanceApi() {
        return maintenanceApi;
    }

    /**
     * @return The part of the URL that is used to fetch geofences.
     */
    public String getGeofenceApi() {
        return geofenceApi;
    }

    /**
     * This is the period at which geofences should be refreshed over the network.
     *
     * @return Time period in minutes. Defaults to 48 hours, if not set.
     */
    public int getGeofenceRefreshPeriodInMinutes() {
        // A stored value of zero or below counts as unset and yields 2880 minutes, that is 48 ×
        // 60. The instance creator seeds the same 2880, so both paths agree.
        return geofenceRefreshPeriodInMinutes > 0 ? geofenceRefreshPeriodInMinutes
                : 2880;
    }

    /**
     * This is the period at which iBeacons should be refreshed over the network.
     *
     * @return Time period in minutes. Defaults to 1 week, if not set.
     */
    public int getBeaconRefreshPeriodInMinutes() {
        // Zero or below falls back to 10080 minutes, that is 7 × 24 × 60, matching the value the
        // instance creator seeds.
        return beaconRefreshPeriodInMinutes > 0 ? beaconRefreshPeriodInMinutes
                : 10080;
    }

    /**
     * This is the period at which metadata collection should be refreshed over the network.
     * Metadata collection consists of metadata for all facilities.
     *
     * @return Time period in minutes. Defaults to 1 week, if not set.
     */
    public int getMetaDataRefreshPeriodInMinutes() {
        // Same rule as the beacon period: zero or below gives 10080 minutes, one week.
        return metaDataRefreshPeriodInMinutes > 0 ? metaDataRefreshPeriodInMinutes
                : 10080;
    }

    /**
     * @param configurationApi The part of the URL that is used to fetch a single facility's metadata.
     * @return The object being configured.
     */
    private DataManagerConfiguration withConfigurationApi(final String configurationApi) {
        this.configurationApi = configurationApi;
        return this;
    }

    /**
     * @param graphApi The part of the URL that is used to fetch graph data.
     * @return The object being configured.
     */
    private DataManagerConfiguration withGraphApi(final String graphApi) {
        this.graphApi = graphApi;
        return this;
    }

    /**
     * @param licenseValidationApi The part of the URL that is used to validate a license.
     * @return The object being configured.
     */
    private DataManagerConfiguration withLicenseValidationApi(final String licenseValidationApi) {
        this.licenseValidationApi = licenseValidationApi;
        return this;
    }

    /**
     * @param poiApi The part of the URL that is used to fetch POIs.
     * @return The object being configured.
     */
    private DataManagerConfiguration withPoiApi(final String poiApi) {
        this.poiApi = poiApi;
        return this;
    }

    /**
     * @param beaconApi The part of the URL that is used to fetch iBeacons.
     * @return The object being configured.
     */
    private DataManagerConfiguration withBeaconApi(final String beaconApi) {
        this.beaconApi = beaconApi;
        return this;
    }

    /**
     * @param versionApi The part of the URL that is used to fetch versions for different data types.
     * @return The object being configured.
     */
    private DataManagerConfiguration withVersionApi(final String versionApi) {
        this.versionApi = versionApi;
        return this;
    }

    /**
     * @param wallApi The part of the URL that is used to fetch walls.
     * @return The object being configured.
     */
    private DataManagerConfiguration withWallApi(final String wallApi) {
        this.wallApi = wallApi;
        return this;
    }

    /**
     * @param maintenanceApi The part of the URL that is used to send maintenance information to the backend.
     * @return The object being configured.
     */
    private DataManagerConfiguration withMaintenanceApi(final String maintenanceApi) {
        this.maintenanceApi = maintenanceApi;
        return this;
    }

    /**
     * @param geofenceApi The part of the URL that is used to fetch geofences.
     * @return The object being configured.
     */
    private DataManagerConfiguration withGeofenceApi(final String geofenceApi) {
        this.geofenceApi = geofenceApi;
        return this;
    }

    /**
     * @param geofenceRefreshPeriodInMinutes Time period in minutes.
     * @return The object being configured.
     */
    private DataManagerConfiguration withGeofenceRefreshPeriodInMinutes(
            final int geofenceRefreshPeriodInMinutes) {
        this.geofenceRefreshPeriodInMinutes = geofenceRefreshPeriodInMinutes;
        return this;
    }

    /**
     * @param beaconRefreshPeriodInMinutes Time period in minutes.
     * @return The object being configured.
     */
    private DataManagerConfiguration withBeaconRefreshPeriodInMinutes(
            final int beaconRefreshPeriodInMinutes) {
        this.beaconRefreshPeriodInMinutes = beaconRefreshPeriodInMinutes;
        return this;
    }

    /**
     * @param metaDataRefreshPeriodInMinutes Time period in minutes.
     * @return The object being configured.
     */
    private DataManagerConfiguration withMetaDataRefreshPeriodInMinutes(
            final int metaDataRefreshPeriodInMinutes) {
        this.metaDataRefreshPeriodInMinutes = metaDataRefreshPeriodInMinutes;
        return this;
    }

    @Override
    public String toString() {
        // Reflects over all fields as stored, so a period of 0 shows as 0, not as the default the
        // getter would return.
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Uses the raw fields rather than the getters, so two objects whose geofence periods are 0 and
     * 2880 hash differently although their getters agree. Keep the field list in step with equals.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(configurationApi)
                .append(graphApi)
                .append(licenseValidationApi)
                .append(poiApi)
                .append(beaconApi)
                .append(versionApi)
                .append(wallApi)
                .append(maintenanceApi)
                .append(geofenceApi)
                .append(geofenceRefreshPeriodInMinutes)
                .append(beaconRefreshPeriodInMinutes)
                .append(metaDataRefreshPeriodInMinutes)
                .toHashCode();
    }

    /**
     * Compares the same twelve fields as hashCode, raw, so a stored 0 and a stored default period
     * count as different.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof DataManagerConfiguration)) {
            return false;
        }

        final DataManagerConfiguration other = (DataManagerConfiguration)obj;

        return new EqualsBuilder()
                .append(configurationApi, other.configurationApi)
                .append(graphApi, other.graphApi)
                .append(licenseValidationApi, other.licenseValidationApi)
                .append(poiApi, other.poiApi)
                .append(beaconApi, other.beaconApi)
                .append(versionApi, other.versionApi)
                .append(wallApi, other.wallApi)
                .append(maintenanceApi, other.maintenanceApi)
                .append(geofenceApi, other.geofenceApi)
                .append(geofenceRefreshPeriodInMinutes, other.geofenceRefreshPeriodInMinutes)
                .append(beaconRefreshPeriodInMinutes, other.beaconRefreshPeriodInMinutes)
                .append(metaDataRefreshPeriodInMinutes, other.metaDataRefreshPeriodInMinutes)
                .isEquals();
    }

    /**
     * Copies from other every URL part that other actually has; a null string keeps this object's
     * value. The three refresh periods are primitives with no null state, so they are always
     * overwritten, even by 0, which the getters then turn back into their defaults. other must not
     * be null.
     */
    public void merge(final DataManagerConfiguration other) {
        configurationApi = other.configurationApi == null ? configurationApi : other.configurationApi;
        graphApi = other.graphApi == null ? graphApi : other.graphApi;
        licenseValidationApi = other.licenseValidationApi == null ? licenseValidationApi : other.licenseValidationApi;
        poiApi = other.poiApi == null ? poiApi : other.poiApi;
        beaconApi = other.beaconApi == null ? beaconApi : other.beaconApi;
        versionApi = other.versionApi == null ? versionApi : other.versionApi;
        wallApi = other.wallApi == null ? wallApi : other.wallApi;
        maintenanceApi = other.maintenanceApi == null ? maintenanceApi : other.maintenanceApi;
        // Reads through the getter, which returns the same field tested for null just before.
        geofenceApi = other.geofenceApi == null ? geofenceApi : other.getGeofenceApi();
        geofenceRefreshPeriodInMinutes = other.geofenceRefreshPeriodInMinutes;
        beaconRefreshPeriodInMinutes = other.beaconRefreshPeriodInMinutes;
        metaDataRefreshPeriodInMinutes = other.metaDataRefreshPeriodInMinutes;
    }

    /**
     * Field-by-field copy. Every field is a String or an int, so the copy shares no mutable state
     * with this object.
     */
    public DataManagerConfiguration copy() {
        final DataManagerConfiguration copy = new DataManagerConfiguration();

        copy.configurationApi = configurationApi;
        copy.graphApi = graphApi;
        copy.licenseValidationApi = licenseValidationApi;
        copy.poiApi = poiApi;
        copy.beaconApi = beaconApi;
        copy.versionApi = versionApi;
        copy.wallApi = wallApi;
        copy.maintenanceApi = maintenanceApi;
        copy.geofenceApi = geofenceApi;
        copy.geofenceRefreshPeriodInMinutes = geofenceRefreshPeriodInMinutes;
        copy.beaconRefreshPeriodInMinutes = beaconRefreshPeriodInMinutes;
        copy.metaDataRefreshPeriodInMinutes = metaDataRefreshPeriodInMinutes;

        return copy;
    }

    /**
     * Maps a data type to its URL part. Venue, facility and global variants of one kind share one
     * path, and both metadata types use the version path. Types not listed return null, and a null
     * dataType throws NullPointerException from the switch. The raw field is returned, so a URL
     * part that was never set also comes back null.
     */
    public String getUrlString(final DataType dataType) {
        switch (dataType) {
            case VenueConfiguration:
                return configurationApi;

            case FacilityConfiguration:
                return configurationApi;

            case FacilityDataVersions:
                return versionApi;

            case VenueDataVersions:
                return versionApi;

            case FacilityGraph:
                return graphApi;

            case VenueGraph:
                return graphApi;

            case FacilityPoi:
                return poiApi;

            case VenuePoi:
                return poiApi;

            case FacilityWalls:
                return wallApi;

            case VenueWalls:
                return wallApi;

            case GlobalBeacons:
                return beaconApi;

            case VenueBeacons:
                return beaconApi;

            case VenueMetaData:
                return versionApi;

            case GlobalMetaData:
                return versionApi;

            case GlobalGeofences:
                return geofenceApi;

            default:
                return null;
        }
    }

    /**
     * This is used by Gson to create a configuration object
     * filled with default values.
     */
    static class DataManagerConfigurationInstanceCreator
            implements InstanceCreator<DataManagerConfiguration> {
        /**
         * Gson calls this to get the starting object, then overwrites only the fields whose keys
         * appear in the JSON; any key missing from the payload keeps the value set here. The
         * private with* setters are called only here, and each returns this so the calls chain.
         */
        @Override
        public DataManagerConfiguration createInstance(final Type type) {
            return new DataManagerConfiguration()
                    .withConfigurationApi("/exportdata/RetrieveExportData?data=configuration")
                    .withVersionApi("/exportdata/RetrieveExportData")
                    .withPoiApi("/exportdata/RetrieveExportData?data=poi")
                    .withBeaconApi("/exportdata/RetrieveExportData?data=ibeacon")
                    .withGraphApi("/exportdata/RetrieveExportData?data=graph")
                    .withWallApi("/exportdata/RetrieveExportData?data=wall")
                    .withMaintenanceApi("/sdkanalytics/uploadBeaconStatus")
                    .withLicenseValidationApi("/account/validateApiKey")
                    .withGeofenceApi("/exportdata/RetrieveExportData?data=offlinepush")
                    .withGeofenceRefreshPeriodInMinutes(2880)
                    .withBeaconRefreshPeriodInMinutes(10080)
                    .withMetaDataRefreshPeriodInMinutes(10080);
        }
    }
}
