package com.brabevel;

/**
 * A scanned iBeacon: major, minor and the upper-case UUID, as IBeaconParser reads them.
 */
public class Beacon {
    public final short major;
    public final short minor;
    public final String uuid;
    /**
     * The lookup key of this beacon, in the form of the stored beacons' identifier:
     * "m&lt;major&gt;_m&lt;minor&gt;_uuid(&lt;lower-case uuid&gt;)".
     */
    public final String identifier;

    public Beacon(short major, short minor, String uuid) {
        this.major = major;
        this.minor = minor;
        this.uuid = uuid;
        this.identifier = "m" + (int) major + "_m" + (int) minor + "_uuid(" + (uuid == null ? "" : uuid.toLowerCase()) + ")";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Beacon && identifier.equals(((Beacon) o).identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        return identifier;
    }
}
