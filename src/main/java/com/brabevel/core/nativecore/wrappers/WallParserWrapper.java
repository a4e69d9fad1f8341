/*
 * Collects walls from values passed in during parseWallJson. Corners are added to the current
 * corners list, and populateWallObject hands that list to each new Wall. newCornersList must run
 * before populateCorners, and again between walls, if each wall is to get its own list. Otherwise
 * corners is null at first, and later walls share one list.
 */
package com.brabevel.core.nativecore.wrappers;

import com.brabevel.core.dataaccess.models.wall.Corner;
import com.brabevel.core.dataaccess.models.wall.Wall;

import java.util.ArrayList;
import java.util.List;

public class WallParserWrapper {
    private List<Wall> wallArrays = new ArrayList<>();
    private List<Corner> corners;

    public void populateWallObject(final int id, final String title, final int type, final int styleId, final int level) {
        // The numeric ID is stored as its decimal string. The current corners list is passed as it
        // is, without copying.
        final Wall wall = new Wall(Integer.toString(id), title, type, styleId, level, corners);
        wallArrays.add(wall);
    }

    public void newCornersList() {
        corners = new ArrayList<>();
    }

    public void populateCorners(final float x, final float y) {
        final Corner corner = new Corner();
        corner.setX(x);
        corner.setY(y);
        corners.add(corner);
    }

    private native void parseWallJson0(String json);

    public void parseWallJson(String json) {
        final List<?> wallArraysp = wallArrays;
        if(wallArraysp != null) {
            // Replaced rather than cleared, so a list returned earlier by getWallArrays keeps its
            // walls after the next parse.
            wallArrays = new ArrayList<>();
        }

        final List<?> cornersp = corners;
        if(cornersp != null) {
            // Replaced with a fresh list, so walls from an earlier parse keep their corners.
            corners = new ArrayList<>();
        }

        parseWallJson0(json);
    }

    /**
     * Returns the live list that later populateWallObject calls add to.
     */
    public List<Wall> getWallArrays() {
        return wallArrays;
    }

    static {
        System.loadLibrary("multiplatform");
    }
}
