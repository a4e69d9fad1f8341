/*
 * Decides, for each POI marker on the map's marker layout, whether its icon and its label are
 * shown, so that shown markers do not overlap each other or run off the screen. filterPOIViews
 * rebuilds visibleIcons and poiViewRectsMap on every call. It places the route destination or
 * selected POI first with a bottom label, then accepts the other icons in child order when they
 * are in zoom range and clear of icons already accepted, and finally places labels by trying
 * bottom, right and left. The overlap helpers read those two shared collections, so they only give
 * meaningful answers during or after a filterPOIViews pass. All hit rectangles can be transformed
 * by the map rotation before they are compared.
 */
package com.brabevel.core.map;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.dataaccess.models.poi.ZoomLevel;
import com.brabevel.core.management.PathManager;
import com.brabevel.core.management.PoiManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.map.ui.BasePointrMapView;
import com.brabevel.core.map.ui.POIView;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.poi.models.PoiContainer;
import com.qozix.tileview.markers.MarkerLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POIViewFilter {

    private String TAG = POIViewFilter.class.getSimpleName();
    private BasePointrMapView map;
    private final MarkerLayout markerLayout;

    /**
     * Rewritten at the start of every filterPOIViews call from the current route destination or
     * selected POI, so a value passed to setSelectedView lasts only until the next filtering pass.
     */
    POIView selectedView = null;

    /**
     * Snapshot of one view's icon hit rectangle and its three candidate label rectangles, taken
     * once per filtering pass and, when the map is rotated, already transformed so that all
     * comparisons use the same frame.
     */
    class PoiViewRects {
        POIView poiView;
        Rect iconRect;
        Rect rightRect;
        Rect bottomRect;
        Rect leftRect;

        public PoiViewRects(POIView v, int rotationDegrees) {
            poiView = v;
            iconRect = poiView.getIconHitRect();
            rightRect = poiView.getLabelHitRect(POIView.LabelLocation.right);
            bottomRect = poiView.getLabelHitRect(POIView.LabelLocation.bottom);
            leftRect = poiView.getLabelHitRect(POIView.LabelLocation.left);

            // With zero rotation the rectangles are used as the view reports them; otherwise each
            // is transformed around the view's own pivot point.
            if (rotationDegrees != 0) {
                Point center = v.getPivotPoint();
                iconRect = getRotatedRect(iconRect, center, rotationDegrees);
                rightRect = getRotatedRect(rightRect, center, rotationDegrees);
                bottomRect = getRotatedRect(bottomRect, center, rotationDegrees);
                leftRect = getRotatedRect(leftRect, center, rotationDegrees);
            }
        }

        /**
         * Returns the stored rectangle for right, bottom or left, and null for any other location.
         */
        public Rect getLabelRect(POIView.LabelLocation LabelLocation) {
            switch (LabelLocation) {
                case right:
                    return rightRect;
                case bottom:
                    return bottomRect;
                case left:
                    return leftRect;
            }

            return null;
        }
    }



    /**
     * Views whose icons were accepted in the current pass, in acceptance order, with the selected
     * view first when there is one; each later icon and every label is checked only against the
     * views listed here.
     */
    List<POIView> visibleIcons;

    /**
     * Hit rectangles for the selected view and every view that passed the zoom check in the
     * current pass; lookups for any other view return null.
     */
    Map<POIView, PoiViewRects> poiViewRectsMap;


    public POIViewFilter(BasePointrMapView mapView) {
        map = mapView;
        markerLayout = mapView.getMarkerLayout();
    }

    public void setSelectedView(View view) {
        if (view instanceof POIView)
            selectedView = (POIView)view;
        else
            selectedView = null;
    }

    /**
     * Compares enum ordinals inclusively, so a POI whose min and max levels have ordinals 1 and 3
     * passes at ordinals 1, 2 and 3 and fails at 0 or 4. The view's drawable must be a Poi for the
     * cast to succeed.
     */
    private boolean checkPOICanBeVisible(POIView view, ZoomLevel zoomLevel) {
        Poi drawable = (Poi) view.getDrawable();
        ZoomLevel maxZoomLevel = drawable.getMaxZoomLevel();
        ZoomLevel minZoomLevel = drawable.getMinZoomLevel();

        return zoomLevel.ordinal() >= minZoomLevel.ordinal() && zoomLevel.ordinal() <= maxZoomLevel.ordinal();
    }

    public void filterPOIViews() {
        filterPOIViews(0);
    }

    public void filterPOIViews(int rotationDegrees) {
        // A rotation of -999 is handled the same as no rotation.
        if (rotationDegrees == -999)
            rotationDegrees = 0;

        int poiViews = markerLayout.getChildCount();
        // Half the child count is only an initial capacity for the list.
        visibleIcons = new ArrayList<>(poiViews / 2);
        poiViewRectsMap = new HashMap<>();

        ZoomLevel zoomLevel = map.getCurrentZoomLevel();

        // The selected view is placed before any other view, so it gets its icon and a bottom
        // label unconditionally, and the icons and labels of the other views are then checked
        // against it.
        setSelectedView(getCurrentlySelectedPoiView());

        if (selectedView != null) {
            selectedView.setIconVisible();
            visibleIcons.add(selectedView);

            poiViewRectsMap.put(selectedView, new PoiViewRects(selectedView, rotationDegrees));
            selectedView.setLabelVisible(POIView.LabelLocation.bottom);
        }

        // Children are visited in layout order, so when two icons overlap the earlier child keeps
        // its icon and the later one is hidden.
        for (int i = 0; i <  poiViews; ++i) {
            View v = markerLayout.getChildAt(i);

            if (v instanceof POIView) {
                POIView poiView = (POIView) v;
                if (poiView == selectedView)
                    continue;

                // A view outside its zoom range gets no entry in poiViewRectsMap and falls through
                // to hide its icon, as does a view whose icon overlaps one already accepted.
                if (checkPOICanBeVisible(poiView, zoomLevel)) {
                    poiViewRectsMap.put(poiView, new PoiViewRects(poiView, rotationDegrees));

                    if (canIconOfPOIBeVisible(poiView)) { // If icon can be visible, try to place label
                        poiView.setIconVisible();
                        visibleIcons.add(poiView);
                        continue;
                    }
                }

                poiView.setIconInvisible();
            }
        }

        Plog.v("visibleMarker count=" + visibleIcons.size());

        // Labels are placed in the same order as the icons were accepted. A label that is already
        // shown is first kept at its current location if that still fits, so labels do not jump
        // between passes; otherwise bottom, right and left are tried in that order.
        for (POIView poiView : visibleIcons) {
            if (poiView == selectedView)
                continue;

            // When none of the three locations fits, the label is simply left hidden.
            if (poiView.labelVisible == false) { // try to place label if it isn't visible
                if (canLabelOfPOIBeVisibleAt(poiView, POIView.LabelLocation.bottom, rotationDegrees)) {
                    poiView.setLabelVisible(POIView.LabelLocation.bottom);
                    continue;
                }

                if (canLabelOfPOIBeVisibleAt(poiView, POIView.LabelLocation.right, rotationDegrees)) {
                    poiView.setLabelVisible(POIView.LabelLocation.right);
                    continue;
                }

                if (canLabelOfPOIBeVisibleAt(poiView, POIView.LabelLocation.left, rotationDegrees)) {
                    poiView.setLabelVisible(POIView.LabelLocation.left);
                    continue;
                }
            } else { // if label is visible, check if it can still be visible, otherwise hide.
                POIView.LabelLocation labelLocation = poiView.getLabelLocation();

                if (canLabelOfPOIBeVisibleAt(poiView, labelLocation, rotationDegrees)) {
                    continue;
                }

                if (canLabelOfPOIBeVisibleAt(poiView, POIView.LabelLocation.bottom, rotationDegrees)) {
                    poiView.setLabelVisible(POIView.LabelLocation.bottom);
                    continue;
                }

                if (canLabelOfPOIBeVisibleAt(poiView, POIView.LabelLocation.right, rotationDegrees)) {
                    poiView.setLabelVisible(POIView.LabelLocation.right);
                    continue;
                }

                if (canLabelOfPOIBeVisibleAt(poiView, POIView.LabelLocation.left, rotationDegrees)) {
                    poiView.setLabelVisible(POIView.LabelLocation.left);
                    continue;
                }

                // Reached only when neither the current location nor any of the three candidates
                // fits.
                poiView.setLabelInvisible();
            }
        }
    }

    /**
     * Rejects the icon if it overlaps the selected view's bottom label or the icon of any other
     * view in visibleIcons that is marked visible. Since visibleIcons holds only views accepted
     * earlier in this pass, the result depends on the order in which views are checked.
     */
    private boolean canIconOfPOIBeVisible(POIView poiView) {
        Rect iconRect = poiViewRectsMap.get(poiView).iconRect;

        if (selectedView != null) {
            Rect bottomRect = poiViewRectsMap.get(selectedView).getLabelRect(POIView.LabelLocation.bottom);

            if (Rect.intersects(iconRect, bottomRect)) {
                return false;
            }
        }

        for (POIView ov : visibleIcons) {
            if (ov == poiView || !ov.iconVisible)
                continue;

            if (Rect.intersects(iconRect, poiViewRectsMap.get(ov).iconRect)) {
               return false;
            }
        }

        return true;
    }

    /**
     * Rejects the label if it overlaps the strips around the screen edges, or the icon or shown
     * label of any other visible view. Views later in visibleIcons whose labels are still shown
     * from the previous pass also count, so a label placed earlier in a pass cannot take the place
     * of one that is still visible.
     */
    private boolean canLabelOfPOIBeVisibleAt(POIView poiView, POIView.LabelLocation LabelLocation, int rotationDegrees) {
        Rect labelRect = poiViewRectsMap.get(poiView).getLabelRect(LabelLocation);

        if (isViewIntersectsBoundaries(labelRect, rotationDegrees)) {
            return false;
        }

        for (POIView ov : visibleIcons) {
            if (ov == poiView || !ov.iconVisible)
                continue;

            if (Rect.intersects(labelRect, poiViewRectsMap.get(ov).iconRect)) {
                return false;
            }

            if (ov.labelVisible && Rect.intersects(labelRect, poiViewRectsMap.get(ov).getLabelRect(ov.getLabelLocation()))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds four strips, each 200 units deep, lying just outside the left, right, bottom and top
     * edges of the marker layout, transforms each with getRotatedRect around the layout center,
     * and reports whether innerRect overlaps any of them. Rect.intersects needs a real overlap, so
     * a rectangle that only shares an edge with a strip is not reported.
     */
    public boolean isViewIntersectsBoundaries(Rect innerRect, int rotationDegrees) {
        int height = markerLayout.getHeight();
        int width = markerLayout.getWidth();
        int margin  = 200;

        Rect hitRect;
        Point center = new Point(width/2, height/2);

        // check left of screen
        hitRect = new Rect(-margin, 0, 0, height);
        hitRect = getRotatedRect(hitRect, center, rotationDegrees);
        if (Rect.intersects(innerRect, hitRect)) {
            return true;
        }

        // check right of screen
        hitRect = new Rect(width, 0, width + margin, height);
        hitRect = getRotatedRect(hitRect, center, rotationDegrees);
        if (Rect.intersects(innerRect, hitRect)) {
            return true;
        }

        // check bottom of screen
        hitRect = new Rect(0, height, width, height+margin);
        hitRect = getRotatedRect(hitRect, center, rotationDegrees);
        if (Rect.intersects(innerRect, hitRect)) {
            return true;
        }

        // check top of screen
        hitRect = new Rect(0, -margin, width, 0);
        hitRect = getRotatedRect(hitRect, center, rotationDegrees);
        if (Rect.intersects(innerRect, hitRect)) {
            return true;
        }

        return false;
    }

    // Rotates the corners around the center, then back around the origin
    private Rect getRotatedRect(Rect rotatedRect, Point center, int rotationDegrees) {
        // Only the left-top and right-bottom corners are mapped, and the result is the rectangle
        // they span. The two rotations by opposite angles cancel apart from a shift: with center
        // (100, 0) and 180 degrees, the corner (100, 0) stays at (100, 0) and then goes to (-100,
        // 0), so the whole rectangle moves 200 units left without changing size, up to truncation.
        Point anchor = new Point(0, 0);
        Point leftTop = rotatePoint(
                center,
                new Point(rotatedRect.left, rotatedRect.top),
                rotationDegrees);
        leftTop = rotatePoint(anchor, leftTop, -rotationDegrees);

        Point rightBottom = rotatePoint(
                center,
                new Point(rotatedRect.right, rotatedRect.bottom),
                rotationDegrees);
        rightBottom = rotatePoint(anchor, rightBottom, -rotationDegrees);

        return new Rect(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y);
    }

    /**
     * Applies the standard rotation matrix to the offset from centerPoint, positive degrees
     * turning from +x towards +y, and truncates each coordinate toward zero. For example, (10, 0)
     * around (0, 0) by 90 degrees gives x of about 6e-16, which truncates to 0, and y of 10, so
     * the result is (0, 10).
     */
    private Point rotatePoint(Point centerPoint, Point initialPoint, int degrees) {
        double rad = Math.toRadians(degrees);
        int x1 = initialPoint.x - centerPoint.x;
        int y1 = initialPoint.y - centerPoint.y;

        int x2 = (int) (x1 * Math.cos(rad) - y1 * Math.sin(rad));
        int y2 = (int) (x1 * Math.sin(rad) + y1 * Math.cos(rad));

        int x = x2 + centerPoint.x;
        int y = y2 + centerPoint.y;

        return new Point(x, y);
    }

    /**
     * Prefers the current route destination and falls back to the first POI of the selected
     * container only when there is no destination and the container reports itself valid. Returns
     * null when neither exists, otherwise the map's visible view for that POI; setSelectedView
     * turns anything that is not a POIView into null.
     */
    private View getCurrentlySelectedPoiView() {

        PathManager pathManager = Pointr.getPointr().getPathManager();
        PoiManager poiManager = Pointr.getPointr().getPoiManager();

        Poi destination = null;

        if (pathManager != null) {
            destination = pathManager.getCurrentDestinationPoi();
        }

        if (destination == null) {
            if (poiManager != null) {
                PoiContainer poiContainer = poiManager.getSelectedPoi();

                if (poiContainer != null && poiContainer.isContainerValid()) {
                    Poi poi = (Poi) poiContainer.getPoiList().get(0);
                    destination = poi;
                }
            }
        }

        if (destination == null) {
            return null;
        }

        return map.getVisibleViewForDrawable(destination);
    }
}
