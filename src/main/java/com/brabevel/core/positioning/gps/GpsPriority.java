/*
 * Power and accuracy levels for GPS requests, with their serialized names.
 */
package com.brabevel.core.positioning.gps;

import com.google.gson.annotations.SerializedName;

public enum GpsPriority
{
    @SerializedName("noPower")
    noPower,

    @SerializedName("balancedPower")
    balancedPower,

    @SerializedName("highAccuracy")
    highAccuracy
}
