package com.brabevel.cordova.pointr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.almefen.unionsquare.MainActivity;
import com.almefen.unionsquare.PluginBridge;
import com.brabevel.cordova.pointr.core.activity.BasePointrMapActivity;
import com.brabevel.cordova.pointr.core.fragment.BaseContainerFragment;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.map.adapter.PoiSuggestionsAdapter;
import com.brabevel.core.map.fragment.LoadingFragment;
import com.brabevel.core.map.model.ContainerFragmentState;
import com.brabevel.core.map.model.MapMode;
import com.brabevel.core.map.ui.BasePointrMapView;
import com.brabevel.core.map.ui.POIView;
import com.brabevel.core.map.ui.PinView;
import com.brabevel.core.pathfinding.directions.PathDirection;
import com.brabevel.core.poi.models.PoiContainer;
import com.brabevel.core.poi.models.PoiGroup;
import com.brabevel.core.positioning.model.Position;
import com.brabevel.testsupport.PointrTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** showMap through the Cordova host, and what the map screen lets the user do, on the sample venue. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = PointrMapScreenTest.EndlessSetAnimationShadow.class)
public class PointrMapScreenTest {

    /**
     * Robolectric steps a view Animation frame by frame and stops an endless one after one period,
     * but it reads the repeat count of the set itself, not of its children: the pin's pulse (a set
     * of endless children) would then step without end. The set reports its children's count.
     */
    @Implements(Animation.class)
    public static class EndlessSetAnimationShadow {
        @RealObject
        private Animation real;

        @Implementation
        protected int getRepeatCount() {
            if (real instanceof AnimationSet) {
                for (Animation child : ((AnimationSet) real).getAnimations()) {
                    if (child.getRepeatCount() == Animation.INFINITE) return Animation.INFINITE;
                }
            }
            return ReflectionHelpers.getField(real, "mRepeatCount");
        }
    }

    private static final Duration FRAME = Duration.ofMillis(100);

    private ActivityController<MainActivity> host;
    private ActivityController<BasePointrMapActivity> mapScreen;
    private PluginBridge bridge;

    @Before
    public void startHost() throws Exception {
        PointrTestSupport.reset();
        // the map fragment is a process-wide singleton; the sandbox's class loader outlives a test
        ReflectionHelpers.setStaticField(BaseContainerFragment.class, "instance", null);
        // Coarse frames: the pin's endless pulse (a view Animation) is stepped frame by frame.
        ShadowChoreographer.setFrameDelay(FRAME);
        host = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = new PluginBridge(host.get());
        PointrTestSupport.useBackend(host.get());
    }

    /** The plugin's showMap starts the map activity; it is built from that very intent. */
    private ActivityController<BasePointrMapActivity> showMap() throws Exception {
        assertTrue(bridge.await(bridge.exec("PointrPlugin", "showMap", "[]"), 15000).success);
        Intent started = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(BasePointrMapActivity.class.getName(), started.getComponent().getClassName());
        mapScreen = Robolectric.buildActivity(BasePointrMapActivity.class, started).setup();
        return mapScreen;
    }

    /** Closes the screens, as leaving them does (the map's presenters stop listening). */
    @After
    public void closeScreens() {
        if (mapScreen != null) mapScreen.pause().stop().destroy();
        host.pause().stop().destroy();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for: " + what);
    }

    private static int visiblePois(BasePointrMapView map) {
        int count = 0;
        for (int i = 0; i < map.getMarkerLayout().getChildCount(); i++) {
            View child = map.getMarkerLayout().getChildAt(i);
            if (child instanceof POIView && child.getVisibility() == View.VISIBLE) count++;
        }
        return count;
    }

    /** The relative map coordinates at the middle of the viewport. */
    private static double[] viewportCentre(BasePointrMapView map) {
        return new double[]{(map.getScrollX() + map.getWidth() / 2.0) / (map.getBaseWidth() * map.getScale()),
                (map.getScrollY() + map.getHeight() / 2.0) / (map.getBaseHeight() * map.getScale())};
    }

    private static boolean hasPin(BasePointrMapView map) {
        for (int i = 0; i < map.getMarkerLayout().getChildCount(); i++) {
            if (map.getMarkerLayout().getChildAt(i) instanceof PinView) return true;
        }
        return false;
    }

