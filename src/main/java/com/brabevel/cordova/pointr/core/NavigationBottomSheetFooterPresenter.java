package com.brabevel.cordova.pointr.core;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.almefen.unionsquare.R;
import com.brabevel.cordova.pointr.core.util.PointrUtils;
import com.brabevel.cordova.pointr.core.view.NavigationBottomSheetFooterView;
import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.management.PathManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.pathfinding.Path;
import com.brabevel.core.pathfinding.models.PathManagementError;
import com.brabevel.core.poi.models.PoiContainer;

import java.util.List;

/**
 * The navigation bottom sheet presenter. Updates the view as the path changes.
 */

public class NavigationBottomSheetFooterPresenter implements
        NavigationBottomSheetContract.Presenter,
        PathManager.Listener {

    private NavigationBottomSheetContract.Listener listener;

    private NavigationBottomSheetContract.View view;

    /**
     * Wall-clock milliseconds of the last footer refresh. Starting at 0 lets the first path
     * through at once.
     */
    private long lastUpdatedTimestamp = 0;

    /**
     * Destination label appended as the last step. It is only set in startNavigation, so it is
     * null for paths that arrive before that.
     */
    private String poiName;

    public NavigationBottomSheetFooterPresenter(){
    }

    public void setListener(NavigationBottomSheetContract.Listener listener) {

        this.listener = listener;
    }

    /**
     * Starts the bottom sheet view, and the PathManger listener
     * @param layout The layout to setup the bottom sheet view on
     */
    @Override
    public void start(CoordinatorLayout layout) {

        // The view is created before registering, since path callbacks use it straight away.
        view = new NavigationBottomSheetFooterView(layout, this);

        Pointr.getPointr().getPathManager().addListener(this);
    }

    /**
     * Remove the path manager listener
     */
    @Override
    public void stop() {

        Pointr.getPointr().getPathManager().removeListener(this);
    }

    @Override
    public void onNavigationCancelClicked() {

        // setListener must have been called before any click reaches this presenter.
        listener.onCancelNavigation();
    }

    @Override
    public void onNavigateClicked() {

        listener.onNavigationClicked();
    }

    @Override
    public void onEndNavigationClicked() {

        listener.onEndNavigation();
    }

    @Override
    public void showNavigationScreen(NavigationInformationModel navigationInformationModel) {

        view.showRouteStepDetailsAndUpdateIfNecessary(navigationInformationModel);
    }

    @Override
    public void hideNavigationScreen() {

        view.hideNavigationFooter();
    }

    /**
     * A new navigation session has started, setup the footer
     * view for the newly navigable path
     */
    @Override
    public void startNavigation() {

        view.showNavigationStartedLayout();

        PoiContainer poiSelected = Pointr.getPointr().getPoiManager().getSelectedPoi();

        if (poiSelected != null && poiSelected.isContainerValid()) {

            // Only the first poi in the selected container names the destination.
            poiName = ((Poi) poiSelected.getPoiList().get(0)).getName();
        }
        else{

            Plog.w("Could not access selected poi");
            // Falls back to the generic destination string when no valid poi is selected.
            poiName = view.getContext().getString(R.string.destination);
        }
    }

    /**
     * The destination was reached during a navigation session
     * @param poi The destination which was reached
     */
    @Override
    public void onDestinationReached(Poi poi) {

        view.destinationReached();
    }

    /**
     * Generate the navigation steps for the newly calculated path
     * @param path The path calculated
     */
    @Override
    public void onPathCalculated(Path path) {

        // Steps are built from the path's directions first, then throttled before they reach the
        // view.
        updatePathDirectionsWithBuffer(PointrUtils.generateNavigationStepsFromDirections(path.getDirections(),view.getContext()),path);
    }

    /**
     * Display the new information on the footer. Check for buffer time,
     * to not update the footer too frequently
     * @param navigationSteps The step models to display in the footer
     * @param path The path calculated
     */
    private void updatePathDirectionsWithBuffer(List<NavigationStepModel> navigationSteps, Path path){

        // Refreshes at most once every 500 ms. Paths arriving in between are dropped, not queued,
        // so the footer waits for the next path after the gap.
        if (System.currentTimeMillis() - lastUpdatedTimestamp > 500L) {

            float distanceToDestination = PointrUtils.calculateWalkingDistanceForPath(path);
            // Travel time is scaled by 1000 to milliseconds and added to now, e.g. 90.5 from a now
            // of 1,000,000 gives 1,090,500.
            long timeToDestination = System.currentTimeMillis() + (long) (path.getTravelTime()*1000);


            // Adds a final destination step with distance 0. This mutates the list passed in, so
            // it must be modifiable.
            navigationSteps.add(
                    new NavigationStepModel(
                                    R.drawable.ic_destination_flag_blue,
                                    poiName,
                                    0
                            )
            );

            // The distance is truncated, e.g. 12.9 becomes 12.
            view.updateNavigationStepDetails(navigationSteps,(int)distanceToDestination, (long)timeToDestination);

            // Stamped after the update, so the 500 ms gap counts from when the view was last fed.
            lastUpdatedTimestamp = System.currentTimeMillis();
        } else {
            Plog.w("not updating direction header, it is too soon");
        }
    }

    /**
     * When a path calculation has aborted, show the end
     * layout and hide the footer.
     */
    @Override
    public void onPathCalculationAborted() {

        Plog.i("Path calculation aborted");

        view.showNavigationEndedLayout();
        view.hideNavigationFooter();
    }

    /**
     * When a path calculation fails, something unexpected happened.
     * Show the end and hide the navigation footer layout.
     */
    @Override
    public void onPathCalculationFailed(PathManagementError error) {

        Plog.i("Path calculation aborted");

        // PATH_UPDATE_FAILED never closes the footer. Other failures close it only when the path
        // manager is missing or pathfinding is not running.
        if (error.getErrorType() != PathManagementError.Type.PATH_UPDATE_FAILED) {

            // Pathfinding has not started...something went wrong
            if( Pointr.getPointr().getPathManager() == null || Pointr.getPointr().getPathManager().isPathfindingStarted() == false) {

                view.showNavigationEndedLayout();
                view.hideNavigationFooter();
            }
        }
    }

}
