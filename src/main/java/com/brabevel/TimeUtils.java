package com.brabevel;

/**
 * The type Time utils.
 */
public class TimeUtils {


    /**
     * Gets the elapsed time in milliseconds since epoch (midnight January 1, 1970 Greenwhich Mean Time). May be adjusted.
     * This is a wrapper function for the java method: System.currentTimeMillis() . Use this function if you need an elapsed time in milliseconds values. (Can be used as POSIX time after rounding off.)
     * @return the current time in milliseconds of epoch. (CANNOT BE USED FOR TIME INTERVAL MEASUREMENT)
     */
    public static long getCurrentTimeMillis(){ return System.currentTimeMillis(); }
}
