/*
 * Immutable carrier of five device description strings, all set once by the constructor with no
 * checks, so any of them may be null or empty; it exposes no getters.
 */
package com.brabevel;

/**
 * Body of the device registration request (Gson).
 */
public class DeviceInfoRequest {

    private final String deviceIdentifier;
    private final String platform;
    private final String osVersion;
    private final String manufacturer;
    private final String model;

    public DeviceInfoRequest(String deviceIdentifier, String platform, String osVersion, String manufacturer, String model) {
        this.deviceIdentifier = deviceIdentifier;
        this.platform = platform;
        this.osVersion = osVersion;
        this.manufacturer = manufacturer;
        this.model = model;
    }
}
