package com.brabevel;

/**
 * The type Wall types.
 */
public final class WallTypes {
    private static String WALL = "wall";
    private static String PERMANENT_WALL = "permanentwall";
    private static String SOLID_WALL = "solidwall";
    private static String TRANSPARENT_WALL = "transparentwall";

    /**
     * method to recognize if the wall is transparent
     * @param wallType wall type name; whitespace, dashes and underscores are ignored
     * @return if wallType is "transparent wall"
     */
    public static boolean isTransparentWall(String wallType) {
        // Strips whitespace, hyphens and underscores, then ignores case, so "Transparent_Wall"
        // matches. A null wallType throws.
        return wallType.replaceAll("[\\s\\-\\_]", "").equalsIgnoreCase(TRANSPARENT_WALL);
    }
}
