/*
 * Debug tool names, each mapped by Gson to a lowercase JSON string such as "walls".
 */
package com.brabevel.core.map;

import com.google.gson.annotations.SerializedName;

public enum DebugTool {
    @SerializedName("joystick")
    Joystick,

    @SerializedName("beacons")
    Beacons,

    @SerializedName("walls")
    Walls,

    @SerializedName("nodes")
    Nodes,

    @SerializedName("clones")
    Clones
}