    /** Saves what the activity shows as a PNG beside the test classes (in the build dir). */
    static File screenshot(android.app.Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // robolectric.properties sits in the build dir's test-classes
        File buildDir = new File(PointrMapScreenTest.class.getClassLoader().getResource("robolectric.properties").toURI())
                .getParentFile().getParentFile();
        File png = new File(buildDir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    @Test
    public void beforeRunningTheLoadingScreenShowsThenTheLicenceError() throws Exception {
        assertTrue(!bridge.await(bridge.exec("PointrPlugin", "startPointr", "[]"), 20000).success);
        // Fresh install: the licence check refuses, Pointr ends OFF. The map waits on the loading screen.
        ActivityController<BasePointrMapActivity> map = showMap();
        LoadingFragment loading = (LoadingFragment) map.get().getSupportFragmentManager()
                .findFragmentByTag(LoadingFragment.TAG);
        assertNotNull(loading);
        Pointr.getPointr().start();
        TextView text = loading.getView().findViewById(com.brabevel.core.R.id.text_loading);
        waitFor("failure text", () -> text.getText().toString().contains("Licence validation has failed"));
    }

    /**
     * Behind the licence check: startPointr and showMap; the map shows the sample venue's level 0.
     * Opened first, the map waits on the loading screen until Pointr runs.
     */
    private BasePointrMapActivity openMapAndStart(boolean mapFirst) throws Exception {
        PointrTestSupport.behindLicenceCheck(host.get());
        BasePointrMapActivity activity = null;
        if (mapFirst) {
            activity = showMap().get();
            assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(LoadingFragment.TAG));
            assertEquals(null, fragment(activity));
        }
        assertTrue(bridge.await(bridge.exec("PointrPlugin", "startPointr", "[]"), 20000).success);
        if (!mapFirst) {
            activity = showMap().get();
        }
        BasePointrMapActivity shown = activity;
        waitFor("map fragment", () -> fragment(shown) != null && fragment(shown).getView() != null);
        BasePointrMapView map = activity.findViewById(com.brabevel.core.R.id.view_map);
        waitFor("level 0 with POIs", () -> map.getCurrentLevel() == 0 && visiblePois(map) >= 3);
        return activity;
    }

    private static BaseContainerFragment fragment(BasePointrMapActivity activity) {
        return (BaseContainerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(BaseContainerFragment.class.getSimpleName());
    }

    @Test
    public void mapScreenJobs() throws Exception {
        BasePointrMapActivity activity = openMapAndStart(false);
        BaseContainerFragment fragment = fragment(activity);
        BasePointrMapView map = activity.findViewById(com.brabevel.core.R.id.view_map);

        // See the venue map: level 0 with its POI markers; then the user's pin from a position fix.
        assertEquals(ContainerFragmentState.Search, fragment.getState());
        int[] tick = {0};
        waitFor("user pin", () -> {
            // a fix every 5 frames, as the engine would send them
            if (tick[0]++ % 5 == 0) PointrTestSupport.fixAt(0.2f, 0.5f);
            return hasPin(map);
        });
        screenshot(activity, "map-screen");

        // Stop following (mode button), look elsewhere; locate-me centres on the pin again.
        activity.findViewById(com.brabevel.core.R.id.fab_change_map_mode).performClick();
        assertEquals(MapMode.Free, map.getMapModeCoordinator().getMapMode());
        map.setScale(4f);
        map.scrollToAndCenter(0.9, 0.9);
        PointrTestSupport.fixAt(0.2f, 0.5f);
        Position pin = new Position(0.2f, 0.5f, 0);
        // Previewing level 1 keeps the view where it was (the fix is on level 0); back on level 0, the map centres on the pin.
        waitFor("fix on the map", () -> map.getCurrentLocation() != null);
        map.previewLevel(1);
        waitFor("level 1 preview", () -> map.getCurrentLevel() == 1);
        assertTrue(viewportCentre(map)[0] > 0.5);
        map.previewLevel(0);
        waitFor("level 0 again", () -> map.getCurrentLevel() == 0);
        assertTrue(map.isPointVisibleInMap(pin));
        map.scrollToAndCenter(0.9, 0.9);
        View locateMe = activity.findViewById(com.brabevel.core.R.id.fab_locate_me);
        waitFor("locate-me shown", () -> locateMe.getVisibility() == View.VISIBLE);
        assertTrue(!map.isPointVisibleInMap(pin));
        double away = viewportCentre(map)[0];
        locateMe.performClick();
        // back to the pin at the locate-me zoom (on the small sample map, the map's bounds limit the centring)
        waitFor("pin back in view", () -> map.isPointVisibleInMap(pin)
                && Math.abs(viewportCentre(map)[0] - 0.2) < Math.abs(away - 0.2));
        assertEquals(MapMode.Tracking, map.getMapModeCoordinator().getMapMode());

        // Level selector: tapping level 1 shows level 1.
        RecyclerView levels = activity.findViewById(com.almefen.unionsquare.R.id.level_item_recycler_view);
        waitFor("2 levels", () -> levels.getAdapter() != null && levels.getAdapter().getItemCount() == 2);
        levels.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        levels.layout(0, 0, levels.getMeasuredWidth(), levels.getMeasuredHeight());
        String level1Name = Pointr.getPointr().getMapManager().getLevelName(1, map.getCurrentFacility().getFacilityId());
        View level1Row = null;
        for (int i = 0; i < levels.getChildCount(); i++) {
            TextView name = levels.getChildAt(i).findViewById(com.almefen.unionsquare.R.id.level_text);
            if (name.getText().toString().equals(level1Name)) level1Row = levels.getChildAt(i);
        }
        assertNotNull(level1Row);
        level1Row.performClick();
        waitFor("level 1", () -> map.getCurrentLevel() == 1);

        // Search: typing shows matching suggestions; choosing one selects it and previews the route.
        AutoCompleteTextView search = activity.findViewById(com.brabevel.core.R.id.poi_search_bar);
        search.requestFocus();
        // capitalised, as a phone keyboard types it; the list of all POIs gives way to the one match
        search.setText("Coff");
        waitFor("suggestion", () -> search.getAdapter().getCount() == 1
                && "Coffee Corner".equals(((PoiGroup) search.getAdapter().getItem(0)).getName()));
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitFor("POI selected", () -> fragment.getState() == ContainerFragmentState.PoiSelected);
        assertEquals(0, map.getCurrentLevel());
        TextView distance = activity.findViewById(com.almefen.unionsquare.R.id.distance_text);
        TextView arrival = activity.findViewById(com.almefen.unionsquare.R.id.arrival_text);
        waitFor("route preview", () -> distance.getText().toString().matches(".*[1-9].*"));
        assertEquals("Coffee Corner", ((TextView) activity.findViewById(
                com.almefen.unionsquare.R.id.navigate_destination_name)).getText().toString());
        assertTrue(arrival.getText().length() > 0);
        screenshot(activity, "map-route-preview");

        // Navigate: path drawn, header with the first direction.
        activity.findViewById(com.almefen.unionsquare.R.id.start_navigation_btn).performClick();
        waitFor("navigation", () -> fragment.getState() == ContainerFragmentState.PathfindingHeaderAndFooter);
        TextView direction = activity.findViewById(com.almefen.unionsquare.R.id.nav_header_direction_msg);
        waitFor("first direction", () -> direction.getText().length() > 0
                && activity.findViewById(com.almefen.unionsquare.R.id.navigation_header_view).getVisibility() == View.VISIBLE);
        // a route the engine sent before the state changed is dropped; its next fix re-routes
        tick[0] = 0;
        waitFor("path drawn", () -> {
            if (tick[0]++ % 5 == 0) PointrTestSupport.fixAt(0.2f, 0.5f);
            return map.getCurrentPath() != null;
        });
        assertTrue(((TextView) activity.findViewById(com.almefen.unionsquare.R.id.nav_header_distance_text))
                .getText().toString().matches(".*[1-9].*"));
        screenshot(activity, "map-navigation");
        // the fixes carry no heading, so no rotation step comes first
        assertEquals(PathDirection.PathDirectionType.GO_STRAIGHT, map.getCurrentPath().getDirections().get(0).getType());
        // the header's texts, however long, stay clear of CLOSE
        View close = activity.findViewById(com.almefen.unionsquare.R.id.closeModalButton);
        int[] closeAt = new int[2];
        close.getLocationInWindow(closeAt);
        for (int id : new int[] {com.almefen.unionsquare.R.id.nav_header_direction_msg, com.almefen.unionsquare.R.id.nav_header_distance_text}) {
            TextView text = activity.findViewById(id);
            text.setText("Bear right and keep straight past the lifts, the stairs and the desk");
            waitFor("header laid out", () -> !text.isLayoutRequested());
            int[] textAt = new int[2];
            text.getLocationInWindow(textAt);
            assertTrue(textAt[0] + text.getWidth() <= closeAt[0]);
        }

        // Close finishes the activity; the closed screen's search suggestions no longer follow the POIs.
        activity.findViewById(com.almefen.unionsquare.R.id.closeModalButton).performClick();
        assertTrue(activity.isFinishing());
        mapScreen.pause().stop().destroy();
        mapScreen = null;
        Set<?> poiListeners = ReflectionHelpers.getField(Pointr.getPointr().getPoiManager(), "listeners");
        assertTrue(poiListeners == null || poiListeners.stream().noneMatch(
                listener -> listener.getClass().getEnclosingClass() == PoiSuggestionsAdapter.class));
    }

    @Test
    public void displayStatesAndPoiMarkerFiltering() throws Exception {
        BasePointrMapActivity activity = openMapAndStart(true);
        BaseContainerFragment fragment = fragment(activity);
        BasePointrMapView map = activity.findViewById(com.brabevel.core.R.id.view_map);
        View search = activity.findViewById(com.brabevel.core.R.id.view_search);

        // A map tap hides the chrome (Map) and the next one restores the state that was left.
        fragment.onSingleTap(null);
        assertEquals(ContainerFragmentState.Map, fragment.getState());
        assertEquals(View.GONE, search.getVisibility());
        fragment.onSingleTap(null);
        assertEquals(ContainerFragmentState.Search, fragment.getState());
        assertEquals(View.VISIBLE, search.getVisibility());

        // Zoomed out, the entrance and the desk markers overlap: the earlier one shows, the other
        // hides. A selected POI always shows, and the other gives way.
        POIView entrance = poiView(map, "Main Entrance");
        POIView desk = poiView(map, "Information Desk");
        map.setScale(0.3f);
        waitFor("one of two", () -> {
            map.getPoiViewFilter().filterPOIViews();
            return entrance.iconVisible != desk.iconVisible;
        });
        POIView hidden = entrance.iconVisible ? desk : entrance;
        POIView shown = entrance.iconVisible ? entrance : desk;
        PoiGroup group = null;
        for (PoiGroup g : Pointr.getPointr().getPoiManager().getAllPoi().getPoiGroupList()) {
            if (g.getName().equals(hidden.getLabelText())) group = g;
        }
        fragment.setSelectedPoi(new PoiContainer(group));
        waitFor("selected wins", () -> {
            map.getPoiViewFilter().filterPOIViews();
            return hidden.iconVisible && !shown.iconVisible;
        });

        // PoiSelected: a tap goes to Map and back; the back key returns to Search.
        assertEquals(ContainerFragmentState.PoiSelected, fragment.getState());
        fragment.onSingleTap(null);
        assertEquals(ContainerFragmentState.Map, fragment.getState());
        fragment.onSingleTap(null);
        assertEquals(ContainerFragmentState.PoiSelected, fragment.getState());
        activity.onBackPressed();
        assertEquals(ContainerFragmentState.Search, fragment.getState());
        assertTrue(!activity.isFinishing());

        // Zoomed in, the two no longer overlap: both show.
        Pointr.getPointr().getPoiManager().resetSelectedPoi();
        map.setScale(4f);
        waitFor("both at zoom", () -> {
            map.getPoiViewFilter().filterPOIViews();
            return entrance.iconVisible && desk.iconVisible;
        });
    }

    private static POIView poiView(BasePointrMapView map, String name) {
        for (int i = 0; i < map.getMarkerLayout().getChildCount(); i++) {
            View child = map.getMarkerLayout().getChildAt(i);
            if (child instanceof POIView && name.equals(((POIView) child).getLabelText())) return (POIView) child;
        }
        throw new AssertionError("no marker " + name);
    }
}
