/*
 * Forwards maintenance actions to three native functions in the "multiplatform" library: creating
 * a manager from server address, credentials and a session ID, adding one beacon reading, and
 * sending the collected readings to the server. The Java side keeps no state and enforces no order
 * between these calls. Any order the native side needs must be kept by the caller.
 */
package com.brabevel.core.nativecore.wrappers;

public class MaintenanceHelper {
    static {
        System.loadLibrary("multiplatform");
    }

    public static void createNativeMaintenanceManager(final String serverAddress, final String userName, final String password, final String sessionID) {
        // Call the native method
        createMaintenanceManager(serverAddress, userName, password, sessionID);
    }

    /**
     * The reading's date arrives as three separate ints, day, then month, then year, and keeps
     * that order in the native call. Position, accuracy and heading stay floats and are not
     * converted.
     */
    public static void uploadMaintenanceDataToNative(final int major, final int minor, final float x, final float y, final int floorId,
                                                     final int zoneId, final int mapId, final float accuracy, final float heading,
                                                     final int timeStampDay, final int timeStampMonth, final int timeStampYear,
                                                     final String userName, final String mac) {
        // Call the native method with parameters
        uploadBeaconData(major, minor, x, y,
                floorId, zoneId, mapId,
                accuracy, heading, timeStampDay,
                timeStampMonth, timeStampYear,
                userName, mac);
    }

    public static void sendBeaconDataToNativeToSendToServer() {
        // Call the native method
        sendBeaconDataToServer();
    }

    /**
     * These native signatures must match the native symbols exactly. Any change in name or
     * parameter types breaks the JNI binding at call time.
     */
    private static native void createMaintenanceManager(final String serverAddress, final String userName, final String password,
                                                        final String sessionID);
    private static native void uploadBeaconData(final int major, final int minor, final float x, final float y,
                                                final int floorId, final int zoneId, final int mapId,
                                                final float accuracy, final float heading, final int timeStampDay,
                                                final int timeStampMonth, final int timeStampYear,
                                                final String userName, final String mac);
    private static native void sendBeaconDataToServer();
}
