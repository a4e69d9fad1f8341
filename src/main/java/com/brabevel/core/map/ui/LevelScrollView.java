/*
 * A vertical level picker for the map, made of a "+" button, a middle button showing the current
 * level and a "-" button. It registers with the map manager when constructed and rebuilds itself
 * on each maps update, posted to the main thread; destroy unregisters it. The shared levelIndex is
 * a position in the manager's full level list, while optional facility min and max levels trim
 * which levels count and bound each step. Steps and setCurrentLevel report the chosen level to the
 * controller.
 */
package com.brabevel.core.map.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.brabevel.core.R;
import com.brabevel.core.configuration.FacilityConfiguration;
import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.MapManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.map.interfaces.Hideable;
import com.brabevel.core.map.util.UnitUtil;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.ArrayList;
import java.util.List;

public class LevelScrollView extends LinearLayout implements View.OnClickListener, MapManager.Listener, Hideable {

    private final static String TAG = LevelScrollView.class.getSimpleName();
    /**
     * Receives picked levels and supplies the activity used for UI-thread work; it stays null
     * until setController is called.
     */
    private Listener controller;
    private LevelSelectorButton levelButton;
    private int dp4, gray;
    /**
     * A position in the manager's untrimmed level list, not a level number; it survives rebuilds
     * and is reset by populatePicker when it falls past the list.
     */
    private int levelIndex = 0;
    /**
     * True only after a rebuild that found at least two levels in range; read through
     * getShouldBeVisible.
     */
    private boolean shouldBeVisible = false;
    private MapManager mapManager;

    public LevelScrollView(Context context) { this(context, null); }
    public LevelScrollView(Context context, AttributeSet attrs){ this(context, attrs, 0); }
    public LevelScrollView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        Resources res = getResources();
        dp4 = (int) UnitUtil.convertDpToPixel(4.0f, getResources().getDisplayMetrics().densityDpi);
        gray = res.getColor(R.color.transparent_semi_gray);
        setBackground(res.getDrawable(R.drawable.bg_rounded_white));

