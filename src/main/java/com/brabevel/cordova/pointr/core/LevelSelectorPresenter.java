/*
 * Connects the level picker view to the positioning SDK. start builds a LevelSelectorView on the
 * given layout. If the Pointr instance exists and is not OFF, start also registers this presenter
 * as a PositionManager listener, so level changes from positioning mark the user's current level.
 * Every other Presenter method forwards to that view, so start must run before them. Clicks come
 * back from the view, are highlighted, then passed to the client listener. stop unregisters the
 * presenter under the same SDK check.
 */
package com.brabevel.cordova.pointr.core;

import android.widget.RelativeLayout;

import com.brabevel.cordova.pointr.core.view.LevelSelectorView;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PointrBase;
import com.brabevel.core.management.PositionManager;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.GeoPosition;

import java.util.EnumSet;
import java.util.List;

/**
 * Level Selector Presenter implementation
 */
public class LevelSelectorPresenter implements LevelSelectorContract.Presenter, PositionManager.Listener {

    private LevelSelectorContract.Listener listener;

    /**
     * Last level id reported by PositionManager through onLevelChanged.
     */
    private int currentLevel;

    private LevelSelectorView levelSelectorView;

    private Facility currentFacility = null;


    public LevelSelectorPresenter(LevelSelectorContract.Listener listener) {
        this.listener = listener;
    }

    /**
     * PositionManager callback: marks the reported level as current in the view, then stores it.
     * It relies on the view created in start.
     */
    @Override
    public void onLevelChanged(int newLevel) {
        levelSelectorView.setLevelAsCurrentLevel(newLevel);
        this.currentLevel = newLevel;
    }

    @Override
    public void showLevelView() {
        levelSelectorView.showLevelView();
    }

    @Override
    public void onMapLevelChangedTo(int levelId) {
        levelSelectorView.onMapLevelChanged(levelId);
    }

    /**
     * Highlights the row in the view first, then tells the client listener which level was picked.
     */
    @Override
    public void onLevelClicked(LevelModel level, int indexSelected) {

        levelSelectorView.highlightLevel(level,indexSelected);
        listener.onLevelClicked(level);
    }

    @Override
    public void showLevels(List<LevelModel> levels, Facility facility) {
        levelSelectorView.showLevelView(levels);
    }

    @Override
    public void updateLevels(List<LevelModel> levels) {
        levelSelectorView.updateLevelView(levels);
    }

    @Override
    public void hideLevels() {
        levelSelectorView.hideLevelView();
    }

    @Override
    public void changeCurrentLevelTo(LevelModel levelSelected) {
        levelSelectorView.setLevelAsCurrentLevel(levelSelected.getLevelId());
    }

    /**
     * The view is built even when the SDK is unavailable, so the picker can still show but gets no
     * current-level updates.
     */
    @Override
    public void start(RelativeLayout layout) {
        levelSelectorView = new LevelSelectorView(layout,this);
        if (Pointr.getPointr() != null && Pointr.getPointr().getState() != PointrBase.State.OFF) {
            Pointr.getPointr().getPositionManager().addListener(this);
        }
        else{
            Plog.w("Cannot access pointr, will not be able to create level picker");
        }

    }

    @Override
    public void stop() {
        if (Pointr.getPointr() != null && Pointr.getPointr().getState() != PointrBase.State.OFF) {
            Pointr.getPointr().getPositionManager().removeListener(this);
        }
        else{
            Plog.w("Cannot access pointr, cannot remove level picker as listener from position manager");
        }
    }

    /**
     * The remaining PositionManager callbacks have no effect on the selector.
     */
    @Override
    public void onStateChanged(EnumSet<PositionManager.State> state) {

    }

    @Override
    public void onPositionIsLost() {

    }

    @Override
    public void onPositionIsFading() {

    }

    @Override
    public void onLocationCalculated(CalculatedLocation calculatedLocation) {

    }

    @Override
    public void onGeolocationCalculated(GeoPosition geoPosition) {

    }
}
