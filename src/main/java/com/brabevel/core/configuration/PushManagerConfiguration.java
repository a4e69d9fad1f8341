/*
 * Gson-mapped configuration holding one optional enabled flag, with value equality, a merge that
 * keeps the current value on null, and a copy. When Gson uses the nested InstanceCreator,
 * instances start with enabled set to false, so JSON without the key reads as disabled rather than
 * null.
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
 * <p>Configuration of the push manager. Push is off by default: there is no push token source.</p>
 */
public class PushManagerConfiguration implements Serializable {

    @Expose
    @SerializedName("enabled")
    private Boolean enabled;

    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * A private builder step called only by the instance creator to seed the default.
     */
    private PushManagerConfiguration withEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(enabled).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof PushManagerConfiguration)) {
            return false;
        }
        PushManagerConfiguration rhs = ((PushManagerConfiguration) other);
        return new EqualsBuilder().append(enabled, rhs.enabled).isEquals();
    }

    /**
     * A null in other keeps the current value.
     */
    public void merge(PushManagerConfiguration other) {
        // Merging a null flag into a true config keeps true, while merging false replaces it. The
        // other argument must not be null.
        this.enabled = other.enabled == null ? this.enabled : other.enabled;
    }

    /**
     * Copies the flag into a new instance; Boolean is immutable, so the copy is independent of the
     * original.
     */
    public PushManagerConfiguration copy() {
        PushManagerConfiguration other = new PushManagerConfiguration();
        other.enabled = this.enabled;
        return other;
    }

    static class PushManagerConfigurationInstanceCreator implements InstanceCreator<PushManagerConfiguration> {
        @Override
        public PushManagerConfiguration createInstance(Type type) {
            return new PushManagerConfiguration().withEnabled(Boolean.FALSE);
        }
    }
}
