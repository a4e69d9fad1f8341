/*
 * Robolectric tests with native graphics drive the map view, the level picker, marker views and
 * the AR overlay through real measure, layout, draw and touch calls. Each test builds its own
 * Activity and registers what it needs in ObjectFactory or Injector; the shared reset runs before
 * and after every test, so no registration or SDK state carries over between tests. The map test
 * supplies bounds, size, detail levels, a bitmap provider and a view provider itself, then checks
 * scroll values, fetched tiles, pixel colours, tap routing, constraint clamping and zoom. The tap
 * and awaitState helpers advance the main looper or poll a thread's state so asynchronous work can
 * finish before each assertion.
 */
package com.brabevel.core.map.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.brabevel.MapManagerImpl;
import com.brabevel.cordova.pointr.core.view.HammersonDestinationMarkerView;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.ObjectFactory;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PointrBase;
import com.brabevel.core.map.interfaces.MapView;
import com.brabevel.core.map.interfaces.MapViewProvider;
import com.brabevel.core.map.model.MapMode;
import com.brabevel.core.positioning.model.DisplayBeacon;
import com.brabevel.core.positioning.model.Location;
import com.brabevel.core.license.LicenseKey;
import com.brabevel.testsupport.PointrTestSupport;
import com.qozix.tileview.geom.CoordinateTranslater;
import com.qozix.tileview.markers.MarkerLayout;
import com.qozix.tileview.paths.BasicPathView;
import com.qozix.tileview.tiles.Tile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BasePointrMapViewTest {

    @Before
    @After
    public void reset() throws Exception {
        PointrTestSupport.reset();
    }

    @Test
    public void showsTilesMarkerAndPathWhereTheirCoordinatesSay() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the map view reads Pointr from the Injector; Pointr stays OFF, so there is no MapManager and the test gives
        // the map's size, detail levels and tile provider itself
        ObjectFactory.mapClassToObject(Context.class, activity.getApplicationContext());
        Injector.objectForClass(Pointr.class, new LicenseKey("test"));

        PointrMapView map = new PointrMapView(activity);
        // Sorting makes the final string independent of fetch order. Synchronizing covers adds
        // made by the bitmap provider while the test thread polls and reads the set.
        Set<String> fetched = Collections.synchronizedSet(new TreeSet<>());
        // Each fetch is recorded as "data:row,column", where data is the detail-level list given
        // below. Every tile is solid red, so any pixel covered only by a tile reads RED.
        map.getTileCanvasViewGroup().setBitmapProvider((Tile tile, Context c) -> {
            fetched.add(tile.getData() + ":" + tile.getRow() + "," + tile.getColumn());
            Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            return bitmap;
        });
        // Coordinates run 0..1 and are spread over the 1000x800 pixel size set below, so the
        // marker's (0.25, 0.5) lands at pixel (250, 400).
        map.defineBounds(0, 0, 1, 1);
        map.setScaleLimits(0.5f, 2f);
        map.setSize(1000, 800);
        // The lists passed here come back as tile.getData(), which is why fetched entries start
        // with "[3, 1000]" at scale 1.
        map.addDetailLevel(1f, Arrays.asList(3, 1000));
        map.addDetailLevel(2f, Arrays.asList(3, 2000));
        map.setMapViewProvider(new MapViewProvider() {
            @Override
            public View viewForDrawable(MapDrawable drawable) {
                DrawablePointView view = new DrawablePointView(activity) { };
                view.setBackgroundColor(Color.GREEN);
                view.setLayoutParams(new MarkerLayout.LayoutParams(20, 20));
                // Anchors of -0.5 and -1 shift the 20x20 view left by half its width and up by its
                // full height. Its point (250, 400) therefore ends up at 240..260 x 380..400.
                view.setAnchorPoints(-0.5f, -1f);
                view.setDrawable(drawable);
                return view;
            }

            @Override
            public BasicPathView.CustomDrawablePath lineViewForDrawable(MapDrawable drawable) {
                // Translating through the map's own translater puts (0.3, 0.45) and (0.7, 0.45) at
                // pixels (300, 360) and (700, 360), a horizontal blue line.
                CoordinateTranslater t = map.getCoordinateTranslater();
                List<Location> points = ((LineDrawable) drawable).getPointsArray();
                BasicPathView.CustomDrawablePath path = new BasicPathView.CustomDrawablePath();
                path.paint = new Paint();
                path.paint.setColor(Color.BLUE);
                path.paint.setStrokeWidth(6);
                path.path.add(new float[]{t.translateX(points.get(0).getX()), t.translateY(points.get(0).getY()),
                        t.translateX(points.get(1).getX()), t.translateY(points.get(1).getY())});
                return path;
            }
        });
        map.addDrawable(new SimpleDrawable(0.25f, 0.5f, null, null, false, true, null, "marker"));
        map.addDrawable(new SimpleLineDrawable(0, 0, null, null, false, false,
                Arrays.asList(new Location(0.3f, 0.45f, 3, 1, 1), new Location(0.7f, 0.45f, 3, 1, 1)), "line"));

        // A 500x400 viewport onto the 1000x800 map, so only part of the map is visible.
        map.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        map.layout(0, 0, 500, 400);
        map.setScale(1f);
        // Centring on (0.5, 0.5) targets pixel (500, 400). Subtracting half the viewport, 250 and
        // 200, gives the asserted scroll.
        map.scrollToAndCenter(0.5, 0.5);
        assertEquals(250, map.getScrollX());
        assertEquals(200, map.getScrollY());

        // the visible part (250,200)-(750,600) of the 1000x800 map: rows and columns 0..2 of the scale-1 level
        for (int i = 0; i < 100 && map.getTileCanvasViewGroup().getRenderedTiles().size() < 9; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[[3, 1000]:0,0, [3, 1000]:0,1, [3, 1000]:0,2, [3, 1000]:1,0, [3, 1000]:1,1, [3, 1000]:1,2, "
                + "[3, 1000]:2,0, [3, 1000]:2,1, [3, 1000]:2,2]", fetched.toString());

        // Running measure and layout again places the marker child for the current scroll and
        // scale before its bounds are read.
        map.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        map.layout(0, 0, 500, 400);
        View marker = map.getMarkerLayout().getChildAt(0);
        // the marker's point (250,400) of the map, anchored bottom-centre: 240..260 x 380..400
        assertEquals(240, marker.getLeft());
        assertEquals(380, marker.getTop());

        Bitmap screen = Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        // as a parent does: the view's own scroll moves what it draws
        canvas.translate(-map.getScrollX(), -map.getScrollY());
        map.draw(canvas);
        // Screen pixels are map pixels minus the scroll (250, 200). Map point (250, 390) lies
        // inside the marker box, (400, 360) lies on the line, and (400, 300) is covered only by a
        // tile.
        assertEquals(Color.GREEN, screen.getPixel(250 - 250, 390 - 200));
        assertEquals(Color.BLUE, screen.getPixel(400 - 250, 360 - 200));
        assertEquals(Color.RED, screen.getPixel(400 - 250, 300 - 200));

        // a tap on the marker reaches it (and centres the map on it); elsewhere and double taps reach the listeners
        List<String> heard = new ArrayList<>();
        map.addListener(new MapView.Listener() {
            public void onMapLevelChangedTo(BasePointrMapView m, int level) { }
            public void onMapModeChangedTo(BasePointrMapView m, MapMode mode) { }
            public void didReceiveDoubleFingerTap(BasePointrMapView m, MotionEvent e) { heard.add("double"); }
            public void didReceiveSingleFingerTap(BasePointrMapView m, MotionEvent e) { heard.add("single"); }
            public void onDrawablePointViewTouched(BasePointrMapView m, DrawablePointView v) { heard.add(v.getDrawable().getIdentifier()); }
        });
        // In view coordinates the marker spans -10..10 x 180..200, so (5, 190) hits it. Centring
        // on its x of 250 then leaves scrollX at 250 - 250 = 0.
        tap(map, 5, 190);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("marker"), heard);
        assertEquals(0, map.getScrollX());
        // This tap is followed by a 500 ms pause, so it is reported as a single tap. The next two
        // taps, 100 ms apart, combine into one double tap, so the list gains exactly "single" then
        // "double".
        tap(map, 300, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        tap(map, 300, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(map, 300, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("marker", "single", "double"), heard);

        // a store region (0.6..0.9 x 0.5..0.8 = 600..900 x 400..640 px), smaller than the view, is centred; unset, the map edge limits
        map.setConstraintSize(0.6f, 0.9f, 0.5f, 0.8f);
        map.scrollToAndCenter(0.1, 0.1);
        assertEquals((600 + 900 - 500) / 2, map.getScrollX());
        assertEquals((400 + 640 - 400) / 2, map.getScrollY());
        map.unsetConstraintSize();
        // Without a constraint, centring on x = 100 px would need scrollX 100 - 250 = -150, which
        // the map edge clamps to 0.
        map.scrollToAndCenter(0.1, 0.1);
        assertEquals(0, map.getScrollX());
        map.scrollToAndCenter(0.5, 0.5);

        // zooming in twice about the centre keeps the centre and switches to the scale-2 level
        map.smoothScaleFromCenter(2f);
        assertEquals(1000 - 250, map.getScrollX());
        assertEquals(800 - 200, map.getScrollY());
        assertEquals(2f, map.getDetailLevelManager().getCurrentDetailLevel().getScale(), 0f);
    }

    @Test
    public void theLevelPickerShowsAndStepsThroughTheMapManagersLevels() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ObjectFactory.mapClassToObject(Context.class, activity.getApplicationContext());
        Pointr pointr = Injector.objectForClass(Pointr.class, new LicenseKey("test"));
        // the test plays a running SDK whose map manager has these levels, with the sample configuration
        ReflectionHelpers.setField(pointr, "state", PointrBase.State.RUNNING);
        List<Integer> levels = new ArrayList<>(Arrays.asList(0, 1));
        // The overridden getLevelList returns the test's own mutable list, so the test can change
        // the levels between picker updates.
        ObjectFactory.mapClassToObject(MapManagerImpl.class, new MapManagerImpl() {
            @Override
            public synchronized List<Integer> getLevelList() {
                return levels;
            }
        });
        CoreConfiguration configuration = PointrTestSupport.backendConfiguration(activity);
        ObjectFactory.mapClassToObject(CoreConfiguration.class, configuration);
        LevelScrollView picker = new LevelScrollView(activity);

        // a map update before the controller is set rebuilds the picker
        levels.add(0, -1);
        picker.onMapsUpdated();
        shadowOf(Looper.getMainLooper()).idle();
        // The list is now [-1, 0, 1]. Child 1 is a level button, which shows -1.
        assertEquals(-1, ((LevelSelectorButton) picker.getChildAt(1)).getLevel());

        // no maximum configured: plus steps up
        List<Integer> picked = new ArrayList<>();
        picker.setController(new LevelScrollView.Listener() {
            public void onUserPickedLevel(LevelScrollView view, int level) { picked.add(level); }
            public Activity getActivity() { return activity; }
        });
        // Child 0 steps up one level from -1, giving 0.
        picker.getChildAt(0).performClick();
        assertEquals(Arrays.asList(0), picked);

        // bounds 0..1 leave -1 out of the picker; it still shows the picked level
        ReflectionHelpers.setField(configuration.getFacilityConfiguration(), "mapMinLevel", 0);
        ReflectionHelpers.setField(configuration.getFacilityConfiguration(), "mapMaxLevel", 1);
        picker.onMapsUpdated();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((LevelSelectorButton) picker.getChildAt(1)).getLevel());

        // on the top level, the list loses a level: the picker stays, on the lowest level
        picker.getChildAt(0).performClick();
        assertEquals(Arrays.asList(0, 1), picked);
        // remove(int) removes by index, so this drops the -1 at the front and leaves [0, 1].
        levels.remove(0);
        picker.onMapsUpdated();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, picker.getVisibility());
        assertEquals(0, ((LevelSelectorButton) picker.getChildAt(1)).getLevel());
        // Puts the state back to OFF so the reset after the test does not find a running SDK.
        ReflectionHelpers.setField(pointr, "state", PointrBase.State.OFF);
    }

    @Test
    public void markersDrawAtTheirAlphaAndSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // a debug beacon is a nearly transparent circle
        BeaconView beacon = new BeaconView(activity);
        beacon.setBeacon(new DisplayBeacon(0.5f, 0.5f, -60, 1f, 1f), Color.RED);
        beacon.measure(MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY));
        beacon.layout(0, 0, 40, 40);
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        beacon.draw(new Canvas(bitmap));
        // An alpha of 0.02 gives (int) (0.02 * 255) = (int) 5.1 = 5. Pixel (20, 36) lies inside
        // the drawn circle.
        assertEquals((int) (0.02f * 255), Color.alpha(bitmap.getPixel(20, 36)));

        // the destination marker on the map takes a new size, marker and icon alike
        MarkerLayout markers = new MarkerLayout(activity);
        activity.setContentView(markers);
        HammersonDestinationMarkerView destination = new HammersonDestinationMarkerView(activity);
        markers.addMarker(destination, 0, 0, -0.5f, -0.5f);
        destination.setSize(32);
        // setSize takes dp. The expected pixel size is 32 times the display density, rounded,
        // which is 32 at density 1.
        int size = Math.round(32 * activity.getResources().getDisplayMetrics().density);
        assertEquals(size, destination.getLayoutParams().width);
        assertEquals(size, destination.getIconView().getLayoutParams().height);
    }

    @Test
    public void theOverlayPausesWithoutBlockingResumesAndEndsWithItsView() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        AROverlaySurface overlay = new AROverlaySurface(activity);
        root.addView(overlay);
        // The overlay's private drawing thread, used below to observe pause, resume and exit.
        Thread drawing = ReflectionHelpers.getField(overlay, "drawingThread");

        // stop runs on its own thread with a 2-second join, so a stop call that blocks fails the
        // assertion instead of hanging the test.
        Thread stopping = new Thread(overlay::stop);
        stopping.start();
        stopping.join(2000);
        assertFalse(stopping.isAlive());
        awaitState(drawing, Thread.State.WAITING);
        overlay.start();
        awaitState(drawing, Thread.State.RUNNABLE);

        root.removeView(overlay);
        drawing.join(2000);
        assertFalse(drawing.isAlive());
    }

    /**
     * Polls for up to 200 x 10 ms, about 2 seconds. The final assertion then reports the state the
     * thread actually reached.
     */
    private static void awaitState(Thread thread, Thread.State state) throws InterruptedException {
        for (int i = 0; i < 200 && thread.getState() != state; i++) {
            Thread.sleep(10);
        }
        assertEquals(state, thread.getState());
    }

    /**
     * Sends a DOWN and an UP at the same point 50 ms apart, then advances the main looper by 50 ms
     * so that handlers posted by gesture detection can run.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
