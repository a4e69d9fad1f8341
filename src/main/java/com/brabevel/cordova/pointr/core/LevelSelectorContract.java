package com.brabevel.cordova.pointr.core;

import android.widget.RelativeLayout;

import com.brabevel.core.management.models.Facility;

import java.util.List;

/**
 * Contract interface which defines what methods are required to interface with changes in levels
 */

public interface LevelSelectorContract {

    /**
     * Raised by the view when a row is tapped. It carries the list index so the presenter can hand
     * it straight back to highlightLevel.
     */
    interface OnLevelClickedListener{

        /**
         * Callback for a level in the list of levels being clicked.
         * @param level         The level that was clicked
         * @param indexSelected The index of the level in the list
         */
        void onLevelClicked(LevelModel level, int indexSelected);
    }

    /**
     * Outward callback for the host. Unlike the view callback, it receives only the level and not
     * its list index.
     */
    interface Listener{

        /**
         * Notifies the client that a level was clicked
         * @param level The level that was clicked
         */
        void onLevelClicked(LevelModel level);
    }

    /**
     * Sits between the level view and the host. The shown presenter creates its view in start, so
     * start must run before any other call.
     */
    interface Presenter{

        /**
         * Show the level view for the user to pick levels using it
         */
        void showLevelView();

        /**
         * Hide the level view
         */
        void hideLevels();

        /**
         * Mark the given level as the current level in the view
         * @param levelSelected The level to mark as current
         */
        void changeCurrentLevelTo(LevelModel levelSelected);

        /**
         * Call back from the map listener that a level has changed
         * @param level The new level id
         */
        void onMapLevelChangedTo(int level);

        /**
         * Show the level views, by passing in the model classes
         * for the levels
         * -- level
         * -- level name
         * -- whether this is the users level(based on Level ble)
         * @param levels The list of levels
         * @param facility The facility which the current levels belong to
         */
        void showLevels(List<LevelModel> levels, Facility facility);

        /**
         * Update the level view with a list of levels
         * @param levels The list of level models
         */
        void updateLevels(List<LevelModel> levels);

        /**
         * Callback from a selected level from the view
         * @param level         The level that was clicked
         * @param indexSelected The index of the level in the list
         */
        void onLevelClicked(LevelModel level, int indexSelected);

        /**
         * Level presenter has been started
         * @param layout The layout which the level selector view works on
         */
        void start(RelativeLayout layout);

        /**
         * Level presenter has been stopped
         */
        void stop();

    }

    /**
     * Level ids passed here are the facility's own ids, not positions in the list. Only
     * highlightLevel takes a list index.
     */
    interface View{
        /**
         * Show the level view, and its contents
         * @param levels The list of level models
         */
        void showLevelView(List<LevelModel> levels);

        /**
         * Show the level view if it was not previously shown
         */
        void showLevelView();

        /**
         * Update the level view, by passing an updated
         * list of level models
         * @param levels The list of level models
         */
        void updateLevelView(List<LevelModel> levels);

        /**
         * Hide the level view
         */
        void hideLevelView();

        /**
         * Highlight the level that the user selected
         * from the list.
         * @param level         The level selected
         * @param indexSelected The index of the level which was selected
         */
        void highlightLevel(LevelModel level, int indexSelected);

        /**
         * Set the level icon of the level at levelId as the
         * "current level".
         * @param levelId The id of the level
         */
        void setLevelAsCurrentLevel(int levelId);

        /**
         * When the map levels change,
         * set the currently selected level on screen as that one
         * @param levelId The id of the level which the user can now
         *                see
         */
        void onMapLevelChanged(int levelId);
    }
}
