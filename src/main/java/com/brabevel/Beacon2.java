/*
 * Holds one beacon's identity, map location and radio settings as a serializable value, with Gson
 * mapping the JSON keys id, name and uuid onto fields. The constructor packs the position into a
 * Location and accepts any major/minor values, while buildIdentifier derives a text key from a
 * major, minor and uuid without needing an instance.
 */
package com.brabevel;

import com.google.gson.annotations.SerializedName;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.positioning.model.Location;

import java.io.Serializable;

public final class Beacon2 implements Serializable {

    /**
     * Creates a beacon. An out-of-range or all-zero major/minor pair is logged but still stored.
     */
    public Beacon2(
            String beaconId,
            int facilityId,
            int mapId,
            int level,
            String name,
            String group,
            float x,
            float y,
            int major,
            int minor,
            int txPower,
            String uuid,
            boolean active
    ) {
        this.beaconId = beaconId;
        this.location = new Location(x, y, level, facilityId, mapId);
        this.name = name;
        this.group = group;
        // A valid pair has both values in 0..65535 and is not both zero; for example 70000 x 1 or
        // 0 x 0 takes the warning branch.
        if (major >= 0 && major <= 0xffff && minor >= 0 && minor <= 0xffff && (major != 0 || minor != 0)) {
            this.major = major;
            this.minor = minor;
        } else {
            Plog.w("Initializing beacon with invalid major minor " + major + " x " + minor);
            this.major = major;
            this.minor = minor;
        }
        
        this.txPower = txPower;
        this.uuid = uuid;
        this.active = active;
    }

    /**
     * Returns a string representation of the beacon
     * @return string.
     */
    @Override
    public final String toString() {
        return "major : " + this.major + ", minor : " + this.minor 
        		+ ", uuid : " + this.uuid
                + " x : " + this.location.getX() 
                + ", y : " + this.location.getY() 
                + ", level : " + this.location.getLevel();
    }
    
    public static String buildIdentifier(int major, int minor, String uuid)   {
        // Each value is narrowed to a signed 16-bit short first, so values above 32767 wrap
        // negative: (40000, 5, "ABC") gives "m-25536_m5_uuid(abc)"; a null uuid throws
        // NullPointerException.
        return "m" + (int)((short)major) + "_m" + (int)((short)minor) + "_uuid(" + uuid.toLowerCase() + ")";
    }

    public Location location;

    @SerializedName("id")
    private String beaconId;
    private String group;
    private int txPower;

    @SerializedName("name")
    private String name;
    @SerializedName("uuid")
    public String uuid;

    private boolean active;
    public int major;
    public int minor;
}
