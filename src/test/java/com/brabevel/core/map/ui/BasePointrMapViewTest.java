package com.brabevel.core.map.ui;

import static org.junit.Assert.assertEquals;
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

import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.ObjectFactory;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.map.interfaces.MapView;
import com.brabevel.core.map.interfaces.MapViewProvider;
import com.brabevel.core.map.model.MapMode;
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
        Set<String> fetched = Collections.synchronizedSet(new TreeSet<>());
        map.getTileCanvasViewGroup().setBitmapProvider((Tile tile, Context c) -> {
            fetched.add(tile.getData() + ":" + tile.getRow() + "," + tile.getColumn());
            Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            return bitmap;
        });
        map.defineBounds(0, 0, 1, 1);
        map.setScaleLimits(0.5f, 2f);
        map.setSize(1000, 800);
        map.addDetailLevel(1f, Arrays.asList(3, 1000));
        map.addDetailLevel(2f, Arrays.asList(3, 2000));
        map.setMapViewProvider(new MapViewProvider() {
            @Override
            public View viewForDrawable(MapDrawable drawable) {
                DrawablePointView view = new DrawablePointView(activity) { };
                view.setBackgroundColor(Color.GREEN);
                view.setLayoutParams(new MarkerLayout.LayoutParams(20, 20));
                view.setAnchorPoints(-0.5f, -1f);
                view.setDrawable(drawable);
                return view;
            }

            @Override
            public BasicPathView.CustomDrawablePath lineViewForDrawable(MapDrawable drawable) {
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

        map.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
        map.layout(0, 0, 500, 400);
        map.setScale(1f);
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
        tap(map, 5, 190);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("marker"), heard);
        assertEquals(0, map.getScrollX());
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
        map.scrollToAndCenter(0.1, 0.1);
        assertEquals(0, map.getScrollX());
        map.scrollToAndCenter(0.5, 0.5);

        // zooming in twice about the centre keeps the centre and switches to the scale-2 level
        map.smoothScaleFromCenter(2f);
        assertEquals(1000 - 250, map.getScrollX());
        assertEquals(800 - 200, map.getScrollY());
        assertEquals(2f, map.getDetailLevelManager().getCurrentDetailLevel().getScale(), 0f);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
