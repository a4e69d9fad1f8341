/*
 * Wraps a license key string, which Gson maps to and from the JSON field "key".
 */
package com.brabevel.core.license;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LicenseKey {

    @SerializedName("key")
    @Expose
    private String licenseKey;

    public LicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getLicenseKey(){
        return licenseKey;
    }
}
