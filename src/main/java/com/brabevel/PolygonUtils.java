package com.brabevel;

import com.brabevel.core.dataaccess.datamanager.models.Point;
import com.brabevel.core.positioning.model.Position;

import java.util.List;

public class PolygonUtils {

    private static final String logTag = PolygonUtils.class.getSimpleName();

    /**
     * Check if an arbitrary point is inside an arbitrary polygon using the PNPOLY algorithm.
     *
     * @param position A position to check for inclusion with the Polygon.
     * @param polygon A List<{@link com.brabevel.core.dataaccess.datamanager.models.Point}>
     *                containing all the vertices describing the polygon.
     * @return Whether the given position is INSIDE the given polygon.
     * */
    public static boolean isInsidePolygon(Position position, List<Point> polygon){
        boolean inside = false;

        // j starts at the last vertex, so the first edge tested is the closing edge from last to
        // first.
        int i, j = polygon.size() -1;
        for (i=0; i<polygon.size(); i++) {

            // An edge counts only if it straddles the point's y. That check also guarantees the
            // divisor below is non-zero. Each edge crossed to the right of the point toggles the
            // result, and an odd count means inside.
            if (((polygon.get(i).getY() > position.getY()) != (polygon.get(j).getY() > position.getY())) &&
                    (position.getX() <
                            ((polygon.get(j).getX()-polygon.get(i).getX()) *
                                    (position.getY()-polygon.get(i).getY()) /
                                    (polygon.get(j).getY()-polygon.get(i).getY()) +
                                    polygon.get(i).getX()))
                    )
                inside = !inside;

            j = i;
        }
        // An empty polygon returns false.
        return inside;
    }
}
