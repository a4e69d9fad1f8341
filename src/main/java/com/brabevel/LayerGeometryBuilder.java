/*
 * Turns walls into one merged outline per level. build first groups the polygons of
 * non-transparent walls by level, scaling each corner by the facility's map size in meters. It
 * then unions each level's polygons into shapesByLevel. shapesByLevel stays null until build runs,
 * and each build starts from fresh maps.
 */
package com.brabevel;

import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.FacilityConfiguration;
import com.brabevel.core.dataaccess.models.wall.Corner;
import com.brabevel.core.dataaccess.models.wall.Wall;
import com.brabevel.core.dependencyinjection.Injector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class LayerGeometryBuilder {
    private List<Wall> walls;
    private HashMap<Integer, List<Shape>> wallsByLevel;
    public HashMap<Integer, Shape> shapesByLevel;
    private CoreConfiguration coreConfiguration = Injector.findObjectForClass(CoreConfiguration.class);

    public LayerGeometryBuilder(List<Wall> walls) {
        this.walls = walls;
    }

    public final void build() {
        wallsByLevel = new HashMap<>();
        shapesByLevel = new HashMap<>();

        groupWallsByLevel();
        unionPerLevel();
    }

    private void groupWallsByLevel() {
        for (Wall wall : walls) {
            int level = wall.getLevel();

            List<Shape> wallShapes = (wallsByLevel.containsKey(level)) ?
                    wallsByLevel.get(level) :
                    new ArrayList<>();

            // Transparent walls add no polygon, so a level whose walls are all transparent gets no
            // entry in either map.
            if (!WallTypes.isTransparentWall(wall.getType())) {
                Shape polygon = new PolygonShape();
                for (Corner corner : wall.getCorners()) {
                    FacilityConfiguration facilityConfiguration = coreConfiguration.getFacilityConfiguration();
                    // Without a facility configuration no corner is added, yet the empty polygon
                    // is still stored for its level.
                    if (facilityConfiguration != null) {
                        polygon.addPoint(corner.getX() * facilityConfiguration.getMapWidthMeters().floatValue(),
                                corner.getY() * facilityConfiguration.getMapHeightMeters().floatValue());
                    }
                }
                wallShapes.add(polygon);
                wallsByLevel.put(level, wallShapes);
            }
        }
    }

    private void unionPerLevel() {
        for (int level : wallsByLevel.keySet()) {
            // Starts from an empty shape and folds each polygon in with union, keeping the shape
            // that union returns.
            Shape shape = new PolygonShape();
            for (Shape polygon : wallsByLevel.get(level)) {
                shape = shape.union(polygon);
            }
            shapesByLevel.put(level, shape);
        }
    }
}
