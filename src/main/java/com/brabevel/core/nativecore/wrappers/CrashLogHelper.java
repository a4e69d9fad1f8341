/*
 * Loads the native library when the class is initialised and returns the native crash-log text
 * through a static method.
 */
package com.brabevel.core.nativecore.wrappers;

public class CrashLogHelper {

    static {
        System.loadLibrary("multiplatform");
    }

    public static String getCrashLoggerLogs() {
        return getDataCrashLogs();
    }

    private static native String getDataCrashLogs();

}
