/*
 * Lays out a pin-control panel: a joystick view in the bottom-end corner with four square buttons
 * over its corners, two stepping the pin's level and two switching facility. When attached, the
 * panel looks for a map view among its parent's direct children; without one it only logs a
 * warning. With one, it loads the level list from the map manager, wires the buttons and becomes
 * visible. The level buttons edit the joystick's shared position object, and the joystick pushes
 * it on. Map-update callbacks reload the level list and move the pin to its first level.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.management.MapManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.map.util.UnitUtil;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.positioning.model.Position;

import java.util.ArrayList;
import java.util.List;

/**
 * Also registered as a map-manager listener, so level data can be refreshed after the view is
 * built.
 */
public class PinControlView extends RelativeLayout implements MapManager.Listener {

    /**
     * Prefix of the warning logged when no map view is found beside this panel.
     */
    public static final String NO_MAP_ERROR = "There should be a PointrTileMap in the same hierarchy level with DebugConsole";

    private final PinJoystickView pinJoystickView;

    private final Button toUpperButton;
    private final Button toLowerButton;

    /**
     * Switch to upper/lower facility buttons
     */
    private final Button toUpperFacilityButton;
    private final Button toLowerFacilityButton;

    /**
     * Starts empty and is replaced wholesale by the map manager's list; an empty list means level
     * controls have not been wired yet.
     */
    private List<Integer> levels = new ArrayList<>();

    private static final String TAG = PinControlView.class.getSimpleName();

    /**
     * Both sizes are in dp and are turned into pixels with the screen density in the constructor.
     */
    private static final int DEFAULT_FLOOR_CHANGE_BUTTON_SIZE = 40;
    private static final int DEFAULT_PIN_PANEL_SIZE = 150;


    public PinControlView(final Context context) {
        this(context, null);
    }

    public PinControlView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinControlView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Density in dpi, used for every dp-to-pixel conversion below so the sizes look the same
        // across screens.
        final int deviceDensity = context.getResources().getDisplayMetrics().densityDpi;

        // dpad
        pinJoystickView = new PinJoystickView(context);
        pinJoystickView.setId(View.generateViewId());
        final int dpadSize = (int) UnitUtil.convertDpToPixel(DEFAULT_PIN_PANEL_SIZE, deviceDensity);
        LayoutParams dppadLp = new LayoutParams(dpadSize, dpadSize);
        // Anchors the joystick to the bottom-end corner of this layout; every button below is
        // placed relative to its id.
        dppadLp.addRule(ALIGN_PARENT_END);
        dppadLp.addRule(ALIGN_PARENT_BOTTOM);

        pinJoystickView.setLayoutParams(dppadLp);
        addView(pinJoystickView);


        final int floorButtonsSize = (int) UnitUtil.convertDpToPixel(DEFAULT_FLOOR_CHANGE_BUTTON_SIZE, deviceDensity);

        // upper
        toUpperButton = new Button(context);
        toUpperButton.setText("+");
        toUpperButton.setId(generateViewId());
        LayoutParams lp = new LayoutParams(floorButtonsSize, floorButtonsSize);
        // Start and top alignment put the level-up button on the joystick's top-start corner.
        lp.addRule(ALIGN_START, pinJoystickView.getId());
        lp.addRule(ALIGN_TOP, pinJoystickView.getId());

        toUpperButton.setLayoutParams(lp);
        addView(toUpperButton);


        // lower
        toLowerButton = new Button(context);
        toLowerButton.setText("-");
        toLowerButton.setId(generateViewId());
        LayoutParams belowLp = new LayoutParams(floorButtonsSize, floorButtonsSize);
        // End and top alignment put the level-down button on the joystick's top-end corner.
        belowLp.addRule(ALIGN_END, pinJoystickView.getId());
        belowLp.addRule(ALIGN_TOP, pinJoystickView.getId());

        toLowerButton.setLayoutParams(belowLp);
        addView(toLowerButton);

        // UPPER FACILITY SWITCHER BUTTON
        toUpperFacilityButton = new Button(context);
        toUpperFacilityButton.setText("f+");
        toUpperFacilityButton.setId(generateViewId());
        LayoutParams toUpperFacilityLayoutParams = new LayoutParams(floorButtonsSize, floorButtonsSize);
        // The facility buttons use the bottom edge instead, taking the two lower corners.
        toUpperFacilityLayoutParams.addRule(ALIGN_START, pinJoystickView.getId());
        toUpperFacilityLayoutParams.addRule(ALIGN_BOTTOM, pinJoystickView.getId());

        toUpperFacilityButton.setLayoutParams(toUpperFacilityLayoutParams);
        addView(toUpperFacilityButton);

