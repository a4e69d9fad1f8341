package com.brabevel.core.configuration;

import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.positioning.gps.GeofencingServiceType;

import java.io.Serializable;
import java.lang.reflect.Type;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Provides an abstraction for geofence manager parameters.
 */
public class GeofenceManagerConfiguration implements Serializable {

    @SerializedName("exitPopupMessage")
    @Expose
    private String exitPopupMessage;

    @SerializedName("exitPushMessage")
    @Expose
    private String exitPushMessage;

    @SerializedName("notifyUrl")
    @Expose
    private String notifyUrl;

    @SerializedName("regionTimeoutInterval")
    @Expose
    private Float regionTimeoutInterval;

    @SerializedName("shouldNotifyEnterExit")
    @Expose
    private Boolean shouldNotifyEnterExit;

    @SerializedName("shouldNotifyServer")
    @Expose
    private Boolean shouldNotifyServer;

    @SerializedName("shouldNotifyWithPopupMessage")
    @Expose
    private Boolean shouldNotifyWithPopupMessage;

    @SerializedName("shouldNotifyWithPushMessage")
    @Expose
    private Boolean shouldNotifyWithPushMessage;

    @SerializedName("welcomePopupMessage")
    @Expose
    private String welcomePopupMessage;

    @SerializedName("welcomePushMessage")
    @Expose
    private String welcomePushMessage;

    /**
     * Use this field to determine whether or not to ask for the battery whitelist permission.
     */
    @SerializedName("shouldAskForWhitelistPermission")
    @Expose
    private Boolean shouldAskForWhitelistPermission;

    @SerializedName("scanPeriodForeground")
    @Expose
    private Long scanPeriodForeground;

    @SerializedName("betweenScanPeriodForeground")
    @Expose
    private Long betweenScanPeriodForeground;

    @SerializedName("scanPeriodBackground")
    @Expose
    private Long scanPeriodBackground;

    @SerializedName("betweenScanPeriodBackground")
    @Expose
    private Long betweenScanPeriodBackground;

    @SerializedName("isAutomaticFacilitySwitchEnabled")
    @Expose
    private Boolean isAutomaticFacilitySwitchEnabled;

    /**
     * The creator defaults this to GeofencingServiceType.google. The raw stored value is used by
     * equals, hashCode, merge and copy.
     */
    @SerializedName("geofencingServiceType")
    @Expose
    private GeofencingServiceType geofencingServiceType;

    /**
     * The unit is seconds, per the key. The creator default of 120 is two minutes.
     */
    @SerializedName("thresholdForProcessingGeofenceEventInSeconds")
    @Expose
    private Integer thresholdForProcessingGeofenceEventInSeconds;

    /**
     * The unit is meters, per the key. The creator default of 100000 is 100 km.
     */
    @SerializedName("thresholdForShufflingNearestGeofenceRegionsInMeters")
    @Expose
    private Integer thresholdForShufflingNearestGeofenceRegionsInMeters;

    @SerializedName("shouldShowGpsGeofenceNotificationsWithinPointr")
    @Expose
    private Boolean shouldShowGpsGeofenceNotificationsWithinPointr;

    /**
     * The stored value may exceed 100 when it comes from JSON. Only the getter and the private
     * setter apply the cap.
     */
    @SerializedName("numberOfGeofencesToRegisterToGoogleGeofencingApi")
    @Expose
    private Integer numberOfGeofencesToRegisterToGoogleGeofencingApi;

    @SerializedName("isGpsGeofencingEnabled")
    @Expose
    private Boolean isGpsGeofencingEnabled;

    /**
     * Message shown in a popup when the user leaves a geofence region.
     * @return Exit region message.
     */
    public String getExitPopupMessage() {
        return exitPopupMessage;
    }

    /**
     * Message shown in a push notification when the user leaves a geofence region.
     * @return Push message.
     */
    public String getExitPushMessage() {
        return exitPushMessage;
    }

    /**
     * Geofence manager is always reported as enabled.
     * @return Geofence manager enabled.
     */
    public Boolean getIsEnabled() {
        // isEnabled is not a field. It is never read from JSON, it is left out of equals,
        // hashCode, merge and copy, and it is true for every instance.
        return true;
    }

    /**
     * @return Notify url.
     */
    public String getNotifyUrl() {
        return notifyUrl;
    }

