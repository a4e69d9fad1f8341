package com.brabevel;

import com.brabevel.core.receiver.BluetoothBroadcastReceiver;

/**
 * Runnable that calls BluetoothStateListener.onBluetoothRestored().
 */
public final class BluetoothRestoredRunnable implements Runnable {
    /**
     * Bluetooth event listener
     */
    private final BluetoothBroadcastReceiver.BluetoothStateListener listener;

    /**
     * Runnable
     * @param listener Bluetooth event listener
     */
    private BluetoothRestoredRunnable(final BluetoothBroadcastReceiver.BluetoothStateListener listener) {
        // Only create builds instances.
        this.listener = listener;
    }

    /**
     * Maker
     * @param listener Bluetooth event listener
     * @return Return a new instance of a BluetoothRestoredRunnable.
     */
    public static Runnable create(final BluetoothBroadcastReceiver.BluetoothStateListener listener) {
        return new BluetoothRestoredRunnable(listener);
    }

    /**
     * Runs the onBluetoothRestored() method of the BluetoothStateListener.
     */
    @Override
    public final void run() {
        // A null listener fails here when run executes, not when create is called.
        listener.onBluetoothRestored();
    }
}
