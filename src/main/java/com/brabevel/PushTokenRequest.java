package com.brabevel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Push token request.
 */
public class PushTokenRequest {

    /**
     * Push token.
     */
    @Expose
    @SerializedName("PushToken")
    private String pushToken;

    /**
     * Constructor.
     * @param pushToken Push token.
     */
    public PushTokenRequest(String pushToken) {
        // Gson writes this field as the JSON key "PushToken".
        this.pushToken = pushToken;
    }
}
