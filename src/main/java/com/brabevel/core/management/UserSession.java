package com.brabevel.core.management;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Contains information related to the current user session
 */
public class UserSession {

    /**
     * The authentication token for the current user
     */
    @SerializedName("authenticationToken")
    @Expose
    private String authenticationToken;


    /**
     * The device identifier for the current user
     */
    @SerializedName("deviceIdentifier")
    @Expose
    private String deviceIdentifier;

    /**
     * The language id for the current user
     */
    @SerializedName("preferredLanguage")
    @Expose
    private String preferredLanguage;

    /**
     * Default constructor
     */
    public UserSession(){
        this.authenticationToken = null;
        this.deviceIdentifier = null;
        this.preferredLanguage = null;
    }


    /**
     * Constructor with an authentication token and a device identifier
     * @param pointrId the current user's authentication token
     * @param currentDeviceId the current device's id
     */
    public UserSession(String pointrId, String currentDeviceId){
        // This constructor leaves preferredLanguage null; it can be set afterwards through
        // setPreferredLanguage.
        this.authenticationToken = pointrId;
        this.deviceIdentifier = currentDeviceId;
    }

    /**
     * Getter for the authentication token
     * @return the authentication token
     */
    public String getAuthenticationToken() { return this.authenticationToken; }

    /**
     * Getter for the device identifier
     * @return the device identifier
     */
    public String getDeviceIdentifier() { return this.deviceIdentifier; }

    /**
     * Getter for the preferred language
     * @return the preferred language
     */
    public String getPreferredLanguage() {
        return this.preferredLanguage;
    }

    /**
     * Set the preferred language
     */
    public void setPreferredLanguage(String language) {
        this.preferredLanguage = language;
    }

    /**
     * Checks if this instance is populated with values for authentication token and device identifier
     */
    private boolean isPopulated(){
        // Both the device identifier and the token must be non-null and non-empty.
        // preferredLanguage is not checked, so a session with no language still counts as
        // populated.
        return (deviceIdentifier != null && deviceIdentifier.length() > 0)
                && (authenticationToken != null && authenticationToken.length() > 0);
    }

    /**
     * Check if two objects of {@link UserSession} are equal
     */
    public boolean isEqual(UserSession other){
        // An unpopulated session is never equal to any session, not even itself. other must not be
        // null, since its isPopulated is called.
        if (!isPopulated() || !other.isPopulated()){
            return false;
        }
        // The language takes part in the comparison, so sessions that differ only in preferred
        // language are unequal. A null language on both sides matches.
        return new EqualsBuilder()
                .append(deviceIdentifier, other.getDeviceIdentifier())
                .append(authenticationToken, other.getAuthenticationToken())
                .append(preferredLanguage, other.getPreferredLanguage())
                .isEquals();
    }

    @Override
    public String toString(){
        return "[User session (device=" + getDeviceIdentifier()
                + ",token=" + getAuthenticationToken()
                + ",lang=" + getPreferredLanguage()
                + ")]";
    }
}
