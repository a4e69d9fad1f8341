package com.brabevel.core.map.ui;

import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Copy-on-write storage means the lookups iterate a snapshot, so concurrent add or remove calls do
 * not disturb them. Views that are equal are stored only once.
 */
public class DrawablePointViewSet {

    private final static String TAG = DrawablePointViewSet.class.getSimpleName();

    private CopyOnWriteArraySet<DrawablePointView> drawablePointViewSet;

    public DrawablePointViewSet() {
        drawablePointViewSet = new CopyOnWriteArraySet<>();
    }

    public void add(DrawablePointView view) {
        drawablePointViewSet.add(view);
    }

    public void remove(DrawablePointView view) {
        drawablePointViewSet.remove(view);
    }

    public List<DrawablePointView> getAllDrawableViews() {
        // Returns a copy, so changing the list never changes the set.
        List<DrawablePointView> drawableViewList = new ArrayList<>(drawablePointViewSet);
        return drawableViewList;
    }

    /**
     * Giving a DrawablePointViewSet, this method looks into its collection and tries to find the DrawablePointView
     * matching the drawable provided. If it cannot be found, null will be returned.
     */
    public DrawablePointView visibleDrawablePointViewForDrawable(MapDrawable drawable) {
        // Returns the first match in set iteration order. Views without a drawable are never
        // matched.
        for (DrawablePointView view : drawablePointViewSet) {
            if (view.getDrawable() == null) {
                Plog.v("no drawable for the view.");
                continue;
            }
            if (view.getDrawable().equals(drawable)) {
                return view;
            }
        }
        return null;
    }


    /**
     * Giving a DrawablePointViewSet, this method looks into its collection and tries to find the DrawablePointView
     * matching the drawable identifier provided. If it cannot be found, null will be returned.
     */
    public DrawablePointView visibleDrawablePointViewForIdentifier(String identifier) {
        for (DrawablePointView view : drawablePointViewSet) {
            if (view.getDrawable() == null) {
                Plog.v("no drawable for the view.");
                continue;
            }
            // identifier must be non-null, because equals is called on it.
            if (identifier.equals(view.getDrawable().getIdentifier())) {
                return view;
            }
        }
        return null;
    }
}
