/*
 * Holds the location-sharing settings that Gson reads from JSON, each field bound to the JSON key
 * of the same name and marked @Expose. When the nested InstanceCreator is registered with Gson,
 * Gson starts from the default-filled instance it returns and overwrites only the keys present in
 * the JSON, so absent keys keep their defaults. After loading, merge overlays the non-null values
 * of a second instance onto this one, and copy takes a field-by-field snapshot. equals and
 * hashCode compare all fifteen fields, and toString lists them by reflection.
 */
package com.brabevel.core.configuration;

import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.reflect.Type;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Every field is a wrapper type (Float, Boolean, Integer) or a String, so any field can be null
 * and each value is serializable; merge uses null to mean "no value given".
 */
public class LocationSharingConfiguration
    implements Serializable
{

    /**
     * Default is 2 seconds when the instance comes from the nested creator.
     */
    @SerializedName("advertisementIntervalInSeconds")
    @Expose
    private Float advertisementIntervalInSeconds;
    /**
     * Relative path, "/listener/saveList" by default; its setter is named withLocationUploadUrl,
     * not after the field.
     */
    @SerializedName("positionUploadApi")
    @Expose
    private String positionUploadApi;
    @SerializedName("offlineLocationSharingEnabled")
    @Expose
    private Boolean offlineLocationSharingEnabled;
    /**
     * The JSON key keeps the "is" prefix, so incoming JSON must spell it
     * "isOnlineLocationSharingEnabled". Two getters, getIsOnlineLocationSharingEnabled and
     * getOnlineLocationSharingEnabled, read this field.
     */
    @SerializedName("isOnlineLocationSharingEnabled")
    @Expose
    private Boolean isOnlineLocationSharingEnabled;
    /**
     * Default 10 seconds.
     */
    @SerializedName("onlineLocationPollFrequencyInSeconds")
    @Expose
    private Float onlineLocationPollFrequencyInSeconds;
    /**
     * Default 300 seconds, thirty times the default poll frequency.
     */
    @SerializedName("onlineLocationTimeoutInSeconds")
    @Expose
    private Float onlineLocationTimeoutInSeconds;
    /**
     * Relative path, "/exportData/retrievePositionData" by default; its setter is named
     * withOnlinePositionDataUrl.
     */
    @SerializedName("onlinePositionDataApi")
    @Expose
    private String onlinePositionDataApi;
    /**
     * Default 1 second.
     */
    @SerializedName("positionSamplingRateInSeconds")
    @Expose
    private Float positionSamplingRateInSeconds;
    /**
     * Unlike most duration fields here, the name ends in "Seconds" rather than "InSeconds"; the
     * JSON key follows the field name exactly. Default 20 seconds.
     */
    @SerializedName("positionUploadIntervalSeconds")
    @Expose
    private Float positionUploadIntervalSeconds;
    /**
     * The only Integer field; default 10.
     */
    @SerializedName("positionUploadThreshold")
    @Expose
    private Integer positionUploadThreshold;
    @SerializedName("seeOtherPeopleOfflineEnabled")
    @Expose
    private Boolean seeOtherPeopleOfflineEnabled;
    @SerializedName("seeOtherPeopleOnlineEnabled")
    @Expose
    private Boolean seeOtherPeopleOnlineEnabled;
    /**
     * Default 60 seconds.
     */
    @SerializedName("seeOtherPeopleTimeoutInSeconds")
    @Expose
    private Float seeOtherPeopleTimeoutInSeconds;
    /**
     * Both max-age fields default to 3600 seconds.
     */
    @SerializedName("maxAgeAssetLocationsInSeconds")
    @Expose
    private Float maxAgeAssetLocationsInSeconds;
    @SerializedName("maxAgeOnlineLocationsInSeconds")
    @Expose
    private Float maxAgeOnlineLocationsInSeconds;

    /**
     *
     * @return
     *     The advertisementIntervalInSeconds
     */
    public Float getAdvertisementIntervalInSeconds() {
        // Each getter returns the stored wrapper as is, so a caller gets null for any key that was
        // explicitly null in the JSON or never set.
        return advertisementIntervalInSeconds;
    }

    /**
     *
     * @return
     *     The positionUploadApi
     */
    public String getPositionUploadApi() {
        return positionUploadApi;
    }

    /**
     *
     * @return
     *     The offlineLocationSharingEnabled
     */
    public Boolean getOfflineLocationSharingEnabled() {
        return offlineLocationSharingEnabled;
    }

    /**
     *
     * @return
     *     The isOnlineLocationSharingEnabled
     */
    public Boolean getIsOnlineLocationSharingEnabled() {
        return isOnlineLocationSharingEnabled;
    }

    /**
     *
     * @return
     *     The onlineLocationPollFrequencyInSeconds
     */
    public Float getOnlineLocationPollFrequencyInSeconds() {
        return onlineLocationPollFrequencyInSeconds;
    }

    /**
     *
     * @return
     *     The onlineLocationTimeoutInSeconds
     */
    public Float getOnlineLocationTimeoutInSeconds() {
        return onlineLocationTimeoutInSeconds;
    }

    /**
     *
     * @return
     *     The onlinePositionDataApi
     */
    public String getOnlinePositionDataApi() {
        return onlinePositionDataApi;
    }

    /**
     *
     * @return
     *     The positionSamplingRateInSeconds
     */
    public Float getPositionSamplingRateInSeconds() {
        return positionSamplingRateInSeconds;
    }

    /**
     *
     * @return
     *     The positionUploadIntervalSeconds
     */
    public Float getPositionUploadIntervalSeconds() {
        return positionUploadIntervalSeconds;
    }

    /**
     *
     * @return
     *     The positionUploadThreshold
     */
    public Integer getPositionUploadThreshold() {
        return positionUploadThreshold;
    }

    /**
     *
     * @return
     *     The seeOtherPeopleOfflineEnabled
     */
    public Boolean getSeeOtherPeopleOfflineEnabled() {
        return seeOtherPeopleOfflineEnabled;
    }

    /**
     *
     * @return
     *     The seeOtherPeopleOnlineEnabled
     */
    public Boolean getSeeOtherPeopleOnlineEnabled() {
        return seeOtherPeopleOnlineEnabled;
    }

    /**
     *
     * @return
     *     The seeOtherPeopleTimeoutInSeconds
     */
    public Float getSeeOtherPeopleTimeoutInSeconds() {
        return seeOtherPeopleTimeoutInSeconds;
    }

    /**
     *
     * @return
     *     The maxAgeOnlineLocationsInSeconds
     */
    public Float getMaxAgeOnlineLocationsInSeconds() {
        return maxAgeOnlineLocationsInSeconds;
    }

    /**
     *
     * @return
     *     The maxAgeAssetLocationsInSeconds
     */
    public Float getMaxAgeAssetLocationsInSeconds() {
        return maxAgeAssetLocationsInSeconds;
    }

    /**
     * Returns the same field as getIsOnlineLocationSharingEnabled, so the two getters always
     * agree.
     */
    public Boolean getOnlineLocationSharingEnabled(){
        return  isOnlineLocationSharingEnabled;
    }

    /**
     * The with* methods are private fluent setters that return this so calls can be chained.
     * Within this class they are called only from the nested creator, which can reach them because
     * it is nested.
     */
    private LocationSharingConfiguration withAdvertisementIntervalInSeconds(Float advertisementIntervalInSeconds) {
        this.advertisementIntervalInSeconds = advertisementIntervalInSeconds;
        return this;
    }

    /**
     * Stores into positionUploadApi despite the "Url" in its name.
     */
    private LocationSharingConfiguration withLocationUploadUrl(String positionUploadApi) {
        this.positionUploadApi = positionUploadApi;
        return this;
    }

    private LocationSharingConfiguration withOfflineLocationSharingEnabled(Boolean offlineLocationSharingEnabled) {
        this.offlineLocationSharingEnabled = offlineLocationSharingEnabled;
        return this;
    }

    private LocationSharingConfiguration withOnlineLocationSharingEnabled(Boolean isOnlineLocationSharingEnabled) {
        this.isOnlineLocationSharingEnabled = isOnlineLocationSharingEnabled;
        return this;
    }

    private LocationSharingConfiguration withOnlineLocationPollFrequencyInSeconds(Float onlineLocationPollFrequencyInSeconds) {
        this.onlineLocationPollFrequencyInSeconds = onlineLocationPollFrequencyInSeconds;
        return this;
    }

    private LocationSharingConfiguration withOnlineLocationTimeoutInSeconds(Float onlineLocationTimeoutInSeconds) {
        this.onlineLocationTimeoutInSeconds = onlineLocationTimeoutInSeconds;
        return this;
    }

    /**
     * Stores into onlinePositionDataApi.
     */
    private LocationSharingConfiguration withOnlinePositionDataUrl(String onlinePositionDataApi) {
        this.onlinePositionDataApi = onlinePositionDataApi;
        return this;
    }

    private LocationSharingConfiguration withPositionSamplingRateInSeconds(Float positionSamplingRateInSeconds) {
        this.positionSamplingRateInSeconds = positionSamplingRateInSeconds;
        return this;
    }

    private LocationSharingConfiguration withPositionUploadIntervalSeconds(Float positionUploadIntervalSeconds) {
        this.positionUploadIntervalSeconds = positionUploadIntervalSeconds;
        return this;
    }

    /**
     * A null argument is stored as is; no setter here checks for null or for range.
     */
    private LocationSharingConfiguration withPositionUploadThreshold(Integer positionUploadThreshold) {
        this.positionUploadThreshold = positionUploadThreshold;
        return this;
    }

    private LocationSharingConfiguration withSeeOtherPeopleOfflineEnabled(Boolean seeOtherPeopleOfflineEnabled) {
        this.seeOtherPeopleOfflineEnabled = seeOtherPeopleOfflineEnabled;
        return this;
    }

    private LocationSharingConfiguration withSeeOtherPeopleOnlineEnabled(Boolean seeOtherPeopleOnlineEnabled) {
        this.seeOtherPeopleOnlineEnabled = seeOtherPeopleOnlineEnabled;
        return this;
    }

    private LocationSharingConfiguration withSeeOtherPeopleTimeoutInSeconds(Float seeOtherPeopleTimeoutInSeconds) {
        this.seeOtherPeopleTimeoutInSeconds = seeOtherPeopleTimeoutInSeconds;
        return this;
    }

    private LocationSharingConfiguration withMaxAgeAssetLocationsInSeconds(Float maxAgeAssetLocationsInSeconds) {
        this.maxAgeAssetLocationsInSeconds = maxAgeAssetLocationsInSeconds;
        return this;
    }

    private LocationSharingConfiguration withMaxAgeOnlineLocationsInSeconds(Float maxAgeOnlineLocationsInSeconds) {
        this.maxAgeOnlineLocationsInSeconds = maxAgeOnlineLocationsInSeconds;
        return this;
    }

    @Override
    public String toString() {
        // Prints every field by reflection, including nulls, so a new field shows up in the output
        // without any change here.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Hashes the same fifteen fields that equals compares, which keeps the two consistent. The
        // two max-age fields appear in the opposite order to equals; order only affects the hash
        // value, not that consistency. A new field must be added here, in equals, merge and copy.
        return new HashCodeBuilder().
                append(advertisementIntervalInSeconds).
                append(positionUploadApi).
                append(offlineLocationSharingEnabled).
                append(isOnlineLocationSharingEnabled).
                append(onlineLocationPollFrequencyInSeconds).
                append(onlineLocationTimeoutInSeconds).
                append(onlinePositionDataApi).
                append(positionSamplingRateInSeconds).
                append(positionUploadIntervalSeconds).
                append(positionUploadThreshold).
                append(seeOtherPeopleOfflineEnabled).
                append(seeOtherPeopleOnlineEnabled).
                append(seeOtherPeopleTimeoutInSeconds).
                append(maxAgeOnlineLocationsInSeconds).
                append(maxAgeAssetLocationsInSeconds).
                toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        // Identity short cut; also covers comparing an instance with itself when every field is
        // null.
        if (other == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false. It also lets a subclass
        // instance compare equal to a base instance with the same field values.
        if (!(other instanceof LocationSharingConfiguration)) {
            return false;
        }
        // The cast cannot fail after the instanceof check.
        LocationSharingConfiguration rhs = ((LocationSharingConfiguration) other);
        // EqualsBuilder compares each pair with equals, treating two nulls as equal, so Float
        // values compare as Float.equals does.
        return new EqualsBuilder().
                append(advertisementIntervalInSeconds, rhs.advertisementIntervalInSeconds).
                append(positionUploadApi, rhs.positionUploadApi).
                append(offlineLocationSharingEnabled, rhs.offlineLocationSharingEnabled).
                append(isOnlineLocationSharingEnabled, rhs.isOnlineLocationSharingEnabled).
                append(onlineLocationPollFrequencyInSeconds, rhs.onlineLocationPollFrequencyInSeconds).
                append(onlineLocationTimeoutInSeconds, rhs.onlineLocationTimeoutInSeconds).
                append(onlinePositionDataApi, rhs.onlinePositionDataApi).
                append(positionSamplingRateInSeconds, rhs.positionSamplingRateInSeconds).
                append(positionUploadIntervalSeconds, rhs.positionUploadIntervalSeconds).
                append(positionUploadThreshold, rhs.positionUploadThreshold).
                append(seeOtherPeopleOfflineEnabled, rhs.seeOtherPeopleOfflineEnabled).
                append(seeOtherPeopleOnlineEnabled, rhs.seeOtherPeopleOnlineEnabled).
                append(seeOtherPeopleTimeoutInSeconds, rhs.seeOtherPeopleTimeoutInSeconds).
                append(maxAgeAssetLocationsInSeconds, rhs.maxAgeAssetLocationsInSeconds).
                append(maxAgeOnlineLocationsInSeconds, rhs.maxAgeOnlineLocationsInSeconds).
                isEquals();
    }

    /**
     * Overlays update onto this instance field by field: a non-null value in update replaces the
     * current one, and a null leaves it untouched. For example, with this.positionUploadThreshold
     * = 10, an update holding null keeps 10 and an update holding 5 yields 5. So merge can never
     * reset a field back to null. update itself is not modified, and passing null for update
     * throws NullPointerException on the first field access.
     */
    public void merge(LocationSharingConfiguration update) {
        // Every line follows the same keep-unless-non-null rule; leaving a new field out of this
        // list would make merge silently ignore it.
        this.advertisementIntervalInSeconds = update.advertisementIntervalInSeconds == null ? this.advertisementIntervalInSeconds : update.advertisementIntervalInSeconds;
        this.positionUploadApi = update.positionUploadApi == null ? this.positionUploadApi : update.positionUploadApi;
        this.offlineLocationSharingEnabled = update.offlineLocationSharingEnabled == null ? this.offlineLocationSharingEnabled : update.offlineLocationSharingEnabled;
        this.isOnlineLocationSharingEnabled = update.isOnlineLocationSharingEnabled == null ? this.isOnlineLocationSharingEnabled : update.isOnlineLocationSharingEnabled;
        this.onlineLocationPollFrequencyInSeconds = update.onlineLocationPollFrequencyInSeconds == null ? this.onlineLocationPollFrequencyInSeconds : update.onlineLocationPollFrequencyInSeconds;
        this.onlineLocationTimeoutInSeconds = update.onlineLocationTimeoutInSeconds == null ? this.onlineLocationTimeoutInSeconds : update.onlineLocationTimeoutInSeconds;
        this.onlinePositionDataApi = update.onlinePositionDataApi == null ? this.onlinePositionDataApi : update.onlinePositionDataApi;
        this.positionSamplingRateInSeconds = update.positionSamplingRateInSeconds == null ? this.positionSamplingRateInSeconds : update.positionSamplingRateInSeconds;
        this.positionUploadIntervalSeconds = update.positionUploadIntervalSeconds == null ? this.positionUploadIntervalSeconds : update.positionUploadIntervalSeconds;
        this.positionUploadThreshold = update.positionUploadThreshold == null ? this.positionUploadThreshold : update.positionUploadThreshold;
        this.seeOtherPeopleOfflineEnabled = update.seeOtherPeopleOfflineEnabled == null ? this.seeOtherPeopleOfflineEnabled : update.seeOtherPeopleOfflineEnabled;
        this.seeOtherPeopleOnlineEnabled = update.seeOtherPeopleOnlineEnabled == null ? this.seeOtherPeopleOnlineEnabled : update.seeOtherPeopleOnlineEnabled;
        this.seeOtherPeopleTimeoutInSeconds = update.seeOtherPeopleTimeoutInSeconds == null ? this.seeOtherPeopleTimeoutInSeconds : update.seeOtherPeopleTimeoutInSeconds;
        this.maxAgeAssetLocationsInSeconds = update.maxAgeAssetLocationsInSeconds == null ? this.maxAgeAssetLocationsInSeconds : update.maxAgeAssetLocationsInSeconds;
        // The values are copied by reference, which is enough because Float, Boolean, Integer and
        // String are immutable.
        this.maxAgeOnlineLocationsInSeconds = update.maxAgeOnlineLocationsInSeconds == null ? this.maxAgeOnlineLocationsInSeconds : update.maxAgeOnlineLocationsInSeconds;
    }

    /**
     * Returns a new instance holding the same fifteen values, so clone.equals(this) is true right
     * after the call. Sharing the references is enough because every field is an immutable wrapper
     * or String, and later merges on either object do not affect the other. It uses the
     * no-argument constructor, not the nested creator, so it does not pick up defaults.
     */
    public LocationSharingConfiguration copy() {
        LocationSharingConfiguration clone = new LocationSharingConfiguration();
        clone.advertisementIntervalInSeconds = this.advertisementIntervalInSeconds;
        clone.positionUploadApi = this.positionUploadApi;
        clone.offlineLocationSharingEnabled = this.offlineLocationSharingEnabled;
        clone.isOnlineLocationSharingEnabled = this.isOnlineLocationSharingEnabled;
        clone.onlineLocationPollFrequencyInSeconds = this.onlineLocationPollFrequencyInSeconds;
        clone.onlineLocationTimeoutInSeconds = this.onlineLocationTimeoutInSeconds;
        clone.onlinePositionDataApi = this.onlinePositionDataApi;
        clone.positionSamplingRateInSeconds = this.positionSamplingRateInSeconds;
        clone.positionUploadIntervalSeconds = this.positionUploadIntervalSeconds;
        clone.positionUploadThreshold = this.positionUploadThreshold;
        clone.seeOtherPeopleOfflineEnabled = this.seeOtherPeopleOfflineEnabled;
        clone.seeOtherPeopleOnlineEnabled = this.seeOtherPeopleOnlineEnabled;
        clone.seeOtherPeopleTimeoutInSeconds = this.seeOtherPeopleTimeoutInSeconds;
        clone.maxAgeOnlineLocationsInSeconds = this.maxAgeOnlineLocationsInSeconds;
        clone.maxAgeAssetLocationsInSeconds = this.maxAgeAssetLocationsInSeconds;
        return clone;
    }

    /**
     * Static and package-private, so another class in this package must register it with Gson for
     * the defaults to apply. Without it, Gson builds the object its own way and every key missing
     * from the JSON stays null.
     */
    static class LocationSharingConfigurationInstanceCreator implements InstanceCreator<LocationSharingConfiguration>
    {

        /**
         * The type argument is ignored; every call returns a fresh instance, so parsed objects
         * never share state.
         */
        @Override
        public LocationSharingConfiguration createInstance(Type type) {
            // Builds the defaults through the private fluent setters. For example, parsing
            // {"positionUploadThreshold":5} gives a threshold of 5, while the poll frequency stays
            // 10 seconds, the online timeout 300 seconds and online sharing true. Offline sharing
            // and both "see other people" flags default to false.
            return new LocationSharingConfiguration()
                    .withAdvertisementIntervalInSeconds(2f)
                    .withLocationUploadUrl("/listener/saveList")
                    .withOfflineLocationSharingEnabled(false)
                    .withOnlineLocationSharingEnabled(true)
                    .withOnlineLocationPollFrequencyInSeconds(10F)
                    .withOnlineLocationTimeoutInSeconds(300F)
                    .withOnlinePositionDataUrl("/exportData/retrievePositionData")
                    .withPositionSamplingRateInSeconds(1F)
                    .withPositionUploadIntervalSeconds(20F)
                    .withPositionUploadThreshold(10)
                    .withSeeOtherPeopleOfflineEnabled(false)
                    .withSeeOtherPeopleOnlineEnabled(false)
                    .withSeeOtherPeopleTimeoutInSeconds(60F)
                    .withMaxAgeAssetLocationsInSeconds(3600f)
                    .withMaxAgeOnlineLocationsInSeconds(3600f);
        }
    }

}
