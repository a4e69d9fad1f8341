/*
 * Holds the navigation-session settings that Gson reads from JSON, binding each exposed field to
 * the key in its SerializedName annotation. Every field is a boxed type or an enum, so null can
 * mean "not supplied", and merge relies on this to overlay only the values another instance
 * actually carries. The nested instance creator builds the default-filled object, copy builds an
 * independent holder with the same values, and equals and hashCode compare all six fields.
 */
package com.brabevel.core.configuration;

import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brabevel.core.pathfinding.PathFindingMode;

import java.io.Serializable;
import java.lang.reflect.Type;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * <p>Exposes configuration values for configuring the navigation session. Configuration fetched from the server is saved only if not "null", through {@link #merge(PathManagerConfiguration)}.</p>
 *
 */
public class PathManagerConfiguration implements Serializable {

    /**
     * Boxed rather than primitive so that a missing value stays null instead of 0, which lets
     * merge tell "not sent" apart from a real zero; the Boolean fields below follow the same rule.
     */
    @Expose
    @SerializedName("arrivalThresholdInMetres")
    private Float arrivalThresholdInMetres;

    @Expose
    @SerializedName("isSmartReroutingEnabled")
    private Boolean isSmartReroutingEnabled;

    @Expose
    @SerializedName("isTurnByTurnDirectionsEnabled")
    private Boolean isTurnByTurnDirectionsEnabled;

    @Expose
    @SerializedName("isVoiceGuidanceEnabled")
    private Boolean isVoiceGuidanceEnabled;

    /**
     * Holds an enum constant; null means no mode was given, and copy and merge pass the same
     * constant along.
     */
    @Expose
    @SerializedName("mode")
    private PathFindingMode mode;

    @Expose
    @SerializedName("rerouteThresholdInMetres")
    private Float rerouteThresholdInMetres;
    /**
     * <p>Threshold in meters used to decide if the user arrived a point of interest or not.</p>
     *
     * @return arrivalThresholdInMetres
     */
    public Float getArrivalThresholdInMetres(){return arrivalThresholdInMetres;};
    /**
     * <p>whether setting the user to reroute smartly or not. A true value will trigger a re-route request automatically on easily re-reachable paths.</p>
     *
     * @return isSmartReroutingEnabled
     */
    public Boolean getSmartReroutingEnabled(){return isSmartReroutingEnabled;};
    /**
     * <p>whether turn by turn directions are enabled or not.</p>
     *
     * @return isTurnByTurnDirectionsEnabled
     */
    public Boolean getTurnByTurnDirectionsEnabled(){return isTurnByTurnDirectionsEnabled;};
    /**
     * <p>whether setting the voice guidance on or off.</p>
     *
     * @return isVoiceGuidanceEnabled
     */
    public Boolean getVoiceGuidanceEnabled(){return isVoiceGuidanceEnabled;};
    /**
     * <p>path finding mode used for the navigation session.</p>
     *
     * @return mode
     */
    public PathFindingMode getMode(){return mode;};
    /**
     * <p>distance in meters after which the re-route request is triggered.</p>
     *
     * @return rerouteThresholdInMetres
     */
    public Float getRerouteThresholdInMetres(){return rerouteThresholdInMetres;};

    /**
     * Private, so only code inside this class, the nested creator here, can set values; it returns
     * this so the defaults can be chained in one expression.
     */
    private PathManagerConfiguration withArrivalThresholdInMetres(Float arrivalThresholdInMetres) {
        this.arrivalThresholdInMetres = arrivalThresholdInMetres;
        return this;
    }

    private PathManagerConfiguration withIsSmartReroutingEnabled(Boolean isSmartReroutingEnabled) {
        this.isSmartReroutingEnabled = isSmartReroutingEnabled;
        return this;
    }

    private PathManagerConfiguration withIsTurnByTurnDirectionsEnabled(Boolean isTurnByTurnDirectionsEnabled) {
        this.isTurnByTurnDirectionsEnabled = isTurnByTurnDirectionsEnabled;
        return this;
    }

    private PathManagerConfiguration withIsVoiceGuidanceEnabled(Boolean isVoiceGuidanceEnabled) {
        this.isVoiceGuidanceEnabled = isVoiceGuidanceEnabled;
        return this;
    }

    private PathManagerConfiguration withMode(PathFindingMode mode) {
        this.mode = mode;
        return this;
    }

    private PathManagerConfiguration withRerouteThresholdInMetres(Float rerouteThresholdInMetres) {
        this.rerouteThresholdInMetres = rerouteThresholdInMetres;
        return this;
    }

    @Override
    public String toString() {
        // Builds the text by reflection over the instance's fields, so a new field shows up
        // without editing this method.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Appends the same six fields in the same order as equals; a field added to one must be
        // added to the other, or equal objects could hash differently.
        return new HashCodeBuilder().append(arrivalThresholdInMetres).append(isSmartReroutingEnabled).append(isTurnByTurnDirectionsEnabled).append(isVoiceGuidanceEnabled).append(mode).append(rerouteThresholdInMetres).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // instanceof is also false for null, so equals(null) returns false without a dereference.
        if (!(other instanceof PathManagerConfiguration)) {
            return false;
        }
        PathManagerConfiguration rhs = ((PathManagerConfiguration) other);
        return new EqualsBuilder().append(arrivalThresholdInMetres, rhs.arrivalThresholdInMetres).append(isSmartReroutingEnabled, rhs.isSmartReroutingEnabled).append(isTurnByTurnDirectionsEnabled, rhs.isTurnByTurnDirectionsEnabled).append(isVoiceGuidanceEnabled, rhs.isVoiceGuidanceEnabled).append(mode, rhs.mode).append(rerouteThresholdInMetres, rhs.rerouteThresholdInMetres).isEquals();
    }

    /**
     * Overlays another instance field by field: a non-null value in other replaces the current
     * one, and a null keeps it. For example, with the arrival threshold at 4.0, merging an other
     * that holds 6.0 gives 6.0, while an other that holds null leaves 4.0. A field can never be
     * cleared back to null through merge, and other must not be null because its fields are read
     * directly.
     */
    public void merge(PathManagerConfiguration other) {
        this.arrivalThresholdInMetres = other.arrivalThresholdInMetres == null ? this.arrivalThresholdInMetres : other.arrivalThresholdInMetres;

        this.isSmartReroutingEnabled = other.isSmartReroutingEnabled == null ? this.isSmartReroutingEnabled : other.isSmartReroutingEnabled;

        this.isTurnByTurnDirectionsEnabled = other.isTurnByTurnDirectionsEnabled == null ? this.isTurnByTurnDirectionsEnabled : other.isTurnByTurnDirectionsEnabled;

        this.isVoiceGuidanceEnabled = other.isVoiceGuidanceEnabled == null ? this.isVoiceGuidanceEnabled : other.isVoiceGuidanceEnabled;

        this.mode = other.mode == null ? this.mode : other.mode;

        this.rerouteThresholdInMetres = other.rerouteThresholdInMetres == null ? this.rerouteThresholdInMetres : other.rerouteThresholdInMetres;
    }

    /**
     * Builds a fresh holder with the same field values; every field is an immutable wrapper or an
     * enum constant, so a later merge on either object does not affect the other.
     */
    public PathManagerConfiguration copy() {
        PathManagerConfiguration other = new PathManagerConfiguration();
        other.arrivalThresholdInMetres = this.arrivalThresholdInMetres;
        other.isSmartReroutingEnabled = this.isSmartReroutingEnabled;
        other.isTurnByTurnDirectionsEnabled = this.isTurnByTurnDirectionsEnabled;
        other.isVoiceGuidanceEnabled = this.isVoiceGuidanceEnabled;
        other.mode = this.mode;
        other.rerouteThresholdInMetres = this.rerouteThresholdInMetres;

        return other;
    }


    /**
     * When registered with Gson, Gson calls createInstance for this type and then fills in only
     * the keys present in the JSON, so any key the server leaves out keeps the default set here.
     */
    static class PathManagerConfigurationInstanceCreator implements InstanceCreator<PathManagerConfiguration> {
        @Override
        public PathManagerConfiguration createInstance(Type type) {
            // Defaults are arrival at 4 metres, reroute after 2.5 metres, turn-by-turn directions
            // on, smart rerouting and voice guidance off, and normal path-finding mode.
            return new PathManagerConfiguration()
                    .withArrivalThresholdInMetres(4f)
                    .withIsSmartReroutingEnabled(Boolean.FALSE)
                    .withIsTurnByTurnDirectionsEnabled(Boolean.TRUE)
                    .withIsVoiceGuidanceEnabled(Boolean.FALSE)
                    .withMode(PathFindingMode.NORMAL)
                    .withRerouteThresholdInMetres(2.5f);
        }
    }
}
