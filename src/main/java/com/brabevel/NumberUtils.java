/*
 * Compares doubles with a fixed absolute tolerance of 1E-10.
 */
package com.brabevel;

public final class NumberUtils {
    public static boolean approxEquals(double x, double y) {
        return (Math.abs(x - y) < 1E-10);
    }
}
