/*
 * Holds the POI-manager settings that Gson binds from JSON, using two boxed fields so that null
 * can mark a value the source did not send. The nested creator supplies the defaults, merge
 * overlays only non-null values from another instance, copy duplicates the pair, and equals and
 * hashCode compare both fields.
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
 * <p>Exposes configuration values for configuring the POI manager of the SDK. Configuration fetched from the server is saved only if not "null", through {@link #merge(PoiManagerConfiguration)}.</p>
 *
 */
public class PoiManagerConfiguration implements Serializable {

    /**
     * A getter result may be null on an instance built with the plain constructor, so a caller
     * that unboxes it needs the creator defaults or a merge first.
     */
    @Expose
    @SerializedName("shouldShowPortalsAsPois")
    private Boolean shouldShowPortalsAsPois;

    @Expose
    @SerializedName("timeThresholdForTriggerCheckInSeconds")
    private Integer timeThresholdForTriggerCheckInSeconds;

    /**
     * <p>Sleep time in seconds when no check to be made on POIs triggered (until foreground).</p>
     *
     * @return timeThresholdForTriggerCheckInSeconds
     */
    public Integer getTimeThresholdForTriggerCheckInSeconds(){return timeThresholdForTriggerCheckInSeconds;};
    /**
     * <p>Flag which, if set, will cause portals to be shown as pois in the MapView.</p>
     *
     * @return shouldShowPortalsAsPois
     */
    public Boolean getShouldShowPortalsAsPois(){return shouldShowPortalsAsPois;};

    /**
     * Private setters that return this; only the nested creator uses them, to chain the defaults.
     */
    private PoiManagerConfiguration withShouldShowPortalsAsPois(Boolean shouldShowPortalsAsPois) {
        this.shouldShowPortalsAsPois = shouldShowPortalsAsPois;
        return this;
    }

    private PoiManagerConfiguration withTimeThresholdForTriggerCheckInSeconds(Integer timeThresholdForTriggerCheckInSeconds) {
        this.timeThresholdForTriggerCheckInSeconds = timeThresholdForTriggerCheckInSeconds;
        return this;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Both fields appear here and in equals in the same order, so the hash agrees with
        // equality.
        return new HashCodeBuilder().append(shouldShowPortalsAsPois).append(timeThresholdForTriggerCheckInSeconds).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof PoiManagerConfiguration)) {
            return false;
        }
        PoiManagerConfiguration rhs = ((PoiManagerConfiguration) other);
        return new EqualsBuilder().append(shouldShowPortalsAsPois, rhs.shouldShowPortalsAsPois).append(timeThresholdForTriggerCheckInSeconds, rhs.timeThresholdForTriggerCheckInSeconds).isEquals();
    }

    /**
     * A null in other keeps the current value: merging {true, null} into {false, 10} gives {true,
     * 10}. other must not be null, since its fields are read directly.
     */
    public void merge(PoiManagerConfiguration other) {
        this.shouldShowPortalsAsPois = other.shouldShowPortalsAsPois == null ? this.shouldShowPortalsAsPois : other.shouldShowPortalsAsPois;

        this.timeThresholdForTriggerCheckInSeconds = other.timeThresholdForTriggerCheckInSeconds == null ? this.timeThresholdForTriggerCheckInSeconds : other.timeThresholdForTriggerCheckInSeconds;
    }

    public PoiManagerConfiguration copy() {
        PoiManagerConfiguration other = new PoiManagerConfiguration();
        other.shouldShowPortalsAsPois = this.shouldShowPortalsAsPois;
        other.timeThresholdForTriggerCheckInSeconds = this.timeThresholdForTriggerCheckInSeconds;

        return other;
    }

    /**
     * When registered with Gson, it gives the starting object that the parsed JSON fills in, so
     * omitted keys keep these defaults: portals are not shown as POIs, and the trigger-check
     * threshold is 10 seconds.
     */
    static class PoiManagerConfigurationInstanceCreator implements InstanceCreator<PoiManagerConfiguration> {
        @Override
        public PoiManagerConfiguration createInstance(Type type) {
            return new PoiManagerConfiguration()
                    .withShouldShowPortalsAsPois(Boolean.FALSE)
                    .withTimeThresholdForTriggerCheckInSeconds(10);
        }
    }
}