    /**
     * @return Region timeout interval.
     */
    public Float getRegionTimeoutInterval() {
        return regionTimeoutInterval;
    }

    /**
     * It determines whether or not the phone should notify whenever a geofence is entered or exited.
     * @return Should notify enter exit.
     */
    public Boolean getShouldNotifyEnterExit() {
        return shouldNotifyEnterExit;
    }

    /**
     * It determines whether or not the server should be notified.
     * @return Should notify server.
     */
    public Boolean getShouldNotifyServer() {
        return shouldNotifyServer;
    }

    /**
     * It determines whether or not to display a popup with the custom message, when the user enters or exits the geofence
     * @return Should notify with popup message.
     */
    public Boolean getShouldNotifyWithPopupMessage() {
        return shouldNotifyWithPopupMessage;
    }

    /**
     * It determines whether or not to send a push notification with the custom message when the user enters or exits a geofence
     * @return Should notify with push message.
     */
    public Boolean getShouldNotifyWithPushMessage() {
        return shouldNotifyWithPushMessage;
    }

    /**
     * It provides the custom message to the user when entering a geofence
     * @return Welcome popup message.
     */
    public String getWelcomePopupMessage() {
        return welcomePopupMessage;
    }

    /**
     * It specifies the push message text when entering a geofence
     * @return Welcome push message.
     */
    public String getWelcomePushMessage() {
        return welcomePushMessage;
    }

    /**
     * This is whether or not to ask for the battery whitelist permission.
     * @return Should ask for whitelist permission.
     */
    public Boolean getShouldAskForWhitelistPermission() {
        return shouldAskForWhitelistPermission;
    }

    public Long getScanPeriodForeground() {
        return scanPeriodForeground;
    }

    public Long getBetweenScanPeriodForeground() {
        return betweenScanPeriodForeground;
    }

    public Long getScanPeriodBackground() {
        return scanPeriodBackground;
    }

    public Long getBetweenScanPeriodBackground() {
        return betweenScanPeriodBackground;
    }

    public Boolean getIsAutomaticFacilitySwitchEnabled() {
        return isAutomaticFacilitySwitchEnabled;
    }

    public GeofencingServiceType getGeofencingServiceType() {
        return geofencingServiceType;
    }

    public Integer getThresholdForProcessingGeofenceEventInSeconds() {
        return thresholdForProcessingGeofenceEventInSeconds;
    }

    public Integer getThresholdForShufflingNearestGeofenceRegionsInMeters() {
        return thresholdForShufflingNearestGeofenceRegionsInMeters;
    }

    public Boolean getShouldShowGpsGeofenceNotificationsWithinPointr() {
        return shouldShowGpsGeofenceNotificationsWithinPointr;
    }

    public Integer getNumberOfGeofencesToRegisterToGoogleGeofencingApi() {
        // The cap is applied again on read because Gson fills fields reflectively and never calls
        // the private setter. A JSON value such as 150 therefore reaches the field unchanged, and
        // this getter returns 100 while the field still holds 150. That raw 150 is also what
        // equals, hashCode, merge and copy see. Null, and any value of 100 or less including zero
        // and negatives, is returned as stored.
        if (numberOfGeofencesToRegisterToGoogleGeofencingApi != null && numberOfGeofencesToRegisterToGoogleGeofencingApi > 100) {
            // This warning is logged on every call for as long as the stored value exceeds 100,
            // not once per configuration.
            Plog.w("The maximum number of geofences that can be registered to Google Geofencing Api is 100. Please specify 100 or lower for this field. Will register the nearest 100 regions by default.");
            return 100;
        }

        return numberOfGeofencesToRegisterToGoogleGeofencingApi;
    }

    public Boolean getIsGpsGeofencingEnabled() {
        return isGpsGeofencingEnabled;
    }

    /*
       ########################################################################################
       Setters
       ########################################################################################
    */

    /**
     * Builder-pattern based ("with") setter for {@link #exitPopupMessage} field.
     * @param exitPopupMessage Show this message in a popup when a geofence is exited.
     * @return Configuration with exit popup message.
     */
    private GeofenceManagerConfiguration withExitPopupMessage(String exitPopupMessage) {
        // The with-setters are private, so code outside this class sets these values through Gson
        // or merge rather than through them.
        this.exitPopupMessage = exitPopupMessage;
        return this;
    }

