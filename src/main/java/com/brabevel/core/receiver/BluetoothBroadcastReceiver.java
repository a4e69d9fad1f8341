/*
 * Relays Bluetooth adapter state changes and BLE scan failure or recovery broadcasts to listeners,
 * and uses each broadcast as a trigger to start positioning. The first addListener call creates
 * one receiver and registers it for the system state action and, through LocalBroadcastManager,
 * for three local actions; removing the last listener unregisters it. Listener callbacks run on a
 * thread pool, and a pending flag pairs scan failures with restores.
 */
package com.brabevel.core.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.PositionManagerConfiguration;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.management.ActivityStatusTracker;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PositionManager;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.BluetoothRestoredRunnable;
import com.brabevel.BluetoothCorruptedRunnable;
import com.brabevel.BluetoothStateRunnable;
import com.brabevel.PointrAutoConfigReceiver;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothBroadcastReceiver extends PointrAutoConfigReceiver {

    /**
     * Holds the instance registered by addListener so removeListener can unregister that same
     * object; get() may return null once it has been collected.
     */
    private static WeakReference<BluetoothBroadcastReceiver> receiverRef;

    public static void dispatchStateChanged(BluetoothStateListener listener, int newState) {
        listener.onBluetoothStateChanged(newState);
    }

    /**
     * Static and copy-on-write: onReceive iterates a snapshot, so listeners added or removed
     * during dispatch cause no error, and adding the same listener twice keeps one entry.
     */
    private final static Set<BluetoothStateListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Atomically track the retry state of the BLE restore mechanism.
     */
    private AtomicBoolean scanRetryPending = new AtomicBoolean(false);

    /**
     * This is for running the async methods.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * When Pointr or its position manager is unavailable, the method returns before any listener
     * dispatch, so those broadcasts are dropped rather than queued.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        if (!super.isPointrRunning()) {
            Plog.v("Pointr is not ready - will not act on Bluetooth changes");
            return;
        }

        Pointr pointr = Pointr.getPointr();
        PositionManager positionManager = pointr.getPositionManager();

        if (positionManager == null) {
            Plog.v("Position Manager is not ready - will not act on Bluetooth changes");
            return;
        }

        // Every accepted broadcast, scan failures included, starts positioning in the foreground;
        // in the background it needs a non-null configuration chain with background positioning
        // enabled.
        if (ActivityStatusTracker.getInstance().isInForeground()) {
            positionManager.start();
        } else {
            ConfigurationManager configManager = pointr.getConfigurationManager();
            if (configManager != null) {
                CoreConfiguration configuration = configManager.getCurrentConfiguration();
                if (configuration != null) {
                    PositionManagerConfiguration positionConfig = configuration.getPositionManagerConfig();
                    if (positionConfig != null && positionConfig.getBackgroundPositioningEnabled()) {
                        positionManager.start();
                    } else {
                        Plog.v("Background positioning is disabled - will ignore Bluetooth changes");
                    }
                }
            }
        }

        final String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // BluetoothAdapter.ERROR is passed to listeners when the intent carries no state
            // extra; each listener gets its own task, so callbacks may run concurrently and in any
            // order.
            int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            for (BluetoothStateListener listener : listeners) {
                executor.submit(
                        BluetoothStateRunnable.create(listener, newState)
                );
            }
        }

        // Local actions match case-insensitively and a null action skips them; a missing
        // ERROR_CODE reads as -1, which matches neither handled code.
        if (action != null) {
            if (action.equalsIgnoreCase("ON_SCAN_FAILED")) {
                int errorCode = intent.getIntExtra("ERROR_CODE", -1);
                if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                    Plog.w("Detected a SCAN_FAILED_APPLICATION_REGISTRATION_FAILED.");
                    // Only a false-to-true switch notifies: a first failure sets the flag and
                    // alerts listeners, a second failure before any restore finds it true and
                    // stays silent.
                    if (scanRetryPending.compareAndSet(false, true)) {
                        notifyCorruptedListeners();
                    }
                }
            } else if (action.equalsIgnoreCase("ON_START_SCAN_FAILED")) {
                int errorCode = intent.getIntExtra("ERROR_CODE", -1);
                if (errorCode == ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED) {
                    Plog.w("Detected a SCAN_FAILED_FEATURE_UNSUPPORTED");
                    if (scanRetryPending.compareAndSet(false, true)) {
                        notifyCorruptedListeners();
                    }
                }
            } else if (action.equalsIgnoreCase("BLE_RESTORED")) {
                // Resets the flag only if a failure was recorded, so a restore with no prior
                // failure, or a second restore, notifies nobody.
                if (scanRetryPending.compareAndSet(true, false)) {
                    for (BluetoothStateListener listener : listeners) {
                        executor.submit(BluetoothRestoredRunnable.create(listener));
                    }
                }
            }
        }
    }

    private void notifyCorruptedListeners() {
        for (BluetoothStateListener listener : listeners) {
            executor.submit(BluetoothCorruptedRunnable.create(listener));
        }
    }

    /**
     * Registration is attempted only while the set is empty, so if no Context is found the
     * listener is still added and later calls won't retry until every listener is removed.
     */
    public static synchronized void addListener(BluetoothStateListener listener) {
        if (listeners.isEmpty()) {
            Context context = Injector.findObjectForClass(Context.class);
            if (context != null) {
                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                receiverRef = new WeakReference<>(new BluetoothBroadcastReceiver());
                BluetoothBroadcastReceiver receiver = receiverRef.get();
                context.registerReceiver(receiver, filter);

                // support ble restore
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                // All three local actions go to the same instance, so its scanRetryPending flag is
                // shared across failure and restore broadcasts.
                localBroadcastManager.registerReceiver(receiverRef.get(), new IntentFilter("ON_SCAN_FAILED"));
                localBroadcastManager.registerReceiver(receiverRef.get(), new IntentFilter("ON_START_SCAN_FAILED"));
                localBroadcastManager.registerReceiver(receiverRef.get(), new IntentFilter("BLE_RESTORED"));
            } else {
                Plog.w("Can't register BluetoothBroadcastReceiver. Context not found.");
            }
        }
        listeners.add(listener);
    }

    /**
     * Unregisters only when the last listener leaves; a null receiverRef means addListener never
     * registered one. An IllegalArgumentException from unregistering a receiver that is not
     * registered is caught and logged.
     */
    public static synchronized void removeListener(BluetoothStateListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            if (receiverRef == null) {
                Plog.i("Receiver is already null. Check if any listener added before");
                return;
            }
            Context context = Injector.findObjectForClass(Context.class);
            if (context != null) {
                try {
                    BluetoothBroadcastReceiver receiver = receiverRef.get();
                    if (receiver == null) {
                        Plog.v("Receiver moved to null, reference cleaned");
                    }
                    context.unregisterReceiver(receiver);
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                    // LocalBroadcastManager.unregisterReceiver drops every filter registered for
                    // that receiver, covering all three local actions in one call.
                    localBroadcastManager.unregisterReceiver(receiverRef.get());
                } catch (IllegalArgumentException e) {
                    Plog.w("BT status receiver is not registered - cannot unregister : " + e);
                }
            } else {
                Plog.w("Can't unregister BluetoothBroadcastReceiver. Context not found. ");
            }
        }
    }

    public interface BluetoothStateListener {
        void onBluetoothStateChanged(int newState);

        /**
         * Notifies listener of restored bluetooth state.
         * Executed asynchronous.
         */
        void onBluetoothRestored();

        /**
         * Notifies listener of corrupted bluetooth state.
         * Executed asynchronous.
         */
        void onBluetoothCorrupted();
    }
}