        // LOWER FACILITY SWITCHER BUTTON
        toLowerFacilityButton = new Button(context);
        toLowerFacilityButton.setText("f-");
        toLowerFacilityButton.setId(generateViewId());
        LayoutParams toLowerFacilityLayoutParams = new LayoutParams(floorButtonsSize, floorButtonsSize);
        toLowerFacilityLayoutParams.addRule(ALIGN_END, pinJoystickView.getId());
        toLowerFacilityLayoutParams.addRule(ALIGN_BOTTOM, pinJoystickView.getId());

        toLowerFacilityButton.setLayoutParams(toLowerFacilityLayoutParams);
        addView(toLowerFacilityButton);

        // bot padding
        setPadding(0, 0, 0, (int) UnitUtil.convertDpToPixel(80, deviceDensity));

    }

    /**
     * Reads the level list from the map manager, or an empty list when there is none, and wires
     * the buttons only if it got at least one level.
     */
    private void initializeLevelControls() {
        List<Integer> tempLevelList;
        if (Pointr.getPointr().getMapManager() != null) {
            tempLevelList = Pointr.getPointr().getMapManager().getLevelList();
        } else {
            tempLevelList = new ArrayList<>(0);
        }
        levels = tempLevelList;

        // The first entry is passed as the lowest level and the last as the highest, so the list
        // is taken as ordered from lowest to highest.
        if(levels.size() > 0) {
            functionalizeLevelButtons(levels.get(0), levels.get(levels.size() -1));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Binding on attach means the parent already exists, which the sibling-map search needs.
        bindPinControls(true);
    }

    /**
     * With no map view beside this panel it returns early, leaving visibility unchanged. Otherwise
     * true shows the panel and false hides it with GONE.
     */
    public void bindPinControls(boolean bind) {
        BasePointrMapView map = findMap();
        if (map == null) {
            Plog.w(NO_MAP_ERROR + ", pin controls won't work");
            return;
        }

        if (bind) {

            // Levels load only once here; later reloads come from the map-update callbacks.
            if (levels.isEmpty()) {
                initializeLevelControls();
            }
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }

    }

    /**
     * Scans only the direct children of the parent, which must be a ViewGroup, and returns the
     * first map view found, or null.
     */
    private BasePointrMapView findMap() {
        ViewGroup root = (ViewGroup) getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            View childView = root.getChildAt(i);
            if(childView instanceof BasePointrMapView){
                return (BasePointrMapView) childView;
            }

        }

        return null;
    }

    /**
     * @return Pin joystick view.
     */
    public PinJoystickView getPinJoystickView() {
        return pinJoystickView;
    }

    /**
     * Each call replaces earlier click listeners, because a view keeps a single click listener.
     */
    private void functionalizeLevelButtons(final int lowerFloor, final int upperFloor) {
        // Both level lambdas capture this one position object and change its level in place, then
        // hand it back to the joystick.
        final Position workingPos = pinJoystickView.getPosition();

        toUpperButton.setOnClickListener(v -> {
            int floor = workingPos.getLevel();
            // At the top level the click does nothing. With levels [0, 1, 2] and the pin on 1,
            // index 1 leads to entry 2.
            if (floor >= upperFloor) return;

            int index = levels.indexOf(floor);

            workingPos.setLevel(levels.get(index + 1));
            pinJoystickView.setPosition(workingPos);
        });

        toLowerButton.setOnClickListener(v -> {
            int floor = workingPos.getLevel();
            // At the bottom level the click does nothing. With levels [0, 1, 2] and the pin on 2,
            // index 2 leads to entry 1.
            if (floor <= lowerFloor) return;

            int index = levels.indexOf(floor);

            workingPos.setLevel(levels.get(index - 1));
            pinJoystickView.setPosition(workingPos);
        });

        toUpperFacilityButton.setOnClickListener(view -> {

            // Facility switching is left to the joystick view, which checks whether the
            // neighbouring facility exists.
            pinJoystickView.changeFacility(PinJoystickView.FacilitySwitchDirection.ADD);
        });

        toLowerFacilityButton.setOnClickListener(view -> {

            pinJoystickView.changeFacility(PinJoystickView.FacilitySwitchDirection.SUBTRACT);
        });
    }

    /**
     * Reloads levels and puts the pin on the first one; with no levels the position is left alone.
     */
    @Override
    public void onMapsUpdated() {
        initializeLevelControls();
        if (levels.isEmpty()) return;
        Position position = pinJoystickView.getPosition();
        position.setLevel(levels.get(0));
        pinJoystickView.setPosition(position);
    }

    /**
     * The venue, facility, level and data-type arguments are ignored; this behaves like the
     * no-argument overload.
     */
    @Override
    public void onMapsUpdated(Venue venue, Facility facility, int level, DataType level2dMap) {
        initializeLevelControls();
        if (levels.isEmpty()) return;
        Position position = pinJoystickView.getPosition();
        position.setLevel(levels.get(0));
        pinJoystickView.setPosition(position);
    }
}
