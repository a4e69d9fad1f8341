/*
 * Decodes a beacon's position straight from its major and minor values, with no lookup. The two
 * 16-bit values form one 32-bit word, which may be bit-reversed within each nibble and is then
 * XORed with a key and split into fields. The top ten bits give X and the next ten give Y, each as
 * a fraction of 1024, bits 4 to 11 give a signed floor, and the low four bits mark validity. Each
 * constructor registers the new instance as the BeaconCodec in ObjectFactory.
 */
package com.brabevel;

import com.brabevel.core.dependencyinjection.ObjectFactory;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.models.Facility;

/**
 * Default beacon decoder.
 */
@Singleton
public class DefaultBeaconCodec implements BeaconCodec {

    private int xorKey;
    private boolean reverseBits;

    private static final String logTag = DefaultBeaconCodec.class.getSimpleName();
    private static final char[] hexDigits = "0123456789abcdef".toCharArray();

    public DefaultBeaconCodec(int xorKey, boolean reverseBits) {
        ObjectFactory.mapClassToObject(BeaconCodec.class, this);
        this.xorKey = xorKey;
        this.reverseBits = reverseBits;
    }

    public DefaultBeaconCodec(int xorKey) {
        this(xorKey, false);
    }

    public DefaultBeaconCodec() {
        // With key 0 and no reversal, the XOR leaves the word unchanged, so the fields are read
        // directly from major and minor.
        this(0);
    }

    @Override
    public BeaconLocation decode(Beacon beacon) {
        final BeaconLocation location = new BeaconLocation();

        // Combine major and minor into one 32-bit word
        int data = (( beacon.major) << 16) | (( beacon.minor) & 0xFFFF);

        // Reverse the bit order within each nibble
        if (reverseBits) {
            data = (((data & 0xAAAAAAAA) >>> 1) | ((data & 0x55555555) << 1));
            data = (((data & 0xCCCCCCCC) >>> 2) | ((data & 0x33333333) << 2));
        }

        data ^= xorKey;

        // Bit 11 is the sign bit of the 8-bit floor value
        final int floor;
        // If the low 12 bits are 0xFFF, bit 11 is set, so the OR fills bit 7 and up and the floor
        // becomes -1. With 0x01F, bit 11 is clear and the floor is 1.
        if ((( data >> 11) & 0x1) == 0) {
            floor = (( data >> 4) & 0xFF);
        } else {
            floor = (( data >> 4) | 0xFFFFFF80);
        }

        // Example: major 0x4000 and minor 0x001F give the word 0x4000001F, so X is 256/1024 =
        // 0.25, Y is 0, floor is 1 and valid is true. Each coordinate lies from 0 up to 1023/1024.
        location.posX = ((( data >> 22) & 0x3ff) / Math.pow(2, 10));
        location.posY = ((( data >> 12) & 0x3ff) / Math.pow(2, 10));
        location.floor = (short) floor;

        // The location is valid when the lowest four bits are all set
        location.valid = ((( data) & 0xf) == 0xf);

        return location;
    }

    @Override
    public Facility getFacility(Beacon beacon) {
        // Every beacon maps to facility 0 here; StoredBeaconCodec overrides this with a lookup.
        return new Facility(0);
    }

    @Override
    public String toString() {
        String key = String.valueOf(xorKey);
        // Only the first two characters of the decimal key appear, so 12345 shows as "12" and -5
        // as "-5".
        if (key.length() > 2) {
            key = key.substring(0, 2);
        }
        return "Default codec (" + key + ")";
    }
}
