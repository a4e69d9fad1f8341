package com.brabevel;

import com.brabevel.core.receiver.BluetoothBroadcastReceiver;

/**
 * Runnable that passes a Bluetooth state to a BluetoothStateListener.
 */
public final class BluetoothStateRunnable implements Runnable {
    /**
     * Bluetooth event listener
     */
    private final BluetoothBroadcastReceiver.BluetoothStateListener listener;

    /**
     * Bluetooth state
     */
    private final int state;

    /**
     * Runnable
     * @param listener Bluetooth event listener
     * @param state Bluetooth state
     */
    private BluetoothStateRunnable(final BluetoothBroadcastReceiver.BluetoothStateListener listener, final int state) {
        // The state is captured at creation and delivered unchanged later.
        this.listener = listener;
        this.state = state;
    }

    /**
     * Maker
     * @param listener Bluetooth event listener
     * @param state Bluetooth state
     * @return Return a new instance of a BluetoothStateRunnable.
     */
    public static Runnable create(final BluetoothBroadcastReceiver.BluetoothStateListener listener, final int state) {
        return new BluetoothStateRunnable(listener, state);
    }

    /**
     * Dispatches the state change to the listener.
     */
    @Override
    public final void run() {
        // Delivery goes through dispatchStateChanged rather than a direct listener call.
        BluetoothBroadcastReceiver.dispatchStateChanged(listener, state);
    }
}
