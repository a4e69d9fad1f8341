/*
 * Holds the user manager's settings, a password-required flag and five account endpoint addresses,
 * as a serializable value object that Gson maps by field name through @Expose and @SerializedName.
 * When the nested instance creator is registered, it supplies default paths and a false flag, so
 * keys missing from the JSON keep those defaults. merge and update lay a second configuration over
 * this one field by field, and only non-null source values overwrite. copy takes a detached
 * snapshot. equals and hashCode cover all six fields, so two configurations match exactly when
 * every flag and address matches.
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

public class UserManagerConfiguration implements Serializable
{
    /**
     * Whether a password is required
     */
    @Expose @SerializedName("isPasswordRequired")
    private Boolean isPasswordRequired;

    /**
     * The logoutUrl
     */
    @Expose @SerializedName("logoutUrl")
    private String logoutUrl;

    /**
     * The registerDeviceForPushTokenUrl
     */
    @Expose @SerializedName("registerDeviceForPushTokenUrl")
    private String registerDeviceForPushTokenUrl;

    /**
     * The registerDeviceUrl
     */
    @Expose @SerializedName("registerDeviceUrl")
    private String registerDeviceUrl;

    /**
     * The registerUserForDeviceUrl
     */
    @Expose @SerializedName("registerUserForDeviceUrl")
    private String registerUserForDeviceUrl;

    /**
     * The unregisterDeviceForPushTokenUrl
     */
    @Expose @SerializedName("unregisterDeviceForPushTokenUrl")
    private String unregisterDeviceForPushTokenUrl;

    /***************************************************************************
     * Getters
     **************************************************************************/

    public Boolean getPasswordRequired() {
        // Returns the boxed flag, which is null on an instance built by the plain constructor and
        // never filled in; unboxing it straight into a boolean would then throw
        // NullPointerException.
        return isPasswordRequired;
    }

    /**
     * Each getter returns the field as stored and applies no default here; the defaults exist only
     * on instances made by the nested instance creator.
     */
    public String getLogoutUrl() {
        return logoutUrl;
    }

    public String getRegisterDeviceForPushTokenUrl() {
        return registerDeviceForPushTokenUrl;
    }

    public String getRegisterDeviceUrl() {
        return registerDeviceUrl;
    }

    public String getRegisterUserForDeviceUrl() {
        return registerUserForDeviceUrl;
    }

    public String getUnregisterDeviceForPushTokenUrl() {
        return unregisterDeviceForPushTokenUrl;
    }

    /***************************************************************************
     * With methods
     **************************************************************************/

    private UserManagerConfiguration withIsPasswordRequired(Boolean isPasswordRequired) {
        // Returning this lets the instance creator chain all six setters on one new object. These
        // with methods are private, so they can be called only from inside this class and its
        // nested creator.
        this.isPasswordRequired = isPasswordRequired;
        return this;
    }

    private UserManagerConfiguration withLogoutUrl(String logoutUrl) {
        this.logoutUrl = logoutUrl;
        return this;
    }

    private UserManagerConfiguration withRegisterDeviceForPushTokenUrl(String registerDeviceForPushTokenUrl) {
        this.registerDeviceForPushTokenUrl = registerDeviceForPushTokenUrl;
        return this;
    }

    private UserManagerConfiguration withRegisterDeviceUrl(String registerDeviceUrl) {
        this.registerDeviceUrl = registerDeviceUrl;
        return this;
    }

    private UserManagerConfiguration withRegisterUserForDeviceUrl(String registerUserForDeviceUrl) {
        this.registerUserForDeviceUrl = registerUserForDeviceUrl;
        return this;
    }

    private UserManagerConfiguration withUnregisterDeviceForPushTokenUrl(String unregisterDeviceForPushTokenUrl) {
        this.unregisterDeviceForPushTokenUrl = unregisterDeviceForPushTokenUrl;
        return this;
    }

    /***************************************************************************
     * Methods for equals, hashCode, and toString
     **************************************************************************/

    @Override
    public String toString() {
        // Reflection prints every field by name and value, nulls included, after the class name
        // and identity hash, so a new field appears here without any edit.
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // The no-argument builder starts at 17 with multiplier 37, the same pair
        // VenueConfiguration passes explicitly. Fields are appended in the order equals compares
        // them, so equal objects get equal hashes.
        return new HashCodeBuilder()
                .append(this.isPasswordRequired)
                .append(this.logoutUrl)
                .append(this.registerDeviceForPushTokenUrl)
                .append(this.registerDeviceUrl)
                .append(this.registerUserForDeviceUrl)
                .append(this.unregisterDeviceForPushTokenUrl)
                .toHashCode();
    }

    @Override
    public boolean equals(Object other) {

        // The identity check skips the six field comparisons.
        if(other == this)
        {
            return true;
        }
        // instanceof also rejects null, and it lets a subclass instance compare equal when its six
        // fields match.
        if(!(other instanceof UserManagerConfiguration))
        {
            return false;
        }

        UserManagerConfiguration castedConfiguration = (UserManagerConfiguration)other;
        // Each append compares with Object.equals and treats two nulls as equal, so an instance
        // with every field null equals any other such instance.
        return new EqualsBuilder()
                .append(this.isPasswordRequired, castedConfiguration.isPasswordRequired)
                .append(this.logoutUrl, castedConfiguration.logoutUrl)
                .append(this.registerDeviceForPushTokenUrl, castedConfiguration.registerDeviceForPushTokenUrl)
                .append(this.registerDeviceUrl, castedConfiguration.registerDeviceUrl)
                .append(this.registerUserForDeviceUrl, castedConfiguration.registerUserForDeviceUrl)
                .append(this.unregisterDeviceForPushTokenUrl, castedConfiguration.unregisterDeviceForPushTokenUrl)
                .isEquals();
    }

    /***************************************************************************
     * Configuration manipulation methods
     **************************************************************************/

    /**
     * Copies every non-null field of the source instance into this instance.
     *
     * @param userManagerConfiguration Source instance.
     */
    public void merge(UserManagerConfiguration userManagerConfiguration) {
        // Each line keeps this value when the source's is null and otherwise takes the source's.
        // For example, this with logoutUrl "/a" and a source with logoutUrl null but
        // registerDeviceUrl "/b" ends with "/a" and "/b". Boolean.FALSE in the source still
        // overwrites, because only null is skipped. A null argument throws NullPointerException on
        // this first read.
        this.isPasswordRequired =  userManagerConfiguration.isPasswordRequired == null ? this.isPasswordRequired : userManagerConfiguration.isPasswordRequired;
        this.logoutUrl = userManagerConfiguration.logoutUrl == null ? this.logoutUrl : userManagerConfiguration.logoutUrl;
        this.registerDeviceForPushTokenUrl = userManagerConfiguration.registerDeviceForPushTokenUrl == null ? this.registerDeviceForPushTokenUrl : userManagerConfiguration.registerDeviceForPushTokenUrl;
        this.registerDeviceUrl = userManagerConfiguration.registerDeviceUrl == null ? this.registerDeviceUrl : userManagerConfiguration.registerDeviceUrl;
        this.registerUserForDeviceUrl = userManagerConfiguration.registerUserForDeviceUrl == null ? this.registerUserForDeviceUrl : userManagerConfiguration.registerUserForDeviceUrl;
        this.unregisterDeviceForPushTokenUrl = userManagerConfiguration.unregisterDeviceForPushTokenUrl == null ? this.unregisterDeviceForPushTokenUrl : userManagerConfiguration.unregisterDeviceForPushTokenUrl;
    }

    /**
     * Responsible for update values inside this instance from another source instance.
     *
     * @param userManagerConfiguration Source instance.
     */
    public void update(UserManagerConfiguration userManagerConfiguration) {
        // Performs the same null-skipping overwrite as merge, field by field in the same order, so
        // both calls give identical results for the same source.
        this.isPasswordRequired =  userManagerConfiguration.isPasswordRequired == null ? this.isPasswordRequired : userManagerConfiguration.isPasswordRequired;
        this.logoutUrl = userManagerConfiguration.logoutUrl == null ? this.logoutUrl : userManagerConfiguration.logoutUrl;
        this.registerDeviceForPushTokenUrl = userManagerConfiguration.registerDeviceForPushTokenUrl == null ? this.registerDeviceForPushTokenUrl : userManagerConfiguration.registerDeviceForPushTokenUrl;
        this.registerDeviceUrl = userManagerConfiguration.registerDeviceUrl == null ? this.registerDeviceUrl : userManagerConfiguration.registerDeviceUrl;
        this.registerUserForDeviceUrl = userManagerConfiguration.registerUserForDeviceUrl == null ? this.registerUserForDeviceUrl : userManagerConfiguration.registerUserForDeviceUrl;
        this.unregisterDeviceForPushTokenUrl = userManagerConfiguration.unregisterDeviceForPushTokenUrl == null ? this.unregisterDeviceForPushTokenUrl : userManagerConfiguration.unregisterDeviceForPushTokenUrl;
    }

    /**
     * Creates a copy of this instance.
     *
     * @return The copy.
     */
    public UserManagerConfiguration copy() {
        // All six fields hold immutable Boolean or String values, so sharing the references gives
        // a copy that later reassignments on either object, merge included, do not affect.
        UserManagerConfiguration userManagerConfiguration = new UserManagerConfiguration();
        userManagerConfiguration.isPasswordRequired = this.isPasswordRequired;
        userManagerConfiguration.logoutUrl = this.logoutUrl;
        userManagerConfiguration.registerDeviceForPushTokenUrl = this.registerDeviceForPushTokenUrl;
        userManagerConfiguration.registerDeviceUrl = this.registerDeviceUrl;
        userManagerConfiguration.registerUserForDeviceUrl = this.registerUserForDeviceUrl;
        userManagerConfiguration.unregisterDeviceForPushTokenUrl = this.unregisterDeviceForPushTokenUrl;
        return userManagerConfiguration;
    }

    /***************************************************************************
     * Static classes
     **************************************************************************/

    /**
     * Gson instance creator class to enable fallback value provision.
     */
    static class UserManagerConfigurationInstanceCreator implements InstanceCreator<UserManagerConfiguration> {

        @Override
        public UserManagerConfiguration createInstance(Type type) {
            // Gson calls this in place of plain construction and then writes only the keys present
            // in the JSON, so an empty object "{}" yields these paths with the password flag
            // false. It takes effect only once it is registered for this type on a GsonBuilder.
            return new UserManagerConfiguration()
                    .withLogoutUrl("/account/logoff")
                    .withRegisterDeviceForPushTokenUrl("/account/registerdevicepushtoken")
                    .withRegisterDeviceUrl("/account/registerdevice")
                    .withRegisterUserForDeviceUrl("/account/registeruserfordevice")
                    .withUnregisterDeviceForPushTokenUrl("/account/unregisterdevicepushtoken")
                    .withIsPasswordRequired(Boolean.FALSE);
        }
    }

}
