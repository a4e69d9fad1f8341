/*
 * Receives calculated locations from the position manager and hands map listeners a position
 * prepared for animation on the activity's UI thread. Each accepted location shifts the stored
 * pair, with the old next position becoming the previous one, under the object lock. A runnable
 * posted to the UI thread then builds an orientation-adjusted copy, notifies first-update
 * listeners once, and passes the copy to every AnimatedPositions listener. Listener sets are
 * created lazily, and removal sets a set back to null once it becomes empty.
 */
package com.brabevel.core.map;

import android.app.Activity;

import com.brabevel.BluetoothSupport;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PositionManager;
import com.brabevel.core.map.interfaces.FirstPositionUpdateListener;
import com.brabevel.core.map.model.AnimationContext;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.DisplayBeacon;
import com.brabevel.core.positioning.model.DisplayPeripheralWithTimestamp;
import com.brabevel.core.positioning.model.GeoPosition;
import com.brabevel.core.positioning.model.Position;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AnimationManager implements PositionManager.DebugListener, PositionManager.Listener {

    private final static String TAG = AnimationManager.class.getSimpleName();
    /**
     * Together with nextPosition, this forms the last two accepted positions; both are written
     * only inside a synchronized block so readers see a matching pair.
     */
    private Position previousPosition;
    private Position nextPosition;
    private List<DisplayBeacon> beacons;
    private HashMap<String, DisplayPeripheralWithTimestamp> otherPeople;
    /**
     * Null until the first add and reset to null when removal empties it, while clearListeners
     * leaves an empty set instead. Readers therefore copy the field to a local and check it for
     * null. CopyOnWriteArraySet lets the UI thread iterate while listeners are added or removed.
     */
    private Set<AnimatedPositions> listeners;
    private Set<FirstPositionUpdateListener> firstUpdateListeners;
    /**
     * Set to true only after first-update listeners have been called once, and never cleared in
     * this class, so later locations skip them.
     */
    private boolean firstUpdateNotified = false;
    private final Activity activity;

    /**
     * Registers for position updates only when the core Bluetooth setting is enabled and Bluetooth
     * is available; otherwise no locations ever arrive and listeners are never called.
     */
    public AnimationManager(Activity activity) {
        this.activity = activity;
        CoreConfiguration coreConfiguration = Injector.findObjectForClass(CoreConfiguration.class);
        boolean shouldUseManager = coreConfiguration != null && coreConfiguration.getPositionManagerConfig().getCoreBluetoothEnabled();
        if (shouldUseManager && BluetoothSupport.isBluetoothAvailable()) {
            Pointr p = Pointr.getPointr();
            PositionManager positionManager = p.getPositionManager();
            if (positionManager != null) {
                positionManager.addListener(this);
            }
        }
    }

    /**
     * Removing a listener that was never added, for example because Bluetooth was off, is harmless
     * for the set-based managers used here.
     */
    public void destroy() {
        Pointr p = Pointr.getPointr();
        PositionManager positionManager = p.getPositionManager();
        if (positionManager != null) {
            positionManager.removeListener(this);
        }
    }

    public synchronized void addListener(AnimatedPositions toAdd) {
        if (listeners==null) listeners = new CopyOnWriteArraySet<>();
        listeners.add(toAdd);
    }

    public synchronized void clearListeners(){
        if(listeners!=null){
            listeners.clear();
        }
    }

    public synchronized void removeListener(AnimatedPositions toRemove) {
        if (listeners != null) {
            listeners.remove(toRemove);
            if (listeners.size() == 0){
                listeners = null;
            }
        }
    }

    public synchronized void addFirstUpdateListener(FirstPositionUpdateListener listener){
        if (firstUpdateListeners == null) {
            firstUpdateListeners = new CopyOnWriteArraySet<>();
        }
        firstUpdateListeners.add(listener);
    }

    public synchronized void removeFirstUpdateListener(FirstPositionUpdateListener listener) {
        if (firstUpdateListeners != null) {
            firstUpdateListeners.remove(listener);
            if (firstUpdateListeners.size() == 0) {
                firstUpdateListeners = null;
            }
        }
    }

    public synchronized void clearFirstUpdateListeners(){
        if (firstUpdateListeners != null) {
            firstUpdateListeners.clear();
        }
    }

    @Override
    public synchronized void onDiscoveredPeripherals(HashMap<String, DisplayPeripheralWithTimestamp> otherPeople) {
        this.otherPeople = otherPeople;
    }

    @Override
    public synchronized void onChosenBeacons(List<DisplayBeacon> beacons) {
        this.beacons = beacons;
    }

    @Override
    public void onGeolocationCalculated(GeoPosition position) {
    }

    @Override
    public void onLevelChanged(int level) {

    }

    @Override
    public void onStateChanged(EnumSet<PositionManager.State> currentState) {

    }

    @Override
    public void onPositionIsFading() {

    }

    @Override
    public void onPositionIsLost() {

    }

    @Override
    public void onLocationCalculated(CalculatedLocation loc) {
        // The conversion happens before the facility check, but a position is stored only when the
        // configuration manager exists and reports the physical facility.
        final Position position = loc.convertToPosition();
        ConfigurationManager configMan = Pointr.getPointr().getConfigurationManager();
        if (configMan == null) {
            Plog.w("Configuration Manager is null!, Can't proceed");
            return;
        }
        if (!configMan.isConfiguredToPhysicalFacility()) {
            // positioning points to another facility, ignore it for now
            Plog.w("Ignoring position from another facility");
            return;
        }

        synchronized (this) {
            previousPosition = nextPosition;
            // A copy is stored so that later changes to the caller's position cannot alter the
            // animation pair.
            nextPosition = position.copy();
        }

        // All listener callbacks run on the UI thread, and each location posts its own runnable,
        // so several runnables may be queued at once, each reading the newest pair when it runs.
        activity.runOnUiThread(() -> {
            Position prepared = prepareAnimationContext();

            Set<FirstPositionUpdateListener> currentFirstListeners = firstUpdateListeners;
            if (!firstUpdateNotified && currentFirstListeners != null) {
                for (FirstPositionUpdateListener l : currentFirstListeners) {
                    // First-update listeners receive the raw converted position, not the
                    // orientation-adjusted copy.
                    l.onFirstPositionUpdate(position);
                }
                firstUpdateNotified = true;
            }

            // Read once into a local because removeListener may set the field to null from another
            // thread.
            Set<AnimatedPositions> currentListeners = listeners;
            if (currentListeners == null) {
                return;
            }
            Plog.v(currentListeners.size() + " listeners to be notified");
            for (AnimatedPositions a : currentListeners) {
                a.onPositionChange(prepared);
            }
        });
    }

    /**
     * Returns the next position itself on the first update; otherwise it returns a copy whose
     * orientation is shifted by 360 degrees when crossing the 0/270 boundary, stamped with the
     * current time.
     */
    private Position prepareAnimationContext() {
        // this will be given to animation listeners for map update
        AnimationContext animationContext = new AnimationContext();
        animationContext.timeMillis = System.currentTimeMillis();
        Position next;
        Position previous;

        synchronized (this) {
            previous = previousPosition;
            next = nextPosition;
        }

        // avoid null pt exception if on first position calculation
        if (previous == null) {
            // With no previous position there is nothing to interpolate from, so the stored
            // position is returned without a new timestamp.
            return next;
        }

        // copy the next position and change only the orientation
        Position reusedProperties = next.copy();
        int orientation = next.getOrientation();

        // add to the orientation 360 deg. this is used to enable smooth
        // transitions between 270 and 0 to 360 instead of angle making
        // a full circle.

        // using just the base orientations for this (0, 90, 180, 270)
        int base_id_previous = previous.getOrientation() / 90;
        // Integer division groups angles into quadrants 0 to 3. Example: previous 10 (quadrant 0)
        // and current 300 (quadrant 3) gives 300 - 360 = -60; previous 300 and current 20 gives 20
        // + 360 = 380. The animation then turns 70 or 80 degrees instead of about 290.
        int base_id_current = orientation / 90;

        if (base_id_current == 3 && base_id_previous == 0) {
            // angle passed from 270 to 0.
            orientation -= 360;
        } else if (base_id_current == 0 && base_id_previous == 3) {
            // angle passed from 0 to 270.
            orientation += 360;
        }
        reusedProperties.setOrientation(orientation);

        reusedProperties.setTimeStamp(animationContext.timeMillis);
        return reusedProperties;
    }

    /**
     * Falls back to the previous position only when no next position is stored; returns null
     * before any location has been accepted.
     */
    public Position getCurrentPosition() {
        Position next = nextPosition;
        if (next == null) {
            next = previousPosition;
        }
        return next;
    }

    public interface AnimatedPositions {
        public void onPositionChange(Position position);
    }

}