    /**
     * Builder-pattern based ("with") setter for {@link #exitPushMessage} field.
     * @param exitPushMessage Show this message in a push notification when a region is exited.
     * @return Configuration with exit push message.
     */
    private GeofenceManagerConfiguration withExitPushMessage(String exitPushMessage) {
        this.exitPushMessage = exitPushMessage;
        return this;
    }

    /**
     * Builder-pattern based ("with") setter for {@link #notifyUrl} field.
     * @param notifyUrl The path of the notification endpoint.
     * @return Configuration with notify path.
     */
    private GeofenceManagerConfiguration withNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
        return this;
    }

    /**
     * Builder-pattern based ("with") setter for {@link #regionTimeoutInterval} field.
     * @param regionTimeoutInterval Region timeout interval.
     * @return Configuration with region timeout interval.
     */
    private GeofenceManagerConfiguration withRegionTimeoutInterval(Float regionTimeoutInterval) {
        this.regionTimeoutInterval = regionTimeoutInterval;
        return this;
    }

    /**
     * Builder-pattern based ("with") setter for {@link #shouldNotifyEnterExit} field.
     * @param shouldNotifyEnterExit Should the device notify when it enters or exits a region.
     * @return Configuration with notify enter exit.
     */
    private GeofenceManagerConfiguration withShouldNotifyEnterExit(Boolean shouldNotifyEnterExit) {
        this.shouldNotifyEnterExit = shouldNotifyEnterExit;
        return this;
    }

    /**
     * Builder-pattern based ("with") setter for {@link #shouldNotifyServer} field.
     * @param shouldNotifyServer Should the server be notified.
     * @return Configuration with notify server.
     */
    private GeofenceManagerConfiguration withShouldNotifyServer(Boolean shouldNotifyServer) {
        this.shouldNotifyServer = shouldNotifyServer;
        return this;
    }

    /**
     * Builder-pattern based ("with") setter for {@link #shouldNotifyWithPopupMessage} field.
     * @param shouldNotifyWithPopupMessage Should a popup message be shown upon a region is entered or exited.
     * @return Configuration with notify popup message.
     */
    private GeofenceManagerConfiguration withShouldNotifyWithPopupMessage(Boolean shouldNotifyWithPopupMessage) {
        this.shouldNotifyWithPopupMessage = shouldNotifyWithPopupMessage;
        return this;
    }

    /**
     * Builder-pattern based ("with") setter for {@link #shouldNotifyWithPushMessage} field.
     * @param shouldNotifyWithPushMessage Should a push notification be shown upon a region is entered or exited.
     * @return Configuration with notify push message.
     */
    private GeofenceManagerConfiguration withShouldNotifyWithPushMessage(Boolean shouldNotifyWithPushMessage) {
        this.shouldNotifyWithPushMessage = shouldNotifyWithPushMessage;
        return this;
    }

    /**
     * Builder-pattern based ("with") setter for {@link #welcomePopupMessage} field.
     * @param welcomePopupMessage The message that will be shown in a popup when entering a region.
     * @return Configuration with welcome popup message.
     */
    private GeofenceManagerConfiguration withWelcomePopupMessage(String welcomePopupMessage) {
        this.welcomePopupMessage = welcomePopupMessage;
        return this;
    }

    /**
     * Builder-pattern based ("with") setter for {@link #welcomePushMessage} field.
     * @param welcomePushMessage The message that will be pushed when entering a region.
     * @return Configuration with welcome push message.
     */
    private GeofenceManagerConfiguration withWelcomePushMessage(String welcomePushMessage) {
        this.welcomePushMessage = welcomePushMessage;
        return this;
    }

    /**
     * Builder-pattern based ("with") setter for {@link #shouldAskForWhitelistPermission} field.
     * @param shouldAskForWhitelistPermission Should ask battery whitelist permission.
     * @return Configuration with ask for whitelist permission.
     */
    private GeofenceManagerConfiguration withShouldAskForWhitelistPermission(Boolean shouldAskForWhitelistPermission) {
        this.shouldAskForWhitelistPermission = shouldAskForWhitelistPermission;
        return this;
    }

    /**
     * Builder-pattern based ("with") setter for {@link #scanPeriodForeground} field.
     */
    private GeofenceManagerConfiguration withScanPeriodForeground(Long scanPeriodForeground) {
        this.scanPeriodForeground = scanPeriodForeground;
        return this;
    }

    /**
     * Builder-pattern based ("with") setter for {@link #betweenScanPeriodForeground} field.
     */
    private GeofenceManagerConfiguration withBetweenScanPeriodForeground(Long betweenScanPeriodForeground) {
        this.betweenScanPeriodForeground = betweenScanPeriodForeground;
        return this;
    }

    /**
     * Builder-pattern based ("with") setter for {@link #scanPeriodBackground} field.
     */
    private GeofenceManagerConfiguration withScanPeriodBackground(Long scanPeriodBackground) {
        this.scanPeriodBackground = scanPeriodBackground;
        return this;
    }

    /**
     * Builder-pattern based ("with") setter for {@link #betweenScanPeriodBackground} field.
     */
    private GeofenceManagerConfiguration withBetweenScanPeriodBackground(Long betweenScanPeriodBackground) {
        this.betweenScanPeriodBackground = betweenScanPeriodBackground;
        return this;
    }

    /**
     * Builder-pattern based ("with") setter for {@link #isAutomaticFacilitySwitchEnabled} field.
     */
    private GeofenceManagerConfiguration withIsAutomaticFacilitySwitchEnabled(Boolean isAutomaticFacilitySwitchEnabled) {
        this.isAutomaticFacilitySwitchEnabled = isAutomaticFacilitySwitchEnabled;
        return this;
    }

    /**
     * Builder-pattern based ("with") setter for {@link #geofencingServiceType} field.
     */
    private GeofenceManagerConfiguration withGeofencingService(GeofencingServiceType geofencingServiceType) {
        this.geofencingServiceType = geofencingServiceType;
        return this;
    }

    /**
     * Builder-pattern based ("with") setter for {@link #thresholdForProcessingGeofenceEventInSeconds} field.
     */
    private GeofenceManagerConfiguration withThresholdForProcessingGeofenceEventInSeconds(Integer thresholdForProcessingGeofenceEventInSeconds) {
        this.thresholdForProcessingGeofenceEventInSeconds = thresholdForProcessingGeofenceEventInSeconds;
        return this;
    }

    /**
     * Builder-pattern based ("with") setter for {@link #thresholdForShufflingNearestGeofenceRegionsInMeters} field.
     */
    private GeofenceManagerConfiguration withThresholdForShufflingNearestGeofenceRegionsInMeters(Integer thresholdForShufflingNearestGeofenceRegionsInMeters) {
        this.thresholdForShufflingNearestGeofenceRegionsInMeters = thresholdForShufflingNearestGeofenceRegionsInMeters;
        return this;
    }

    /**
     * Builder-pattern based ("with") setter for {@link #shouldShowGpsGeofenceNotificationsWithinPointr} field.
     */
    private GeofenceManagerConfiguration withShouldShowGpsGeofenceNotificationsWithinPointr(Boolean shouldShowGpsGeofenceNotificationsWithinPointr) {
        this.shouldShowGpsGeofenceNotificationsWithinPointr = shouldShowGpsGeofenceNotificationsWithinPointr;
        return this;
    }

    /**
     * Builder-pattern based ("with") setter for {@link #numberOfGeofencesToRegisterToGoogleGeofencingApi} field.
     */
    private GeofenceManagerConfiguration withNumberOfGeofencesToRegisterToGoogleGeofencingApi(Integer numberOfGeofencesToRegisterToGoogleGeofencingApi) {

        // Only values above 100 are clamped. Null is stored as null, and zero or negative values
        // pass through unchanged.
        if (numberOfGeofencesToRegisterToGoogleGeofencingApi != null && numberOfGeofencesToRegisterToGoogleGeofencingApi > 100) {
            //The maximum amount of geofences that can be registered to Google Geofencing API is 100.
            Plog.w("The maximum number of geofences that can be registered to Google Geofencing Api is 100. Please specify 100 or lower for this field. Will register the nearest 100 regions by default.");
            this.numberOfGeofencesToRegisterToGoogleGeofencingApi = 100;
        }
        else {
            this.numberOfGeofencesToRegisterToGoogleGeofencingApi = numberOfGeofencesToRegisterToGoogleGeofencingApi;
        }

        return this;
    }

    /**
     * Builder-pattern based ("with") setter for {@link #isGpsGeofencingEnabled} field.
     */
    private GeofenceManagerConfiguration withIsGpsGeofencingEnabled(boolean isGpsGeofencingEnabled) {
        // The parameter is a primitive boolean, so unlike the other setters, null cannot be passed
        // here. The value is autoboxed into the Boolean field.
        this.isGpsGeofencingEnabled = isGpsGeofencingEnabled;
        return this;
    }

    /*
       ########################################################################################
       Utility
       ########################################################################################
    */

    @Override
    public String toString() {
        // Only a subset of the fields is printed, so two configurations that are not equal can
        // produce the same string. The scan periods, thresholds, flags and geofence count do not
        // appear here.
        return "GeofenceManagerConfiguration || " +
                "isEnabled (" + getIsEnabled() + ") | " +
                "Exit popup message(" + exitPopupMessage + ") | " +
                "Exit push message (" + exitPushMessage + ") | " +
                "Region timeout interval (" + regionTimeoutInterval + ") | " +
                "Welcome popup message (" + welcomePopupMessage + ") | " +
                "Welcome push message (" + welcomePushMessage + ") | " +
                "Is automatic facility switch enabled (" + isAutomaticFacilitySwitchEnabled + ")";
    }

    /**
     * Method used for POJO's HashCode.
     * @return HashCode.
     */
    @Override
    public int hashCode() {
        // This must append exactly the fields that equals compares, or equal objects could hash
        // differently. It hashes the raw geofence count, not the capped getter value, so stored
        // values of 150 and 100 give different hashes although both getters return 100.
        return new HashCodeBuilder()
                .append(exitPopupMessage)
                .append(exitPushMessage)
                .append(notifyUrl)
                .append(regionTimeoutInterval)
                .append(shouldNotifyEnterExit)
                .append(shouldNotifyServer)
                .append(shouldNotifyWithPopupMessage)
                .append(shouldNotifyWithPushMessage)
                .append(welcomePopupMessage)
                .append(welcomePushMessage)
                .append(shouldAskForWhitelistPermission)
                .append(scanPeriodForeground)
                .append(betweenScanPeriodForeground)
                .append(scanPeriodBackground)
                .append(betweenScanPeriodBackground)
                .append(isAutomaticFacilitySwitchEnabled)
                .append(geofencingServiceType)
                .append(thresholdForProcessingGeofenceEventInSeconds)
                .append(thresholdForShufflingNearestGeofenceRegionsInMeters)
                .append(shouldShowGpsGeofenceNotificationsWithinPointr)
                .append(numberOfGeofencesToRegisterToGoogleGeofencingApi)
                .append(isGpsGeofencingEnabled)
                .toHashCode();
    }

    /**
     * Provides check of POJO object equality.
     * @param other Object to check equality with.
     * @return Equality between objects.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        // The instanceof test accepts subclasses, so a subclass instance compares equal whenever
        // these fields match.
        if (!(other instanceof GeofenceManagerConfiguration)) {
            return false;
        }

        GeofenceManagerConfiguration otherGeofenceManagerConfiguration = (GeofenceManagerConfiguration) other;

        // For these boxed fields, EqualsBuilder compares with equals. Float regionTimeoutInterval
        // therefore follows Float.equals, where NaN equals NaN and 0.0 differs from -0.0. A null
        // field equals only a null field.
        return new EqualsBuilder()
                .append(exitPopupMessage, otherGeofenceManagerConfiguration.exitPopupMessage)
                .append(exitPushMessage, otherGeofenceManagerConfiguration.exitPushMessage)
                .append(notifyUrl, otherGeofenceManagerConfiguration.notifyUrl)
                .append(regionTimeoutInterval, otherGeofenceManagerConfiguration.regionTimeoutInterval)
                .append(shouldNotifyEnterExit, otherGeofenceManagerConfiguration.shouldNotifyEnterExit)
                .append(shouldNotifyServer, otherGeofenceManagerConfiguration.shouldNotifyServer)
                .append(shouldNotifyWithPopupMessage, otherGeofenceManagerConfiguration.shouldNotifyWithPopupMessage)
                .append(shouldNotifyWithPushMessage, otherGeofenceManagerConfiguration.shouldNotifyWithPushMessage)
                .append(welcomePopupMessage, otherGeofenceManagerConfiguration.welcomePopupMessage)
                .append(welcomePushMessage, otherGeofenceManagerConfiguration.welcomePushMessage)
                .append(shouldAskForWhitelistPermission, otherGeofenceManagerConfiguration.shouldAskForWhitelistPermission)
                .append(scanPeriodForeground, otherGeofenceManagerConfiguration.scanPeriodForeground)
                .append(betweenScanPeriodForeground, otherGeofenceManagerConfiguration.betweenScanPeriodForeground)
                .append(scanPeriodBackground, otherGeofenceManagerConfiguration.scanPeriodBackground)
                .append(betweenScanPeriodBackground, otherGeofenceManagerConfiguration.betweenScanPeriodBackground)
                .append(isAutomaticFacilitySwitchEnabled, otherGeofenceManagerConfiguration.isAutomaticFacilitySwitchEnabled)
                .append(geofencingServiceType, otherGeofenceManagerConfiguration.geofencingServiceType)
                .append(thresholdForProcessingGeofenceEventInSeconds, otherGeofenceManagerConfiguration.thresholdForProcessingGeofenceEventInSeconds)
                .append(thresholdForShufflingNearestGeofenceRegionsInMeters, otherGeofenceManagerConfiguration.thresholdForShufflingNearestGeofenceRegionsInMeters)
                .append(shouldShowGpsGeofenceNotificationsWithinPointr, otherGeofenceManagerConfiguration.shouldShowGpsGeofenceNotificationsWithinPointr)
                .append(numberOfGeofencesToRegisterToGoogleGeofencingApi, otherGeofenceManagerConfiguration.numberOfGeofencesToRegisterToGoogleGeofencingApi)
                .append(isGpsGeofencingEnabled, otherGeofenceManagerConfiguration.isGpsGeofencingEnabled)
                .isEquals();
    }

    /**
     * Updates itself with non-null params of passed configuration.
     * @param otherGeofenceManagerConfiguration Other configuration to copy params from.
     */
    public void merge(GeofenceManagerConfiguration otherGeofenceManagerConfiguration) {
        // A null field in the other configuration means "keep the current value", so merge can set
        // or replace values but can never clear one back to null. For each field the argument wins
        // when it is non-null. For example, a current scanPeriodForeground of 1100 merged with
        // 2000 becomes 2000, and merged with null stays 1100. A null argument throws
        // NullPointerException here, before any field changes. The geofence count is taken raw,
        // without the 100 cap.
        exitPopupMessage = otherGeofenceManagerConfiguration.exitPopupMessage == null ? exitPopupMessage : otherGeofenceManagerConfiguration.exitPopupMessage;
        exitPushMessage = otherGeofenceManagerConfiguration.exitPushMessage == null ? exitPushMessage : otherGeofenceManagerConfiguration.exitPushMessage;
        notifyUrl = otherGeofenceManagerConfiguration.notifyUrl == null ? notifyUrl : otherGeofenceManagerConfiguration.notifyUrl;
        regionTimeoutInterval = otherGeofenceManagerConfiguration.regionTimeoutInterval == null ? regionTimeoutInterval : otherGeofenceManagerConfiguration.regionTimeoutInterval;
        shouldNotifyEnterExit = otherGeofenceManagerConfiguration.shouldNotifyEnterExit == null ? shouldNotifyEnterExit : otherGeofenceManagerConfiguration.shouldNotifyEnterExit;
        shouldNotifyServer = otherGeofenceManagerConfiguration.shouldNotifyServer == null ? shouldNotifyServer : otherGeofenceManagerConfiguration.shouldNotifyServer;
        shouldNotifyWithPopupMessage = otherGeofenceManagerConfiguration.shouldNotifyWithPopupMessage == null ? shouldNotifyWithPopupMessage : otherGeofenceManagerConfiguration.shouldNotifyWithPopupMessage;
        shouldNotifyWithPushMessage = otherGeofenceManagerConfiguration.shouldNotifyWithPushMessage == null ? shouldNotifyWithPushMessage : otherGeofenceManagerConfiguration.shouldNotifyWithPushMessage;
        welcomePopupMessage = otherGeofenceManagerConfiguration.welcomePopupMessage == null ? welcomePopupMessage : otherGeofenceManagerConfiguration.welcomePopupMessage;
        welcomePushMessage = otherGeofenceManagerConfiguration.welcomePushMessage == null ? welcomePushMessage : otherGeofenceManagerConfiguration.welcomePushMessage;
        shouldAskForWhitelistPermission = otherGeofenceManagerConfiguration.shouldAskForWhitelistPermission == null ? shouldAskForWhitelistPermission : otherGeofenceManagerConfiguration.shouldAskForWhitelistPermission;
        scanPeriodForeground = otherGeofenceManagerConfiguration.scanPeriodForeground == null ? scanPeriodForeground : otherGeofenceManagerConfiguration.scanPeriodForeground;
        betweenScanPeriodForeground = otherGeofenceManagerConfiguration.betweenScanPeriodForeground == null ? betweenScanPeriodForeground : otherGeofenceManagerConfiguration.betweenScanPeriodForeground;
        scanPeriodBackground = otherGeofenceManagerConfiguration.scanPeriodBackground == null ? scanPeriodBackground : otherGeofenceManagerConfiguration.scanPeriodBackground;
        betweenScanPeriodBackground = otherGeofenceManagerConfiguration.betweenScanPeriodBackground == null ? betweenScanPeriodBackground : otherGeofenceManagerConfiguration.betweenScanPeriodBackground;
        isAutomaticFacilitySwitchEnabled = otherGeofenceManagerConfiguration.isAutomaticFacilitySwitchEnabled == null ? isAutomaticFacilitySwitchEnabled : otherGeofenceManagerConfiguration.isAutomaticFacilitySwitchEnabled;
        geofencingServiceType = otherGeofenceManagerConfiguration.geofencingServiceType == null ? geofencingServiceType : otherGeofenceManagerConfiguration.geofencingServiceType;
        thresholdForProcessingGeofenceEventInSeconds = otherGeofenceManagerConfiguration.thresholdForProcessingGeofenceEventInSeconds == null ? thresholdForProcessingGeofenceEventInSeconds : otherGeofenceManagerConfiguration.thresholdForProcessingGeofenceEventInSeconds;
        thresholdForShufflingNearestGeofenceRegionsInMeters = otherGeofenceManagerConfiguration.thresholdForShufflingNearestGeofenceRegionsInMeters == null ? thresholdForShufflingNearestGeofenceRegionsInMeters : otherGeofenceManagerConfiguration.thresholdForShufflingNearestGeofenceRegionsInMeters;
        shouldShowGpsGeofenceNotificationsWithinPointr = otherGeofenceManagerConfiguration.shouldShowGpsGeofenceNotificationsWithinPointr == null ? shouldShowGpsGeofenceNotificationsWithinPointr : otherGeofenceManagerConfiguration.shouldShowGpsGeofenceNotificationsWithinPointr;
        numberOfGeofencesToRegisterToGoogleGeofencingApi = otherGeofenceManagerConfiguration.numberOfGeofencesToRegisterToGoogleGeofencingApi == null ? numberOfGeofencesToRegisterToGoogleGeofencingApi : otherGeofenceManagerConfiguration.numberOfGeofencesToRegisterToGoogleGeofencingApi;
        isGpsGeofencingEnabled = otherGeofenceManagerConfiguration.isGpsGeofencingEnabled == null ? isGpsGeofencingEnabled : otherGeofenceManagerConfiguration.isGpsGeofencingEnabled;
    }

    /**
     * Copies this object and returns a new object, prevents mutating original object.
     * @return Copy of the current object.
     */
    public GeofenceManagerConfiguration copy() {
        // This is a field-by-field shallow copy that shares references. The String and boxed
        // number and Boolean values are immutable, so neither object's values can change through
        // the other. The geofencingServiceType reference is shared as is. A new field must be
        // added here and in merge, equals and hashCode. Otherwise it is dropped from copies,
        // ignored by merge, or left out of comparisons.
        GeofenceManagerConfiguration copiedGeofenceManagerConfiguration = new GeofenceManagerConfiguration();

        copiedGeofenceManagerConfiguration.exitPopupMessage = exitPopupMessage;
        copiedGeofenceManagerConfiguration.exitPushMessage = exitPushMessage;
        copiedGeofenceManagerConfiguration.notifyUrl = notifyUrl;
        copiedGeofenceManagerConfiguration.regionTimeoutInterval = regionTimeoutInterval;
        copiedGeofenceManagerConfiguration.shouldNotifyEnterExit = shouldNotifyEnterExit;
        copiedGeofenceManagerConfiguration.shouldNotifyServer = shouldNotifyServer;
        copiedGeofenceManagerConfiguration.shouldNotifyWithPopupMessage = shouldNotifyWithPopupMessage;
        copiedGeofenceManagerConfiguration.shouldNotifyWithPushMessage = shouldNotifyWithPushMessage;
        copiedGeofenceManagerConfiguration.welcomePopupMessage = welcomePopupMessage;
        copiedGeofenceManagerConfiguration.welcomePushMessage = welcomePushMessage;
        copiedGeofenceManagerConfiguration.shouldAskForWhitelistPermission = shouldAskForWhitelistPermission;
        copiedGeofenceManagerConfiguration.scanPeriodForeground = scanPeriodForeground;
        copiedGeofenceManagerConfiguration.betweenScanPeriodForeground = betweenScanPeriodForeground;
        copiedGeofenceManagerConfiguration.scanPeriodBackground = scanPeriodBackground;
        copiedGeofenceManagerConfiguration.betweenScanPeriodBackground = betweenScanPeriodBackground;
        copiedGeofenceManagerConfiguration.isAutomaticFacilitySwitchEnabled = isAutomaticFacilitySwitchEnabled;
        copiedGeofenceManagerConfiguration.geofencingServiceType = geofencingServiceType;
        copiedGeofenceManagerConfiguration.thresholdForProcessingGeofenceEventInSeconds = thresholdForProcessingGeofenceEventInSeconds;
        copiedGeofenceManagerConfiguration.thresholdForShufflingNearestGeofenceRegionsInMeters = thresholdForShufflingNearestGeofenceRegionsInMeters;
        copiedGeofenceManagerConfiguration.shouldShowGpsGeofenceNotificationsWithinPointr = shouldShowGpsGeofenceNotificationsWithinPointr;
        copiedGeofenceManagerConfiguration.numberOfGeofencesToRegisterToGoogleGeofencingApi = numberOfGeofencesToRegisterToGoogleGeofencingApi;
        copiedGeofenceManagerConfiguration.isGpsGeofencingEnabled = isGpsGeofencingEnabled;

        return copiedGeofenceManagerConfiguration;
    }

    /**
     * Gson asks this creator for the starting instance and then overwrites only the fields whose
     * keys appear in the JSON, so every key the JSON omits keeps the default set below. Without
     * this creator registered for the type, Gson would use the no-argument constructor, and every
     * omitted field would stay null because no field has an initializer.
     */
    static class GeofenceManagerConfigurationInstanceCreator implements InstanceCreator<GeofenceManagerConfiguration> {

        @Override
        public GeofenceManagerConfiguration createInstance(Type type) {
            // Worked defaults: a threshold of 120 seconds is two minutes, and 100000 meters is 100
            // km. The geofence count of 100 sits exactly at the cap, so the setter stores it
            // without a warning. The calls mutate and return this same instance, so the chain
            // yields one object.
            return (new GeofenceManagerConfiguration())
                    .withExitPopupMessage("Goodbye")
                    .withExitPushMessage("Goodbye")
                    .withNotifyUrl("/entryExit/save")
                    .withRegionTimeoutInterval(300f)
                    .withShouldNotifyEnterExit(true)
                    .withShouldNotifyServer(false)
                    .withShouldNotifyWithPopupMessage(false)
                    .withShouldNotifyWithPushMessage(true)
                    .withWelcomePopupMessage("Welcome")
                    .withWelcomePushMessage("Welcome")
                    .withShouldAskForWhitelistPermission(false)
                    .withScanPeriodForeground(1100L)
                    .withBetweenScanPeriodForeground(0L)
                    .withScanPeriodBackground(10000L)
                    .withBetweenScanPeriodBackground(300000L)
                    .withIsAutomaticFacilitySwitchEnabled(true)
                    .withGeofencingService(GeofencingServiceType.google)
                    .withThresholdForProcessingGeofenceEventInSeconds(120)
                    .withThresholdForShufflingNearestGeofenceRegionsInMeters(100000)
                    .withShouldShowGpsGeofenceNotificationsWithinPointr(true)
                    .withNumberOfGeofencesToRegisterToGoogleGeofencingApi(100)
                    .withIsGpsGeofencingEnabled(false)
                    ;
        }
    }
}
