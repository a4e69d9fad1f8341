package com.brabevel.cordova.pointr.core;

import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

/**
 * Navigation header contract
 */
public interface NavigationHeaderContract {

    /**
     * Called only if a listener was set; clicks with no listener are ignored.
     */
    interface Listener{

        /**
         * Listener for the navigation header being clicked on
         */
        void onNavigationHeaderClick();
    }

    /**
     * The int given to updateNavigationHeader as currentFloor is rendered by the view through the
     * minutes-away text, not as a level.
     */
    interface Presenter{
        /**
         * Start the presenter for the navigation header, and setup
         * the view
         * @param layout The layout to setup the navigation header on
         */
        void start(RelativeLayout layout);

        /**
         * Stop the presenter for the navigation header
         */
        void stop();

        /**
         * Give a callback to the presenting object
         * when the header is clicked
         */
        void setListener(Listener listener);

        /**
         * Show the navigation header and its initial attributes.
         * @param header
         */
        void showNavigationHeader(NavigationHeaderModel header);

        /**
         * Update the navigation header class
         * @param instructionMessage
         * @param currentFloor
         * @param currentDistance
         */
        void updateNavigationHeader(String instructionMessage,int currentFloor, float currentDistance);

        /**
         * Hide the navigation header
         */
        void hideNavigationHeader();

        /**
         * The navigation header was clicked on
         */
        void onNavigationHeaderClicked();
    }

    /**
     * The shown implementation posts its UI changes to the layout rather than applying them during
     * the call.
     */
    interface View{
        /**
         * Update the current information off the navigation header
         * @param instructionText
         * @param currentLevel
         * @param currentDistance
         */
        void updateNavigationHeader(String instructionText,int currentLevel,float currentDistance);

        /**
         * Hide the navigation header
         */
        void hideNavigationHeader();

        /**
         * Show the navigation header and update its initial values
         * @param directionResource
         * @param instructionText
         * @param currentLevel
         * @param currentDistance
         */
        void showNavigationHeader(Drawable directionResource, String instructionText, int currentLevel, float currentDistance);

        /**
         * Update the progrss bar with its percentage
         * @param progress The percentage of the progress(like setProgress in ProgressBar
         */
        void updateProgressBar(int progress);

        /**
         * Update the time to destination value only
         * @param minutes The new value to set.
         */
        void updateDistance(int minutes);
    }
}
