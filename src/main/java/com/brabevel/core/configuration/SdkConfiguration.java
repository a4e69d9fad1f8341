/*
 * Holds the general SDK settings (base server URL, beacon brand name and a list of UUID entries)
 * that Gson binds from JSON. merge overlays non-null values from another instance, copy duplicates
 * the references, and isValid checks that both strings are present and non-empty. The nested
 * creator leaves the URL and the list null, so a default instance fails isValid until a merge or
 * parsed JSON supplies a URL.
 */
package com.brabevel.core.configuration;

import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * <p>Exposes configuration values for general configuration. Configuration fetched from the server is saved only if not "null", through {@link #merge(SdkConfiguration)}.</p>
 *
 */
public class SdkConfiguration implements Serializable{

    protected final static String TAG = SdkConfiguration.class.getSimpleName();

    @Expose
    @SerializedName("baseUrl")
    private String baseUrl;

    @Expose
    @SerializedName("beaconBrandName")
    private String beaconBrandName;

    /**
     * Public as well as exposed through a getter, so the list can be replaced from outside without
     * merge; null means no list was given.
     */
    @Expose
    @SerializedName("uuidList")
    public List<UuidWithIndex> uuidList = null;

    /**
     * <p>Base server URL.</p>
     *
     * @return baseUrl
     */
    public String getBaseUrl(){return baseUrl;};

    /**
     * <p>List of UUIDs for IBeacon brands.</p>
     *
     * @return uuidList
     */
    public List<UuidWithIndex> getUuidList(){return uuidList;};

    /**
     * <p>IBeacon brand name (brand name refers to the company who manufactured the bluetooth equipment).</p>
     *
     * @return beaconBrandName
     */
    public String getBeaconBrandName(){return beaconBrandName;};

    private SdkConfiguration withBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    private SdkConfiguration withUuidList(List<UuidWithIndex> uuidList) {
        this.uuidList = uuidList;
        return this;
    }

    private SdkConfiguration withBeaconBrandName(String beaconBrandName) {
        this.beaconBrandName = beaconBrandName;
        return this;
    }

    /**
     * <p>SDK standard configuration is considered valid if it contains non-null, non-empty values for baseUrl &amp; beaconBrandName</p>
     */
    public boolean isValid() {
        // The null checks come first, so a null baseUrl stops evaluation before baseUrl.length()
        // runs; an empty string in either field also gives false.
        return (baseUrl != null) && (beaconBrandName != null) && (baseUrl.length() > 0) && (beaconBrandName.length() > 0);
    }

    @Override
    public String toString() {
        // A null list prints as "null" through string concatenation.
        return "SdkConfiguration || Base Url (" + baseUrl + ") | Beacon Brand Name (" + beaconBrandName + ") | Uuid List (" + uuidList + ")";

    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(baseUrl).append(uuidList).append(beaconBrandName).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SdkConfiguration)) {
            return false;
        }
        SdkConfiguration rhs = ((SdkConfiguration) other);
        return new EqualsBuilder().append(baseUrl, rhs.baseUrl).append(uuidList, rhs.uuidList).append(beaconBrandName, rhs.beaconBrandName).isEquals();
    }

    public void merge(SdkConfiguration other) {
        this.baseUrl = other.baseUrl == null ? this.baseUrl : other.baseUrl;

        // Takes other's list reference as it is, so both objects then share one list; a null list
        // in other keeps the current one.
        this.uuidList = other.uuidList == null ? this.uuidList : other.uuidList;

        this.beaconBrandName = other.beaconBrandName == null ? this.beaconBrandName : other.beaconBrandName;
    }

    public SdkConfiguration copy() {
        SdkConfiguration other = new SdkConfiguration();
        other.baseUrl = this.baseUrl;
        // Copies only the list reference, so a change to the list's contents is seen through both
        // instances.
        other.uuidList = this.uuidList;
        other.beaconBrandName = this.beaconBrandName;

        return other;
    }

    static class SdkConfigurationInstanceCreator implements InstanceCreator<SdkConfiguration> {
        @Override
        public SdkConfiguration createInstance(Type type) {
            // The base URL and UUID list start null and the brand name starts as a fixed non-empty
            // string, so the parsed JSON must supply baseUrl for isValid to pass.
            return new SdkConfiguration()
                    .withBaseUrl(null)
                    .withUuidList(null)
                    .withBeaconBrandName("kontakt");
        }
    }
}
