package com.brabevel.core.configuration;

import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.reflect.Type;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * <p>Exposes configuration values for configuring the network manager of the SDK. Configuration fetched from the server is saved only if not "null", through {@link #merge(NetworkConfiguration)}.</p>
 *
 */
public class NetworkConfiguration implements Serializable {

    /**
     * Every field is a boxed type so that null can mean "not sent". merge depends on this: a
     * primitive field would never be null and would always overwrite the stored value, zero
     * included. Gson reads and writes each field under its SerializedName key, so renaming the
     * Java field leaves the JSON key unchanged.
     */
    @Expose
    @SerializedName("lowerThreshold")
    private Integer lowerThreshold;

    @Expose
    @SerializedName("networkQueueCycleIntervalInSeconds")
    private Float networkQueueCycleIntervalInSeconds;

    @Expose
    @SerializedName("upperThreshold")
    private Integer upperThreshold;

    @Expose
    @SerializedName("cachedDataLimit")
    private Integer cachedDataLimit;

    @Expose
    @SerializedName("backgroundSleepTimeInSeconds")
    private Integer backgroundSleepTimeInSeconds;

    @Expose
    @SerializedName("foregroundOrPacketQueuedSleepTimeInSeconds")
    private Double foregroundOrPacketQueuedSleepTimeInSeconds;
    /**
     * <p>Lower threshold in seconds to be cached in memory from which to decide to request or not a new set of packets.</p>
     *
     * @return lowerThreshold
     */
    public Integer getLowerThreshold(){return lowerThreshold;};
    /**
     * <p>Interval in seconds for triggering the network queue.</p>
     *
     * @return networkQueueCycleIntervalInSeconds
     */
    public Float getNetworkQueueCycleIntervalInSeconds(){return networkQueueCycleIntervalInSeconds;};
    /**
     * <p>Upper threshold in seconds to be cached in memory, from which to decide to request or not a new set of packets.</p>
     *
     * @return upperThreshold
     */
    public Integer getUpperThreshold(){return upperThreshold;};
    /**
     * <p> Maximum number up to which to cache in memory the beacon data for the environment in which the SDK works.</p>
     *
     * @return cachedDataLimit
     */
    public Integer getCachedDataLimit(){return cachedDataLimit;};
    /**
     *<p> Sleep time in seconds for the network queue when sdk is not running or foreground.</p>
     *
     * @return backgroundSleepTimeInSeconds
     */
    public Integer getBackgroundSleepTimeInSeconds(){return backgroundSleepTimeInSeconds;};
    /**
     * <p>Sleep time in seconds for the network queue when sdk running and foreground and there are no packets in the queue.</p>
     *
     * @return foregroundOrPacketQueuedSleepTimeInSeconds
     */
    public Double getForegroundOrPacketQueuedSleepTimeInSeconds(){return foregroundOrPacketQueuedSleepTimeInSeconds;};

    /**
     * These private fluent setters are used only by the instance creator below to build the
     * defaults. Each returns this so the calls can be chained.
     */
    private NetworkConfiguration withLowerThreshold(Integer lowerThreshold) {
        this.lowerThreshold = lowerThreshold;
        return this;
    }

    private NetworkConfiguration withNetworkQueueCycleIntervalInSeconds(Float networkQueueCycleIntervalInSeconds) {
        this.networkQueueCycleIntervalInSeconds = networkQueueCycleIntervalInSeconds;
        return this;
    }

    private NetworkConfiguration withUpperThreshold(Integer upperThreshold) {
        this.upperThreshold = upperThreshold;
        return this;
    }

    private NetworkConfiguration withCachedDataLimit(Integer cachedDataLimit) {
        this.cachedDataLimit = cachedDataLimit;
        return this;
    }

    private NetworkConfiguration withBackgroundSleepTimeInSeconds(Integer backgroundSleepTimeInSeconds) {
        this.backgroundSleepTimeInSeconds = backgroundSleepTimeInSeconds;
        return this;
    }

    private NetworkConfiguration withForegroundOrPacketQueuedSleepTimeInSeconds(Double foregroundOrPacketQueuedSleepTimeInSeconds) {
        this.foregroundOrPacketQueuedSleepTimeInSeconds = foregroundOrPacketQueuedSleepTimeInSeconds;
        return this;
    }

    @Override
    public String toString() {
        // This field list is written by hand. A new field must be added here and also to hashCode,
        // equals, merge and copy.
        return "NetworkConfiguration || Lower threshold (" + lowerThreshold + ") | Upper threshold (" + upperThreshold + ") | Network queue cycle (" + networkQueueCycleIntervalInSeconds + ") | Cached data limit (" + cachedDataLimit + ") | Background sleep time (" + backgroundSleepTimeInSeconds + ") | Foreground or packet queued sleep time (" + foregroundOrPacketQueuedSleepTimeInSeconds + ")";
    }

    @Override
    public int hashCode() {
        // This uses the same six fields as equals, so equal objects always hash the same. Keep the
        // two lists in step.
        return new HashCodeBuilder().append(lowerThreshold).append(networkQueueCycleIntervalInSeconds).append(upperThreshold).append(cachedDataLimit).append(backgroundSleepTimeInSeconds).append(foregroundOrPacketQueuedSleepTimeInSeconds).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof NetworkConfiguration)) {
            return false;
        }
        NetworkConfiguration rhs = ((NetworkConfiguration) other);
        return new EqualsBuilder().append(lowerThreshold, rhs.lowerThreshold).append(networkQueueCycleIntervalInSeconds, rhs.networkQueueCycleIntervalInSeconds).append(upperThreshold, rhs.upperThreshold).append(cachedDataLimit, rhs.cachedDataLimit).append(backgroundSleepTimeInSeconds, rhs.backgroundSleepTimeInSeconds).append(foregroundOrPacketQueuedSleepTimeInSeconds, rhs.foregroundOrPacketQueuedSleepTimeInSeconds).isEquals();
    }

    /**
     * Overlays other onto this object one field at a time. A non-null value in other replaces the
     * current one, and a null leaves it untouched. A server value can therefore change a setting
     * but never clear it back to null. other itself must not be null. Example: if this has
     * lowerThreshold 25 and upperThreshold 50, and other has 30 and null, the result is 30 and 50.
     */
    public void merge(NetworkConfiguration other) {
        this.lowerThreshold = other.lowerThreshold == null ? this.lowerThreshold : other.lowerThreshold;

        this.networkQueueCycleIntervalInSeconds = other.networkQueueCycleIntervalInSeconds == null ? this.networkQueueCycleIntervalInSeconds : other.networkQueueCycleIntervalInSeconds;

        this.upperThreshold = other.upperThreshold == null ? this.upperThreshold : other.upperThreshold;

        this.cachedDataLimit = other.cachedDataLimit == null ? this.cachedDataLimit : other.cachedDataLimit;

        this.backgroundSleepTimeInSeconds = other.backgroundSleepTimeInSeconds == null ? this.backgroundSleepTimeInSeconds : other.backgroundSleepTimeInSeconds;

        this.foregroundOrPacketQueuedSleepTimeInSeconds = other.foregroundOrPacketQueuedSleepTimeInSeconds == null ? this.foregroundOrPacketQueuedSleepTimeInSeconds : other.foregroundOrPacketQueuedSleepTimeInSeconds;
    }

    /**
     * This is a field-by-field copy. Every field is an immutable wrapper, so the copy and this
     * object never affect each other.
     */
    public NetworkConfiguration copy() {
        NetworkConfiguration other = new NetworkConfiguration();
        other.lowerThreshold = this.lowerThreshold;
        other.networkQueueCycleIntervalInSeconds = this.networkQueueCycleIntervalInSeconds;
        other.upperThreshold = this.upperThreshold;
        other.cachedDataLimit = this.cachedDataLimit;
        other.backgroundSleepTimeInSeconds = this.backgroundSleepTimeInSeconds;
        other.foregroundOrPacketQueuedSleepTimeInSeconds = this.foregroundOrPacketQueuedSleepTimeInSeconds;

        return other;
    }

    /**
     * Builds the default instance used when Gson is set up with this creator. Gson then writes
     * JSON values over these fields, so any key missing from the JSON keeps its default here.
     */
    static class NetworkConfigurationInstanceCreator implements InstanceCreator<NetworkConfiguration> {
        @Override
        public NetworkConfiguration createInstance(Type type) {
            // The 15 * 60 below is 900 seconds, which is 15 minutes.
            return new NetworkConfiguration()
                    .withLowerThreshold(25)
                    .withUpperThreshold(50)
                    .withNetworkQueueCycleIntervalInSeconds(1f)
                    .withCachedDataLimit(2000)
                    .withBackgroundSleepTimeInSeconds(15 * 60)
                    .withForegroundOrPacketQueuedSleepTimeInSeconds(0.5);
        }
    }
}
