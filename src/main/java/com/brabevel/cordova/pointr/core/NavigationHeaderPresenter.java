package com.brabevel.cordova.pointr.core;

import android.widget.RelativeLayout;

import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.management.PathManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.pathfinding.Path;
import com.brabevel.core.pathfinding.models.PathManagementError;

/**
 * Presenter implementation for the NavigationHeaderContract.
 * Updates the view as the path changes.
 */
public class NavigationHeaderPresenter implements NavigationHeaderContract.Presenter, PathManager.Listener {

    private NavigationHeaderContract.Listener listener = null;

    private NavigationHeaderContract.View view;


    public NavigationHeaderPresenter(){}

    @Override
    public void start(RelativeLayout layout) {
        // The view is created before registering, so path callbacks can find it.
        view = new NavigationHeaderView(layout,this);

        // Add presenter as path manager listener
        Pointr.getPointr().getPathManager().addListener(this);
    }

    @Override
    public void stop() {
        // Remove presenter as path manager listener
        Pointr.getPointr().getPathManager().removeListener(this);
    }

    @Override

    public void setListener(NavigationHeaderContract.Listener listener){
        this.listener = listener;
    }

    /**
     * Show the navigation header. Sets the initial values
     * @param header
     */
    @Override
    public void showNavigationHeader(NavigationHeaderModel header){
        // The time to destination goes into the view's level parameter, which the view renders
        // with the minutes-away text.
        view.showNavigationHeader(header.getDestinationImageRes(),
                header.getDirectionMessage(),
                header.getTimeToDestination(),
                header.getDistanceToDestination());
    }

    /**
     * Update the navigation header
     * @param instructionMessage
     * @param currentFloor
     * @param currentDistance
     */
    @Override
    public void updateNavigationHeader(String instructionMessage,int currentFloor, float currentDistance){
        view.updateNavigationHeader(instructionMessage,currentFloor,currentDistance);
    }

    /**
     * Hide the navigation header
     */
    @Override
    public void hideNavigationHeader(){
        view.hideNavigationHeader();
    }

    /**
     * Header was clicked, now notify the listener objects
     */
    @Override
    public void onNavigationHeaderClicked() {
        if(listener != null){
            listener.onNavigationHeaderClick();
        }
    }

    /**
     * Path calculation was aborted. Hide the navigation header
     */
    @Override
    public void onPathCalculationAborted() {
       // Aborted calculations always hide the header, unlike failures below.
       view.hideNavigationHeader();
    }

    /***
     * Path calculation has failed. Hide the navigation header
     */
    @Override
    public void onPathCalculationFailed(PathManagementError error) {
        // Update failures keep the header. Other failures hide it only when the path manager is
        // missing or pathfinding is not running.
        if(error.getErrorType() != PathManagementError.Type.PATH_UPDATE_FAILED) {
            if (Pointr.getPointr().getPathManager() == null || !Pointr.getPointr().getPathManager().isPathfindingStarted()) {
                view.hideNavigationHeader();
            }
        }
    }

    // These path manager listener callbacks are not needed for the NavigationHeaderPresenter.
    @Override
    public void onDestinationReached(Poi poi) {

    }
    @Override
    public void onPathCalculated(Path path) {

    }

}
