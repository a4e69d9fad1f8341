/*
 * Runs Bluetooth LE scanning through the older BluetoothAdapter startLeScan and stopLeScan calls,
 * and fills in the start, stop and scheduling hooks that CycledLeScanner calls. Start and stop
 * requests are posted to bluetoothHandler, and each post first clears that handler's queue;
 * deferred scans go through the separate handler field. One lazily built callback sends every
 * result to adapterWrapper and records device addresses in the registrar. Once that set grows too
 * large, the callback stops the scan and has the registrar clear and restart.
 */
package com.brabevel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;

import com.brabevel.core.nativecore.wrappers.Plog;

public final class BleScanner
        extends CycledLeScanner
{
    // CycledLeScanner implementation

    @Override
    protected final void startScanning() {
        final BluetoothAdapter adapter = getAdapter();
        if (adapter == null)
        {
            return;
        }
        final BluetoothAdapter.LeScanCallback callback = getScanCallback();
        // Clearing bluetoothHandler's queue drops a stop that is still pending, so it cannot run
        // after this start, and the last request posted wins.
        bluetoothHandler.removeCallbacksAndMessages(null);
        bluetoothHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Uses the shared callback so that stopScan can stop this same scan; platform
                    // exceptions are logged instead of reaching the handler thread.
                    adapter.startLeScan(callback);
                }
                catch (Exception e)
                {
                    Plog.e("Internal Android exception in startLeScan()");
                }
            }
        });
    }

    @Override
    protected final void stopScanning()
    {
        stopScan();
    }

    @Override
    protected final boolean scheduleNextScan()
    {
        // schedule a re-enable if scans are currently disabled
        long millisecondsUntilStart = (nextScanTime - SystemClock.elapsedRealtime());

        // A positive value means the next scan time is still ahead; zero or less returns false so
        // the caller can start now.
        if (millisecondsUntilStart > 0)
        {
            Plog.v("Waiting to start next Bluetooth scan for another" + millisecondsUntilStart + " milliseconds");
            // Don't actually wait until the next scan time -- only wait up to 1 second.
            if (scanScheduled) {
                cancelScheduled();
            }
            // The delay is capped at one second: with 3500 ms left, scan(true) runs after 1000 ms;
            // with 400 ms left, it runs after 400 ms.
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scan(true);
                }
            }, millisecondsUntilStart > 1000 ? 1000 : millisecondsUntilStart);

            return true;
        }

        return false;
    }

    @Override
    protected final void stop()
    {
        stopScan();
        // Set even when there is no adapter and nothing was posted.
        stopped = true;
    }

    // <!-- END CycledLeScanner implementation

    public BleScanner(Context context,
               long betweenScanPeriod,
               long scanPeriod,
               boolean backgroundFlag,
               LeScanResultCallback callback,
               AdapterReceiverRegistrar registrar)
    {
        super(context, betweenScanPeriod, scanPeriod, backgroundFlag, callback, registrar);
    }

    /**
     * Stops the LE scan by posting stopLeScan to the Bluetooth handler.
     */
    private void stopScan()
    {
        final BluetoothAdapter adapter = getAdapter();
        if (adapter == null)
        {
            return;
        }
        final BluetoothAdapter.LeScanCallback callback = getScanCallback();
        // Clears the queue as startScanning does, so a start still waiting is discarded before
        // this stop runs.
        bluetoothHandler.removeCallbacksAndMessages(null);
        bluetoothHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    adapter.stopLeScan(callback);
                }
                catch (Exception e)
                {
                    Plog.e("Internal Android exception in stopLeScan()");
                }
            }
        });
    }

    private BluetoothAdapter.LeScanCallback scanCallback;

    /**
     * Built on first use and then cached, so the start and stop calls get the same instance, which
     * the platform needs to pair a stop with its scan.
     */
    final BluetoothAdapter.LeScanCallback getScanCallback() {
        if (scanCallback == null) {
            scanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    Plog.v("got record");
                    adapterWrapper.onLeScanResult(device, rssi, scanRecord);
                    if (registrar != null) {
                        AdapterReceiverRegistrar currentRegistrar = registrar;
                        BluetoothAdapter.LeScanCallback currentCallback = getScanCallback();
                        // Adds are made while holding the addresses monitor, which serializes them
                        // with other code that locks that list.
                        synchronized (currentRegistrar.addresses) {
                            currentRegistrar.addresses.add(device.getAddress());
                        }
                        // Too many tracked devices: stop scanning and clear the address list
                        if (currentRegistrar.addresses.size() > 1590 && !currentRegistrar.clearingAddresses) {
                            Plog.w("Large number of bluetooth devices detected: " + currentRegistrar.addresses.size()
                                    + " Proactively attempting to clear out address list to prevent a crash");
                            Plog.w("Stopping LE Scan");
                            // Stops through the default adapter directly on the callback's thread,
                            // not through bluetoothHandler; the block is skipped whenever
                            // clearingAddresses is set.
                            BluetoothAdapter.getDefaultAdapter().stopLeScan(currentCallback);
                            currentRegistrar.clearAddresses();
                            currentRegistrar.restart();
                        }
                    }
                }
            };
        }
        return scanCallback;
    }
}
