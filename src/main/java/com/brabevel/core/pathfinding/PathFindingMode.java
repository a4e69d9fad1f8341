package com.brabevel.core.pathfinding;

/**
 * Pathfinding mode enum
 */
public enum PathFindingMode {
    /**
     * Default pathfinding mode
     */
    NORMAL,

    /**
     * Easy pathfinding mode
     */
    EASY,

    /**
     * Accessible pathfinding mode
     */
    ACCESSIBLE;

    /**
     * None of the declared constants passes a name, so this stays null until setPathFindingMode is
     * called. Constants are singletons, so setting a name affects every user of that constant.
     */
    private String pathFindingMode;

    PathFindingMode(String pathFindingMode) {
        this.pathFindingMode = pathFindingMode;
    }

    PathFindingMode() {

    }

    /**
     * Return the pathfinding mode name.
     *
     * @return the name
     */
    public final String getName() {
        return pathFindingMode;
    }

    /**
     * Set the pathfinding mode name.
     *
     * @param pathFindingMode the name
     */
    public final void setPathFindingMode(String pathFindingMode) {
        this.pathFindingMode = pathFindingMode;
    }

    /**
     * Get PathFindingMode based on provided string.
     *
     * @param text String describing mode.
     *
     * @return PathFindingMode object.
     */
    public static PathFindingMode fromString(String text) {

        // Null or unmatched text falls back to NORMAL. While names are still null,
        // the constant name itself is used for the comparison.
        if (text != null) {
            for (PathFindingMode markerMode : PathFindingMode.values()) {

                // ignore case in mode name comparison
                if (text.equalsIgnoreCase(markerMode.pathFindingMode) || text.equalsIgnoreCase(markerMode.name())) {
                    return markerMode;
                }
            }
        }

        return NORMAL;
    }
}
