/*
 * Holds one facility's map metadata as a serializable value that Gson fills from JSON:
 * identifiers, name, map size in meters, heading offset, level range, beacon power level and three
 * corner coordinates. The no-arg constructor and the nested instance creator both seed fields with
 * sentinel numbers, so a field the JSON leaves out keeps a recognisable value rather than a plain
 * default. isValid checks whether a usable map size arrived, merge folds a newer object over an
 * existing one, and copy produces a separate instance. equals, hashCode and toString all cover the
 * same fifteen fields.
 */
package com.brabevel.core.configuration;

import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.reflect.Type;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class FacilityConfiguration implements Serializable
{
    /**
     * Sentinels used by the constructor and the instance creator; isValid needs width and height
     * above 0, so the -1 values make an object that was never given a size fail it, and -999 marks
     * a heading offset that was never set.
     */
    private static final float INVALID_HEIGHT = -1.0f;
    private static final float INVALID_WIDTH = -1.0f;
    private static final float INVALID_ROTATION = -999.0f;


    @Expose
    @SerializedName("internalIdentifier")
    private Integer internalIdentifier;

    @Expose
    @SerializedName("externalIdentifier")
    private String externalIdentifier;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("mapWidthMeters")
    private Float mapWidthMeters;

    @Expose
    @SerializedName("mapHeightMeters")
    private Float mapHeightMeters;


    @Expose
    @SerializedName("headingOffset")
    private Float headingOffset;


    @Expose
    @SerializedName("mapMinLevel")
    private Integer mapMinLevel;

    @Expose
    @SerializedName("mapMaxLevel")
    private Integer mapMaxLevel;


    @Expose
    @SerializedName("beaconPowerLevel")
    private Integer beaconPowerLevel;

    /**
     * The JSON names of the coordinate fields start with a capital letter, unlike the other
     * fields, and SerializedName must match the JSON keys exactly. Only the top-left, top-right
     * and bottom-left corners are stored.
     */
    @Expose
    @SerializedName("LatitudeTopLeft")
    private Double latitudeTopLeft;

    @Expose
    @SerializedName("LatitudeTopRight")
    private Double latitudeTopRight;

    @Expose
    @SerializedName("LatitudeBottomLeft")
    private Double latitudeBottomLeft;

    @Expose
    @SerializedName("LongitudeTopRight")
    private Double longitudeTopRight;

    @Expose
    @SerializedName("LongitudeTopLeft")
    private Double longitudeTopLeft;

    @Expose
    @SerializedName("LongitudeBottomLeft")
    private Double longitudeBottomLeft;

    /**
     * Coordinate getters return null when no value was supplied, because neither the no-arg
     * constructor nor the instance creator gives the corners a sentinel.
     */
    public Double getLatitudeTopLeft() {
        return latitudeTopLeft;
    }

    public Double getLongitudeTopLeft() {
        return longitudeTopLeft;
    }

    public Double getLatitudeTopRight() {
        return latitudeTopRight;
    }

    public Double getLongitudeTopRight() {
        return longitudeTopRight;
    }

    public Double getLatitudeBottomLeft() {
        return latitudeBottomLeft;
    }

    public Double getLongitudeBottomLeft() {
        return longitudeBottomLeft;
    }

    /**
     * Gets the facility's heading offset.
     *
     * @return heading offset value
     */
    public Float getHeadingOffset()
    {
        return headingOffset;
    }

    /**
     * Gets the height of the facility expressed in meters.
     *
     * @return facility height in meters
     */
    public Float getMapHeightMeters()
    {
        return mapHeightMeters;
    }


    /**
     * Gets the width of the facility expressed in meters.
     *
     * @return facility width in meters
     */
    public Float getMapWidthMeters()
    {
        return mapWidthMeters;
    }

    /**
     * Gets the minimum level of the facility.
     *
     * @return minimum level of the facility
     */
    public Integer getMapMinLevel()
    {
        return mapMinLevel;
    }

    /**
     * Gets the maximum level of the facility.
     *
     * @return maximum level of the facility
     */
    public Integer getMapMaxLevel()
    {
        return mapMaxLevel;
    }

    /**
     * Gets the facility's internal identifier.
     *
     * @return facility's internal identifier
     */
    public Integer getInternalIdentifier()
    {
        return internalIdentifier;
    }

    /**
     * Gets the facility's external identifier.
     *
     * @return facility's external identifier
     */
    public String getExternalIdentifier()
    {
        return externalIdentifier;
    }

    /**
     * Gets the facility's name.
     *
     * @return facility's name
     */
    public String getName()
    {
        return name;
    }

    public Integer getBeaconPowerLevel() {
        return beaconPowerLevel;
    }

    /**
     * Compares all fifteen fields through their getters; EqualsBuilder counts two nulls as equal
     * and compares boxed numbers with their own equals, so a Float of -999.0 equals another
     * -999.0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof FacilityConfiguration)) {
            return false;
        }

        FacilityConfiguration that = (FacilityConfiguration) o;

        return new EqualsBuilder()
                .append(getInternalIdentifier(), that.getInternalIdentifier())
                .append(getHeadingOffset(), that.getHeadingOffset())
                .append(getMapHeightMeters(), that.getMapHeightMeters())
                .append(getMapWidthMeters(), that.getMapWidthMeters())
                .append(getMapMinLevel(), that.getMapMinLevel())
                .append(getMapMaxLevel(), that.getMapMaxLevel())
                .append(getName(), that.getName())
                .append(getExternalIdentifier(), that.getExternalIdentifier())
                .append(getLatitudeTopLeft(),that.getLatitudeTopLeft())
                .append(getLongitudeTopLeft(),that.getLongitudeTopLeft())
                .append(getLatitudeTopRight(),that.getLatitudeTopRight())
                .append(getLongitudeTopRight(),that.getLongitudeTopRight())
                .append(getLatitudeBottomLeft(),that.getLatitudeBottomLeft())
                .append(getLongitudeBottomLeft(),that.getLongitudeBottomLeft())
                .append(getBeaconPowerLevel(), that.getBeaconPowerLevel())

                .isEquals();
    }

    /**
     * Appends exactly the fields equals compares, so equal objects get equal hashes;
     * HashCodeBuilder needs both seeds to be odd, and changing 17 or 37 changes every hash value.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(getInternalIdentifier())
                .append(getHeadingOffset())
                .append(getMapHeightMeters())
                .append(getMapWidthMeters())
                .append(getMapMinLevel())
                .append(getMapMaxLevel())
                .append(getName())
                .append((getExternalIdentifier()))
                .append(getLatitudeTopLeft())
                .append(getLongitudeTopLeft())
                .append(getLatitudeTopRight())
                .append(getLongitudeTopRight())
                .append(getLatitudeBottomLeft())
                .append(getLongitudeBottomLeft())
                .append(getBeaconPowerLevel())
                .toHashCode();
    }

    /**
     * Sets every non-coordinate field to a sentinel: identifiers and levels to -999, sizes to -1,
     * heading to -999 and beacon power to -999999. The name and external identifier become empty
     * strings, and the coordinates stay null.
     */
    public FacilityConfiguration()
    {
        internalIdentifier = -999;
        externalIdentifier = "";
        name = "";


        mapHeightMeters = INVALID_HEIGHT;
        mapWidthMeters = INVALID_WIDTH;
        headingOffset = INVALID_ROTATION;
        mapMinLevel = -999;
        mapMaxLevel =  -999;
        beaconPowerLevel = -999999;
    }

    /**
     * Primitive arguments are boxed into the fields, so every field is non-null afterwards; no
     * value is range-checked, so a width of 0 passed here still makes isValid return false.
     */
    public FacilityConfiguration(final int internalIdentifier,
                                 final String externalIdentifier,
                                 final String name,
                                 final float mapHeightMeters,
                                 final float mapWidthMeters,
                                 final float headingOffset,
                                 final int mapMinLevel,
                                 final int mapMaxLevel,
                                 final double latitudeTopLeft,
                                 final double longitudeTopLeft,
                                 final double latitudeTopRight,
                                 final double longitudeTopRight,
                                 final double latitudeBottomLeft,
                                 final double longitudeBottomLeft,
                                 final int beaconPowerLevel
    )
    {
        this.internalIdentifier = internalIdentifier;
        this.externalIdentifier = externalIdentifier;
        this.name = name;
        this.mapHeightMeters = mapHeightMeters;
        this.mapWidthMeters = mapWidthMeters;
        this.headingOffset = headingOffset;
        this.mapMinLevel = mapMinLevel;
        this.mapMaxLevel = mapMaxLevel;
        this.latitudeTopLeft = latitudeTopLeft;
        this.latitudeTopRight = latitudeTopRight;
        this.latitudeBottomLeft = latitudeBottomLeft;
        this.longitudeTopRight = longitudeTopRight;
        this.longitudeTopLeft = longitudeTopLeft;
        this.longitudeBottomLeft = longitudeBottomLeft;
        this.beaconPowerLevel = beaconPowerLevel;
    }

    /**
     * internalIdentifier and the two levels only need to be non-null, so their -999 sentinels
     * pass. Only a positive width and height tell a filled object from a default one: a fresh
     * no-arg object has width -1 and returns false, while one with width 120.5 and height 80
     * returns true.
     */
    public boolean isValid()
    {
        return internalIdentifier != null &&
                mapWidthMeters > 0 &&
                mapHeightMeters > 0 &&
                mapMinLevel != null && mapMaxLevel != null;
    }

    /**
     * Takes each non-null field from other and keeps the current value where other's is null.
     * internalIdentifier also ignores its sentinel -999 and beaconPowerLevel its sentinel -999999;
     * the -999 and -1 sentinels of the other fields are non-null and do overwrite. other must not
     * be null.
     */
    public void merge(final FacilityConfiguration other)
    {
        // Example: with a current identifier of 12, an other identifier of -999 leaves 12, while
        // an other identifier of 7 replaces it with 7.
        internalIdentifier = other.internalIdentifier == null || other.internalIdentifier == -999 ? internalIdentifier : other.internalIdentifier;
        headingOffset = other.headingOffset == null ? headingOffset : other.headingOffset;
        // Example: if other came from the instance creator and its JSON had no height, its -1.0
        // replaces a current 80.0, and isValid then returns false.
        mapHeightMeters = other.mapHeightMeters == null ? mapHeightMeters : other.mapHeightMeters;
        mapWidthMeters = other.mapWidthMeters == null ? mapWidthMeters : other.mapWidthMeters;
        mapMinLevel = other.mapMinLevel == null ? mapMinLevel : other.mapMinLevel;
        mapMaxLevel = other.mapMaxLevel == null ? mapMaxLevel : other.mapMaxLevel;
        name = other.name == null ? name : other.name;
        externalIdentifier = other.externalIdentifier == null ? externalIdentifier: other.externalIdentifier;
        latitudeTopLeft = other.latitudeTopLeft == null ? latitudeTopLeft : other.latitudeTopLeft;
        longitudeTopLeft = other.longitudeTopLeft == null ? longitudeTopLeft : other.longitudeTopLeft;
        latitudeTopRight = other.latitudeTopRight == null ? latitudeTopRight : other.latitudeTopRight;
        longitudeTopRight = other.longitudeTopRight == null ? longitudeTopRight : other.longitudeTopRight;
        latitudeBottomLeft = other.latitudeBottomLeft == null ? latitudeBottomLeft : other.latitudeBottomLeft;
        longitudeBottomLeft = other.longitudeBottomLeft == null ? longitudeBottomLeft : other.longitudeBottomLeft;
        beaconPowerLevel = other.beaconPowerLevel == null || other.beaconPowerLevel == -999999 ? beaconPowerLevel : other.beaconPowerLevel;
    }



    /**
     * Starts from the no-arg constructor and then overwrites all fifteen fields, so the copy holds
     * exactly the source's values, sentinels included. The shared Strings and boxed numbers are
     * immutable, so later changes to either object's fields do not reach the other.
     */
    public FacilityConfiguration copy() {
        final FacilityConfiguration copy = new FacilityConfiguration();

        copy.internalIdentifier = internalIdentifier;
        copy.headingOffset = headingOffset;
        copy.mapHeightMeters = mapHeightMeters;
        copy.mapWidthMeters = mapWidthMeters;
        copy.mapMinLevel = mapMinLevel;
        copy.mapMaxLevel = mapMaxLevel;
        copy.name = name;
        copy.externalIdentifier = externalIdentifier;
        copy.latitudeTopLeft = latitudeTopLeft;
        copy.longitudeTopLeft = longitudeTopLeft;
        copy.latitudeTopRight = latitudeTopRight;
        copy.longitudeTopRight = longitudeTopRight;
        copy.latitudeBottomLeft = latitudeBottomLeft;
        copy.longitudeBottomLeft = longitudeBottomLeft;
        copy.beaconPowerLevel = beaconPowerLevel;

        return copy;
    }

    /**
     * The labels differ from the field names: internalIdentifier prints as facilityId, and name
     * and externalIdentifier print with spaces. Sentinels print as their raw numbers and unset
     * coordinates print as null.
     */
    @Override
    public String toString() {
        return "FacilityConfiguration{" +
                "facilityId=" + internalIdentifier +
                ", headingOffset=" + headingOffset +
                ", mapHeightMeters=" + mapHeightMeters +
                ", mapWidthMeters=" + mapWidthMeters +
                ", mapMinLevel=" + mapMinLevel +
                ", mapMaxLevel=" + mapMaxLevel +
                ", facility name=" + name +
                ", external identifier=" + externalIdentifier +
                ", latitudeTopLeft=" + latitudeTopLeft +
                ", longitudeTopLeft=" + longitudeTopLeft +
                ", latitudeTopRight=" + latitudeTopRight +
                ", longitudeTopRight=" + longitudeTopRight +
                ", latitudeBottomLeft=" + latitudeBottomLeft +
                ", longitudeBottomLeft=" + longitudeBottomLeft +
                ", beaconPowerLevel = " + beaconPowerLevel +
                '}';
    }

    /**
     * Gives Gson a starting object for deserialization when this creator is registered; fields
     * present in the JSON then replace these values, and absent ones keep them.
     */
    static class FacilityConfigurationInstanceCreator implements InstanceCreator<FacilityConfiguration> {
        @Override
        public FacilityConfiguration createInstance(final Type type) {
            final FacilityConfiguration facilityConfiguration = new FacilityConfiguration();

            // Repeats the sentinels the constructor already set, so the starting values stay fixed
            // even if the constructor changes.
            facilityConfiguration.internalIdentifier = -999;
            facilityConfiguration.headingOffset = INVALID_ROTATION;
            facilityConfiguration.mapHeightMeters = INVALID_HEIGHT;
            facilityConfiguration.mapWidthMeters = INVALID_WIDTH;
            facilityConfiguration.mapMinLevel = -999;
            facilityConfiguration.mapMaxLevel =  -999;
            // Unlike the constructor's empty strings, name and externalIdentifier start as null
            // here, so a JSON object without them leaves them null and merge then keeps the
            // existing values; an empty string would overwrite them instead.
            facilityConfiguration.name = null;
            facilityConfiguration.externalIdentifier = null;
            facilityConfiguration.latitudeTopLeft = null;
            facilityConfiguration.longitudeTopLeft = null;
            facilityConfiguration.latitudeTopRight = null;
            facilityConfiguration.longitudeTopRight = null;
            facilityConfiguration.latitudeBottomLeft = null;
            facilityConfiguration.longitudeBottomLeft = null;
            facilityConfiguration.beaconPowerLevel = -999999;

            return facilityConfiguration;
        }
    }
}