        setOrientation(VERTICAL);
        // Registering before the first build means later map updates rebuild this picker.
        mapManager = Pointr.getPointr().getMapManager();
        if (mapManager != null) {
            mapManager.addListener(this);
        }
        populatePicker();
    }

    private void populatePicker() {
        // Starts empty so a missing manager leads to the no-levels path.
        List<Integer> levels = new ArrayList<>(0);
        if (mapManager != null) {
            levels = mapManager.getLevelList();
        }
        if (levels.isEmpty()) {
            Plog.w("There were no levels found. Will not populate level picker");
            return;
        }
        // levelIndex indexes this untrimmed list, as the buttons and setCurrentLevel do.
        final List<Integer> allLevels = levels;

        int minLevel, maxLevel;
        FacilityConfiguration fc = null;
        ConfigurationManager cm = Pointr.getPointr().getConfigurationManager();
        if (cm != null) {
            fc = cm.getCurrentConfiguration().getFacilityConfiguration();
        }
        // -999 marks an unset bound; trimming and the "+" limit apply only when bounds are set.
        minLevel = fc == null ? -999 : fc.getMapMinLevel();
        maxLevel = fc == null ? -999 : fc.getMapMaxLevel();

        // For example, levels [-1, 0, 1, 2] with min 0 and max 1 trim to [0, 1]; with either bound
        // unset the list is kept whole.
        if (maxLevel != -999 && minLevel != -999) {
            List<Integer> trimmed = new ArrayList<>();
            for (int l: levels) {
                if (l <= maxLevel && l >= minLevel) {
                    trimmed.add(l);
                }
            }
            levels = trimmed;
        }

        // Returns before removeAllViews, so the old children stay attached while the picker is
        // hidden with GONE.
        if (levels.size() <= 1) {
            setVisibility(GONE);
            Plog.i("Won't populate level picker - need at least 2 floors (we've got " + levels.size() + ")");
            shouldBeVisible = false;
            return;
        }
        // Clearing here makes each successful rebuild replace all three buttons.
        removeAllViews();
        shouldBeVisible = true;

        /** level plus */
        LevelChangerButton plus = new LevelChangerButton(getContext());
        plus.setIncrementOrDecrement(LevelChangerButton.LevelChangerStyle.INCREMENT);
        // Copied into a final local so the click handler keeps the bound read during this rebuild.
        final int mapMaxLevel = maxLevel;
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pointr pointr = Pointr.getPointr();
                if (pointr == null) {
                    Plog.w("Cannot access pointr, won't do anything");
                    return;
                }
                MapManager mm = pointr.getMapManager();
                // The list is fetched again on every click, so the index is checked against the
                // current list, not the one from the last rebuild.
                List<Integer> availableLevels = new ArrayList<>(0);
                if (mm != null) {
                    availableLevels = mm.getLevelList();
                }
                if (availableLevels.size() <= 1) {
                    Plog.w("Cannot increment level, there is only one level.");
                    return;
                }
                // Steps up only when a next index exists and its level does not exceed the
                // maximum, if one is set. For example, list [0, 1, 2] at index 1 with max 2 moves
                // to index 2, level 2.
                if ((levelIndex + 1 <= availableLevels.size() - 1) && (mapMaxLevel == -999 || availableLevels.get(levelIndex + 1) <= mapMaxLevel)) {
                    levelIndex += 1;
                    int level = availableLevels.get(levelIndex);
                    // The controller is told first, then the middle button's label follows.
                    controller.onUserPickedLevel(LevelScrollView.this, level);
                    levelButton.setLevel(level);
                } else {
                    Plog.w("Cannot increment level, already at highest possible level");
                }
            }
        });
        addView(plus);

        // After a rebuild with fewer levels, levelIndex can point past the list; it starts
        // again at the lowest level shown.
        if (levelIndex > allLevels.size() - 1) {
            // indexOf maps the first trimmed level back to its position in the full list; for
            // example, full [-1, 0, 1, 2] trimmed to [0, 1] gives index 1.
            levelIndex = allLevels.indexOf(levels.get(0));
        }

        /** current level */

        levelButton = new LevelSelectorButton(getContext());
        // Shows the level at levelIndex of the untrimmed list.
        int level  = allLevels.get(levelIndex);
        levelButton.setLevel(level);
        levelButton.setActive(true);
        addView(levelButton);

        /** level minus */
        LevelChangerButton minus = new LevelChangerButton(getContext());
        minus.setIncrementOrDecrement(LevelChangerButton.LevelChangerStyle.DECREMENT);
        final int mapMinLevel = minLevel;
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pointr pointr = Pointr.getPointr();
                if (pointr == null) {
                    Plog.w("Cannot access pointr, won't do anything");
                    return;
                }
                MapManager mm = pointr.getMapManager();
                List<Integer> availableLevels = new ArrayList<>(0);
                if (mm != null) {
                    availableLevels = mm.getLevelList();
                }
                if (availableLevels.size() <= 1) {
                    Plog.w("Cannot increment level, there is only one level.");
                    return;
                }
                // Steps down only when a previous index exists and its level is at least the
                // minimum. For example, list [0, 1, 2] at index 1 with min 1 stays put, since
                // level 0 is below 1.
                if ((levelIndex - 1 >= 0) && availableLevels.get(levelIndex - 1) >= mapMinLevel) {
                    levelIndex -= 1;
                    int level = availableLevels.get(levelIndex);
                    controller.onUserPickedLevel(LevelScrollView.this, level);
                    levelButton.setLevel(level);
                } else {
                    Plog.w("Cannot decrement level, already at minimum level");
                }
            }
        });
        addView(minus);
        // The picker becomes visible only once all three buttons are added.
        setVisibility(VISIBLE);
    }

    public void destroy() {
        // Unregistering stops the manager from posting further rebuilds to this view.
        MapManager mm = Pointr.getPointr().getMapManager();
        if (mm != null) {
            mm.removeListener(this);
        }
    }

    @Override
    public void setVisibility(boolean shouldBeVisibile) {
        // False maps to GONE, so the hidden picker also takes no layout space.
        setVisibility(shouldBeVisibile ? View.VISIBLE : View.GONE);
    }

    public boolean getShouldBeVisible() {
        return shouldBeVisible;
    }

    @Override
    public void onMapsUpdated() {
        // Map updates can arrive off the UI thread, so the rebuild is posted to the UI thread,
        // also before a controller is set.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(this::populatePicker);
    }

    @Override
    public void onMapsUpdated(Venue venue, Facility facility, int level, DataType type) {
        // The venue, facility, level and type are ignored; any update rebuilds the whole picker.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(this::populatePicker);
    }

    public void setController(Listener controller) {
        this.controller = controller;
    }

    public void setCurrentLevel(int level) {
        // A level missing from the manager's full list leaves levelIndex unchanged and logs an
        // error.
        if (findIndexOfLevel(level) != -1) {
            levelIndex = findIndexOfLevel(level);
        } else {
            Plog.e("Cannot set level, it is either not stored in storage, not available yet or invalid");
            return;
        }
        // levelIndex has already moved even when no controller is set, so the next "+" or "-" step
        // starts from the new level.
        if (controller == null) {
            Plog.w("Could not activate level button. Controller is not assigned yet.");
            return;
        }
        // The button update and controller callback run on the controller's activity UI thread.
        controller.getActivity().runOnUiThread(() -> activateButtonForLevel(level));
    }

    private int findIndexOfLevel(int level) {
        int index = -1;
        List<Integer> levels = new ArrayList<>(0);
        MapManager mm = Pointr.getPointr().getMapManager();
        if (mm != null) {
            levels = mm.getLevelList();
        }
        // Gives -1 when the level is absent or there is no manager, and the first position if the
        // level appears twice.
        index = levels.indexOf(level);
        return index;
    }

    public void activateButtonForLevel(int level) {
        // Does nothing until a successful build has created the middle button; otherwise it
        // reports to the controller, so one must be set.
        if (levelButton != null) {
            levelButton.setLevel(level);
            controller.onUserPickedLevel(this, level);
            levelButton.setActive(true);
        }
    }

    /*
    * This method iterates over the buttons that were added to the scroll view and sets them inactive
    * so that we can later set one as active when user clicks it.
    * */
    private void deactivateButtons() {
        // Only LevelSelectorButton children are reset; the "+" and "-" buttons are
        // LevelChangerButton instances and are skipped.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof LevelSelectorButton) {
                ((LevelSelectorButton) v).setActive(false);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    ////////////////////// Interface methods ///////////////////////////////
    /////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        // The cast expects a LevelSelectorButton. Clearing every selector button before marking
        // this one leaves exactly one shown as active.
        LevelSelectorButton b = (LevelSelectorButton) v;

        controller.onUserPickedLevel(this, b.getLevel());
        deactivateButtons();
        b.setActive(true);
    }

    /////////////////////////////////////////////////////////////////////////
    ///////////////////// Listener for level picking ////////////////////////
    /////////////////////////////////////////////////////////////////////////

    public interface Listener {
        /*
            Perform certain task, for example the actual changing of the level given the level provided
             */
        void onUserPickedLevel(LevelScrollView levelScrollView, int level);
        /*
        * Used to run picker updates on the UI thread.
        * */
        Activity getActivity();
    }
}
