/*
 * Describes one venue: internal and external identifiers, name, beacon type and a UUID string
 * list, in a serializable object that Gson maps by field name. An internal identifier of -999
 * means unset; the default constructor and the nested instance creator both start from it, and
 * merge skips it. merge lays another configuration's non-null values over this one, and copy
 * snapshots the scalar fields. equals and hashCode include the UUID list, while toString leaves it
 * out.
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

public class VenueConfiguration implements Serializable
{

    /***************************************************************************
     * Fields
     **************************************************************************/

    /**
     * The internal venue ID
     */
    @Expose @SerializedName("internalIdentifier")
    private Integer internalIdentifier;

    /**
     * The external venue ID
     */
    @Expose @SerializedName("externalIdentifier")
    private String externalIdentifier;

    /**
     * The name
     */
    @Expose @SerializedName("name")
    private String name;

    /**
     * The beacon type
     */
    @Expose @SerializedName("beaconType")
    private String beaconType;

    /**
     * UUID list
     */
    private List<String> uuidList;

    /***************************************************************************
     * Constructors
     **************************************************************************/
    public VenueConfiguration(int internalIdentifier, String externalIdentifier, String name, String beaconType, List<String> uuidList) {
        // The int parameter is boxed into the Integer field, so this constructor cannot give a
        // null internal identifier. The list is stored by reference, so later changes through the
        // caller's list show here.
        this.internalIdentifier = internalIdentifier;
        this.externalIdentifier = externalIdentifier;
        this.name = name;
        this.beaconType = beaconType;
        this.uuidList = uuidList;
    }

    /**
     * Leaves every field except the internal identifier null, which is exactly what merge treats
     * as contributing nothing, so merging a default-built instance changes nothing.
     */
    public VenueConfiguration() {
        // -999 marks an unset internal identifier
        this.internalIdentifier = -999;
        this.externalIdentifier = null;
        this.name = null;
        this.beaconType = null;
        this.uuidList = null;
    }

    /***************************************************************************
     * Getters / setters
     **************************************************************************/

    public Integer getInternalIdentifier() {
        return internalIdentifier;
    }

    /**
     * Accepts both null and -999. merge skips a source holding either one, but equals, hashCode
     * and toString treat them as different values.
     */
    public void setInternalIdentifier(Integer internalIdentifier) {
        this.internalIdentifier = internalIdentifier;
    }

    public String getExternalIdentifier() {
        return externalIdentifier;
    }

    public void setExternalIdentifier(String externalIdentifier) {
        this.externalIdentifier = externalIdentifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBeaconType() {
        return beaconType;
    }

    public void setBeaconType(String beaconType) {
        this.beaconType = beaconType;
    }

    /**
     * Returns the stored list itself, so a caller that modifies it changes this configuration's
     * equality and hash code.
     */
    public List<String> getUuidList() {
        return uuidList;
    }

    public void setUuidList(List<String> uuidList) {
        this.uuidList = uuidList;
    }



    /***************************************************************************
     * Methods for equals, hashCode, and toString
     **************************************************************************/

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals a VenueConfiguration,
        // even when all fields match.
        if (o == null || getClass() != o.getClass()) return false;

        VenueConfiguration that = (VenueConfiguration) o;

        // The list is compared with List.equals, element by element in order, so the same UUIDs in
        // a different order make the configurations unequal.
        return new EqualsBuilder()
                .append(internalIdentifier, that.internalIdentifier)
                .append(externalIdentifier, that.externalIdentifier)
                .append(name, that.name)
                .append(beaconType, that.beaconType)
                .append(uuidList, that.uuidList)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so a change to the list also changes
        // the hash of an instance already held in a hash set or used as a map key.
        return new HashCodeBuilder(17, 37)
                .append(internalIdentifier)
                .append(externalIdentifier)
                .append(name)
                .append(beaconType)
                .append(uuidList)
                .toHashCode();
    }

    /***************************************************************************
     * Configuration manipulation methods
     **************************************************************************/

    /**
     * Copies every non-null field of the source instance into this instance, except an unset
     * (-999) internal identifier.
     *
     * @param configuration Source instance.
     */
    public void merge(VenueConfiguration configuration) {
        // Merging primary values
        if (configuration.internalIdentifier != null && configuration.internalIdentifier != -999) {
            // A null argument throws NullPointerException. In a default-built source
            // internalIdentifier is -999, not null; that unset value is skipped and leaves this
            // ID as it is.
            this.internalIdentifier = configuration.internalIdentifier;
        }
        // Each remaining scalar is copied only when the source holds a value. A source name "Hall"
        // over this name "Lobby" gives "Hall", while a null source name keeps "Lobby".
        if (configuration.externalIdentifier != null) {
            this.externalIdentifier = configuration.externalIdentifier;
        }
        if (configuration.name != null) {
            this.name = configuration.name;
        }
        if (configuration.beaconType != null) {
            this.beaconType = configuration.beaconType;
        }
        // Merging lists
        if (configuration.uuidList != null) {
            // The source's list replaces this one as a shared reference and is not combined with
            // it, so after merge both configurations hold the same list object.
            this.uuidList = configuration.uuidList;
        }
    }

    /**
     * Creates a copy of this instance without the UUID list.
     *
     * @return The copy.
     */
    public VenueConfiguration copy() {
        // Because it is built through the default constructor, the copy's uuidList is null, and it
        // equals the original only when the original's list is null too.
        VenueConfiguration configuration = new VenueConfiguration();
        configuration.internalIdentifier = this.internalIdentifier;
        configuration.externalIdentifier = this.externalIdentifier;
        configuration.name = this.name;
        configuration.beaconType = this.beaconType;
        return configuration;
    }

    /***************************************************************************
     * Methods for toString
     **************************************************************************/


    @Override
    public String toString() {
        // Prints the two identifiers under venue-ID labels.
        return "VenueConfiguration{" +
                "internalVenueId=" + internalIdentifier +
                ", externalVenueId=" + externalIdentifier +
                ", name=" + name +
                ", beacon type=" + beaconType + "}";
    }

    /***************************************************************************
     * Static classes
     **************************************************************************/

    static class VenueConfigurationInstanceCreator implements InstanceCreator<VenueConfiguration> {

        @Override
        public VenueConfiguration createInstance(Type type) {
            // Sets the same values the default constructor already assigns, so Gson starts from an
            // unset identifier and null fields and then writes whatever keys the JSON holds.
            VenueConfiguration configuration = new VenueConfiguration();
            configuration.internalIdentifier = -999;
            configuration.externalIdentifier = null;
            configuration.name = null;
            configuration.beaconType = null;
            return configuration;
        }
    }
}
