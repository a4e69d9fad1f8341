package com.brabevel;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.Collection;
import java.util.HashSet;

/**
 * Holds the receiver for adapter state and discovery broadcasts and counts the distinct device
 * addresses the scanner has heard. Past a limit the scanner clears the addresses and restarts the
 * scan through restart(), to keep the Bluetooth stack from running out of entries.
 */
public class AdapterReceiverRegistrar {
    public final Context context;
    public final Collection<String> addresses = new HashSet<>();
    public volatile boolean clearingAddresses;
    public boolean debugEnabled;
    private volatile CycledLeScanner scanner;

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (debugEnabled) Plog.v("Bluetooth adapter event " + action);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // The stack forgets the devices it tracked when it goes off.
                if (state == BluetoothAdapter.STATE_OFF) {
                    clearAddresses();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                clearingAddresses = false;
            }
        }
    };

    public AdapterReceiverRegistrar(Context context) {
        this.context = context;
    }

    void setScanner(CycledLeScanner scanner) {
        this.scanner = scanner;
    }

    public void clearAddresses() {
        clearingAddresses = true;
        synchronized (addresses) {
            addresses.clear();
        }
        clearingAddresses = false;
    }

    /**
     * Starts the scan again after it was stopped for clearing the addresses.
     */
    public void restart() {
        CycledLeScanner current = scanner;
        if (current != null) {
            current.restartScan();
        }
    }

    public void onListeningStopped() {
        clearAddresses();
    }
}
