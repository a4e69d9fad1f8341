package com.brabevel.cordova.pointr.core;

import android.content.Context;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.List;

/**
 * Contract for navigation footer view and presenter.
 */

public interface NavigationBottomSheetContract {

    /**
     * Outward callbacks to the host. Cancel applies before a session starts, end applies after it
     * has started.
     */
    interface Listener{

        /**
         * When a user cancels navigation before
         * it has started.
         */
        void onCancelNavigation();

        /**
         * When the user has started a navigation session
         */
        void onNavigationClicked();

        /**
         * When a user explicitly ends its navigation session
         */
        void onEndNavigation();
    }

    /**
     * start must be called before the show, hide and navigation methods, because they use the view
     * it creates.
     */
    interface Presenter{

        /**
         * Start the view for the bottom sheet
         * @param layout The layout to setup the bottom sheet view on
         */
        void start(CoordinatorLayout layout);

        /**
         * Stop any presenter or view that needs
         * to be cleaned up
         */
        void stop();

        /**
         * User has decided to start navigation
         */
        void onNavigateClicked();

        /**
         * User has clicked to end its navigation session
         */
        void onEndNavigationClicked();

        /**
         * User gave up on their navigation session before
         * starting it
         */
        void onNavigationCancelClicked();

        /**
         * Show the navigation footer view
         */
        void showNavigationScreen(NavigationInformationModel navigationInformationModel);

        /**
         * Hide the navigation footer view
         */
        void hideNavigationScreen();

        /**
         * Start a new navigation session
         */
        void startNavigation();

    }

    /**
     * The presenter takes its Context from here for strings and step generation. arrivalTime is an
     * absolute wall-clock time in milliseconds, not a duration.
     */
    interface View{

        /**
         * Show the route step details and if they're currently visible
         * update the steps
         * @param navigationInformationModel The model with the updated steps
         */
        void showRouteStepDetailsAndUpdateIfNecessary(NavigationInformationModel navigationInformationModel);

        /**
         * Hide the bottom sheet navigation footer
         */
        void hideNavigationFooter();

        /**
         * Destination was reached during a session
         */
        void destinationReached();

        /**
         * Get the context that the view is associated with
         * @return The context used
         */
        Context getContext();

        /**
         * The navigation footer view layout for when the
         * navigation session has started
         */
        void showNavigationStartedLayout();

        /**
         * The navigation footer view layout for when the
         * users navigation session has ended
         */
        void showNavigationEndedLayout();

        /**
         * Show a new navigation session with its new steps and information
         * @param navigationSteps       The newly calculated directions
         * @param walkingDistance       The new walking distance to the destination
         * @param arrivalTime           The new arrival time to the destination
         */
        void updateNavigationStepDetails(List<NavigationStepModel> navigationSteps, int walkingDistance, long arrivalTime);
    }
}
