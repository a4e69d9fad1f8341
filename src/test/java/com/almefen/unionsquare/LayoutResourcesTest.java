/*
 * Inflates each listed layout under PointrMapTheme into a parent of a given class and checks that
 * every id the code looks up is present and is an instance of the class it gets cast to. A table
 * drives the loop: each row names a layout, its parent class and id/class pairs. The map layout is
 * then inflated on its own to check its root and the two views whose parents matter to their
 * behaviour. A Pointr instance is set up but not started, since inflating the map view reads its
 * configuration.
 */
package com.almefen.unionsquare;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.ObjectFactory;
import com.brabevel.core.license.LicenseKey;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.map.ui.ARLayoutView;
import com.brabevel.core.map.ui.BackViewForRoute;
import com.brabevel.core.map.ui.LocateMeButton;
import com.brabevel.core.map.ui.MapModeChangerView;
import com.brabevel.core.map.ui.PathView;
import com.brabevel.core.map.ui.PoiSearchView;
import com.brabevel.core.map.ui.PointrMapView;
import com.brabevel.core.map.ui.PointrProgressSpinner;
import com.brabevel.core.map.ui.RouteScreenFooterView;
import com.brabevel.core.map.ui.RouteScreenHeaderView;
import com.brabevel.core.map.ui.TurnByTurnHeaderView;
import com.brabevel.testsupport.PointrTestSupport;
import com.google.android.cameraview.CameraView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.bclogic.pulsator4droid.library.PulsatorLayout;

/** Each layout inflates under the map theme and holds the views the code looks up, of the classes it casts to. */
@RunWith(RobolectricTestRunner.class)
public class LayoutResourcesTest {

    /** layout, class of the parent it is inflated into, then pairs of (id, class the code casts to). */
    private static final Object[][] LAYOUTS = {
        {R.layout.fragment_pointr_map_appside, FrameLayout.class,
            com.brabevel.core.R.id.view_map, PointrMapView.class, com.brabevel.core.R.id.progress_update, PointrProgressSpinner.class,
            com.brabevel.core.R.id.fab_change_map_mode, MapModeChangerView.class, com.brabevel.core.R.id.fab_locate_me, LocateMeButton.class,
            com.brabevel.core.R.id.view_search, PoiSearchView.class, R.id.closeModalButton, View.class,
            R.id.levels_container, RelativeLayout.class, R.id.level_item_recycler_view, RecyclerView.class,
            R.id.navigation_header_view, RelativeLayout.class, R.id.nav_progress_bar, ProgressBar.class,
            R.id.nav_header_direction_msg, TextView.class, R.id.nav_header_distance_text, TextView.class,
            R.id.nav_progress_img, ImageView.class, R.id.nav_header_destination_container, RelativeLayout.class,
            R.id.navigation_footer_bottom_sheet, CoordinatorLayout.class, R.id.navigation_steps_recycler_view, RecyclerView.class,
            R.id.cancel_button, ImageView.class, R.id.start_navigation_btn, Button.class, R.id.end_nav_btn, Button.class,
            R.id.navigate_destination_name, TextView.class, R.id.distance_text, TextView.class,
            R.id.arrival_text, TextView.class, R.id.navigation_details_text, TextView.class},
        {R.layout.level_item_layout, FrameLayout.class,
            R.id.level_text, TextView.class, R.id.level_layout, RelativeLayout.class, R.id.current_level_indicator, ImageView.class},
        {R.layout.navigation_step_item_layout, FrameLayout.class, R.id.navigation_direction_message, TextView.class,
            R.id.navigation_distance_text, TextView.class, R.id.navigation_direction_img, ImageView.class},
        {com.brabevel.core.R.layout.fragment_ar2, FrameLayout.class, com.brabevel.core.R.id.camera, CameraView.class,
            com.brabevel.core.R.id.view_overlay_ar, ARLayoutView.class, com.brabevel.core.R.id.turn_by_turn_header, TurnByTurnHeaderView.class},
        {com.brabevel.core.R.layout.fragment_pointr_loading, FrameLayout.class, com.brabevel.core.R.id.text_loading, TextView.class,
            com.brabevel.core.R.id.pointr_progress, PointrProgressSpinner.class, com.brabevel.core.R.id.toolbar_logo, ImageView.class},
        {com.brabevel.core.R.layout.fragment_route, FrameLayout.class,
            com.brabevel.core.R.id.route_screen_header, RouteScreenHeaderView.class, com.brabevel.core.R.id.footer_view, RouteScreenFooterView.class,
            com.brabevel.core.R.id.listview, ListView.class, com.brabevel.core.R.id.backView, BackViewForRoute.class,
            com.brabevel.core.R.id.textView4, TextView.class, com.brabevel.core.R.id.textView2, TextView.class,
            com.brabevel.core.R.id.textView3, TextView.class, com.brabevel.core.R.id.back_text, TextView.class,
            com.brabevel.core.R.id.back_image, ImageView.class},
        {com.brabevel.core.R.layout.route_footer, RelativeLayout.class,
            com.brabevel.core.R.id.textView4, TextView.class, com.brabevel.core.R.id.backView, BackViewForRoute.class},
        {com.brabevel.core.R.layout.route_back_view, LinearLayout.class,
            com.brabevel.core.R.id.back_text, TextView.class, com.brabevel.core.R.id.back_image, ImageView.class},
        {com.brabevel.core.R.layout.route_header, RelativeLayout.class,
            com.brabevel.core.R.id.textView2, TextView.class, com.brabevel.core.R.id.textView3, TextView.class},
        {com.brabevel.core.R.layout.route_list_item, FrameLayout.class,
            com.brabevel.core.R.id.firstLine, TextView.class, com.brabevel.core.R.id.secondLine, TextView.class,
            com.brabevel.core.R.id.icon, ImageView.class, com.brabevel.core.R.id.path, PathView.class,
            com.brabevel.core.R.id.pulsator, PulsatorLayout.class},
        {com.brabevel.core.R.layout.view_search, FrameLayout.class,
            com.brabevel.core.R.id.poi_search_bar, AutoCompleteTextView.class},
        {com.brabevel.core.R.layout.list_item_poi, FrameLayout.class,
            com.brabevel.core.R.id.poi_name, TextView.class, com.brabevel.core.R.id.poi_description, TextView.class},
        {com.brabevel.core.R.layout.layout_footer, FrameLayout.class,
            com.brabevel.core.R.id.poi_name, TextView.class, com.brabevel.core.R.id.poi_description, TextView.class,
            com.brabevel.core.R.id.button_start_pathfinding, Button.class, com.brabevel.core.R.id.button_quit_poi_selection, ImageButton.class},
    };

