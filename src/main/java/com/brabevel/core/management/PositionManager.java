package com.brabevel.core.management;

import android.app.Activity;

import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.interfaces.Advertiser;
import com.brabevel.core.management.interfaces.PointrManager;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.DisplayBeacon;
import com.brabevel.core.positioning.model.DisplayPeripheralWithTimestamp;
import com.brabevel.core.positioning.model.GeoPosition;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

/**
 * Position manager distributes position and geolocation information.
 */
@Singleton
public interface PositionManager extends Advertiser<PositionManager.Listener>, PointrManager {

    /**
     * Returns the current states of the position manager
     * @param managedActivity Activity where you ask permission
     */
    EnumSet<State> getState(Activity managedActivity);

    /**
     * Implement this interface, then use {@link #addListener(Listener)} to register
     * your listener. It will inform you when certain events occur.
     */
    interface Listener {

        /**
         * This method is called whenever a new location is calculated.
         *
         * @param response the calculated location
         */
        void onLocationCalculated(CalculatedLocation response);

        /**
         * This method is called whenever a new geolocation is calculated
         *
         * @param geoPosition the calculated geolocation
         */
        void onGeolocationCalculated(GeoPosition geoPosition);

        /**
         * This method is called whenever a level change is detected
         *
         * @param newLevel new level number
         */
        void onLevelChanged(int newLevel);

        /**
         * This method is called whenever the calculated position is fading.
         */
        void onPositionIsFading();

        /**
         * This method is called whenever the position is lost.
         */
        void onPositionIsLost();

        /**
         * This method is called whenever the state changes
         */
        void onStateChanged(EnumSet<State> state);
    }

    /**
     * getState and onStateChanged use an EnumSet, so several states can hold at once, e.g.
     * BluetoothOn together with LocationAuthorizationMissing.
     */
    enum State {
        BluetoothNotSupported,
        BluetoothOff,
        BluetoothOn,
        BluetoothTurningOn,
        BluetoothTurningOff,
        LocationAuthorizationMissing,
        LocationAuthorizationRationaleCanShown,
        BluetoothStackCorrupted,
        BluetoothStackRestored
    }

    /**
     * Kept apart from Listener and registered only through addDebugListener. Discovered
     * peripherals arrive as a map keyed by a String, each with its timestamp.
     */
    interface DebugListener {
        void onChosenBeacons(List<DisplayBeacon> debugList);

        void onDiscoveredPeripherals(HashMap<String, DisplayPeripheralWithTimestamp> discoveredPeripherals);
    }

    /**
     * Debug listeners are added and removed separately from regular listeners, so removing one
     * kind does not remove the other.
     */
    void addDebugListener(DebugListener listener);

    void removeDebugListener(DebugListener listener);

    /**
     * This method returns the last calculated user location
     * @return last calculated location
     */
    CalculatedLocation getLastCalculatedLocation();



    /**
     *
     * @return the corresponding native reference of PositionManager
     */
    long getCppPositionManager();
}
