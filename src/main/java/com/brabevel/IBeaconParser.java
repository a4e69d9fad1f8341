/*
 * Extracts major, minor and UUID from raw advertisement bytes. It looks for the four-byte iBeacon
 * prefix at offsets 0 to 5 and reads fixed positions after it. It returns null when no prefix is
 * found. Otherwise it builds a Beacon whose UUID is formatted as uppercase 8-4-4-4-12 hex.
 */
package com.brabevel;

/**
 * A class for parsing iBeacons.
 */
public class IBeaconParser {
    private static final String logTag = IBeaconParser.class.getName();
    private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    public static Beacon parse(final byte[] recordData) {

        int startByte = 0;
        boolean patternFound = false;
        // The bound keeps the whole 24-byte block (prefix, 16-byte UUID, major, minor) inside the
        // array. Arrays shorter than 24 bytes are never scanned and yield null.
        while (startByte <= 5 && startByte + 23 < recordData.length) {
            if (((int) recordData[startByte] & 0xff) == 0x4c
                    && ((int) recordData[startByte + 1] & 0xff) == 0x00
                    && ((int) recordData[startByte + 2] & 0xff) == 0x02
                    && ((int) recordData[startByte + 3] & 0xff) == 0x15) { // Identifies an
                // iBeacon
                patternFound = true;
                break;
            }
            startByte++;
        }

        if (!patternFound) {
            return null;
        }

        // Both values are big-endian, so bytes 0x01 0x02 give 258.
        int majorVal = ((int) recordData[startByte + 20] & 0xff) * 0x100
                + ((int) recordData[startByte + 21] & 0xff);
        int minorVal = ((int) recordData[startByte + 22] & 0xff) * 0x100
                + ((int) recordData[startByte + 23] & 0xff);

        byte[] uuid = new byte[16];
        // The UUID is the 16 bytes right after the prefix, and major and minor follow it.
        System.arraycopy(recordData, startByte + 4, uuid, 0, 16);

        char[] hexChars = new char[16*2];
        for ( int j = 0; j < uuid.length; j++ ) {
            int curByte = uuid[j] & 0xFF;
            hexChars[j * 2] = hexDigits[curByte >>> 4];
            hexChars[j * 2 + 1] = hexDigits[curByte & 0x0F];
        }
        String uuidString = new String(hexChars);

        String uuidFormatted = uuidString.substring(0, 8) + '-' +
            uuidString.substring(8, 12) + '-' +
            uuidString.substring(12, 16) + '-' +
            uuidString.substring(16, 20) + '-' +
            uuidString.substring(20, 32);

        // The short casts turn values above 32767 negative, so 0xFFFF becomes -1;
        // StoredBeaconCodec adds 65536 back before its lookup.
        return new Beacon((short)majorVal, (short)minorVal, uuidFormatted.toUpperCase());
    }
}