    @Test
    public void everyLayoutHoldsTheViewsTheCodeLooksUp() throws Exception {
        // A plain Activity hosts the inflation, so MainActivity's own start-up is not involved;
        // the controller is kept so the theme can be set before setup.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The theme goes on before setup runs onCreate, so the activity's context, which the
        // inflater uses below, carries the map theme's attributes.
        controller.get().setTheme(R.style.PointrMapTheme);
        // setup drives the activity through create, start and resume.
        Activity activity = controller.setup().get();
        // The map view asks Pointr for its configuration: an instance that is not started will do.
        PointrTestSupport.reset();
        // The Context mapping is put in place first; the Pointr object is then obtained through
        // the Injector with a test licence key and never started.
        ObjectFactory.mapClassToObject(Context.class, activity.getApplicationContext());
        Injector.objectForClass(Pointr.class, new LicenseKey("test"));
        // One inflater from the themed activity serves every layout.
        LayoutInflater inflater = LayoutInflater.from(activity);

        // Row shape: index 0 the layout, index 1 the parent class, then id/class pairs from index
        // 2; every row must have even length, or row[i + 1] runs past its end.
        for (Object[] row : LAYOUTS) {
            // The parent is built reflectively with its single-Context constructor, so only
            // classes having one can be listed; its type decides which LayoutParams the layout's
            // root gets.
            ViewGroup parent = (ViewGroup) ((Class<?>) row[1]).getConstructor(Context.class).newInstance(activity);
            // attachToRoot true adds the layout to the parent, so the ids are then searched from
            // the parent.
            inflater.inflate((Integer) row[0], parent, true);
            // Entry names turn the integer ids into readable failure messages.
            String layout = activity.getResources().getResourceEntryName((Integer) row[0]);
            // For level_item_layout, a row of length 8, i takes 2, 4 and 6: three views are
            // checked.
            for (int i = 2; i < row.length; i += 2) {
                // findViewById searches the whole tree under the parent, so nested views count.
                View view = parent.findViewById((Integer) row[i]);
                String id = activity.getResources().getResourceEntryName((Integer) row[i]);
                // This assertion fails first on a missing view, so the class check below never
                // sees null.
                assertNotNull(layout + " has no " + id, view);
                // isInstance accepts subclasses, so a view of a derived class passes where its
                // base class is listed, as with View for closeModalButton.
                assertTrue(layout + ": " + id + " is a " + view.getClass().getName(), ((Class<?>) row[i + 1]).isInstance(view));
            }
        }

        // The bottom sheet needs a CoordinatorLayout parent and the BottomSheetBehavior, the
        // progress marker a RelativeLayout parent (NavigationHeaderView replaces its params).
        ViewGroup parent = new FrameLayout(activity);
        // With attachToRoot false, inflate returns the layout's own root rather than the parent,
        // which is what the next line checks.
        View map = inflater.inflate(R.layout.fragment_pointr_map_appside, parent, false);
        assertTrue(map instanceof CoordinatorLayout);
        // BottomSheetBehavior.from throws unless the view's layout params carry a
        // BottomSheetBehavior inside a CoordinatorLayout, so reaching the assertion is itself the
        // check.
        assertNotNull(BottomSheetBehavior.from(map.findViewById(R.id.navigation_footer_bottom_sheet)));
        // Only the direct parent counts here, since its type sets which LayoutParams class fits
        // the marker.
        assertTrue(map.findViewById(R.id.nav_progress_img).getParent() instanceof RelativeLayout);
    }
}
