package com.brabevel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.brabevel.core.nativecore.wrappers.Plog;

/**
 * A scan/pause duty cycle: scan for scanPeriod ms, pause for betweenScanPeriod ms, and again.
 * With no pause the scan is restarted every scanPeriod ms, so devices that report each advertiser
 * once per scan report it again. Subclasses start and stop the radio; every cycle step runs on
 * the scanner's own thread.
 */
public abstract class CycledLeScanner {
    protected final Context context;
    protected final LeScanResultCallback adapterWrapper;
    protected final AdapterReceiverRegistrar registrar;
    protected final Handler handler;
    protected final Handler bluetoothHandler;

    protected volatile long scanPeriod;
    protected volatile long betweenScanPeriod;
    protected volatile boolean backgroundFlag;
    /** SystemClock.elapsedRealtime at which the next scan may start. */
    protected volatile long nextScanTime;
    protected volatile boolean scanScheduled;
    protected volatile boolean stopped = true;
    protected volatile boolean scanning;

    private final Runnable cycleEnd = new Runnable() {
        @Override
        public void run() {
            endOfScanPeriod();
        }
    };

    public static CycledLeScanner create(Context context, long scanPeriod, long betweenScanPeriod,
                                         LeScanResultCallback callback, AdapterReceiverRegistrar registrar) {
        return new BleScanner(context, betweenScanPeriod, scanPeriod, false, callback, registrar);
    }

    protected CycledLeScanner(Context context, long betweenScanPeriod, long scanPeriod, boolean backgroundFlag,
                              LeScanResultCallback callback, AdapterReceiverRegistrar registrar) {
        this.context = context;
        this.betweenScanPeriod = betweenScanPeriod;
        this.scanPeriod = scanPeriod;
        this.backgroundFlag = backgroundFlag;
        this.adapterWrapper = callback;
        this.registrar = registrar;
        if (registrar != null) {
            registrar.setScanner(this);
        }
        HandlerThread scanThread = new HandlerThread("CycledLeScanner");
        scanThread.start();
        this.handler = new Handler(scanThread.getLooper());
        this.bluetoothHandler = new Handler(scanThread.getLooper());
    }

    protected abstract void startScanning();

    protected abstract void stopScanning();

    /**
     * Posts the next start if the pause is not over yet.
     * @return true when a later start was posted, false when a scan may start now
     */
    protected abstract boolean scheduleNextScan();

    protected abstract void stop();

    /**
     * Starts the duty cycle with a scan right away.
     */
    protected void start() {
        Plog.v("Starting the LE scan cycle");
        stopped = false;
        nextScanTime = 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                scan(true);
            }
        });
    }

    /**
     * Changes the periods; a running cycle goes on with them from the next scan.
     */
    protected void updateScanPeriods(long scanPeriod, long betweenScanPeriod, boolean backgroundFlag) {
        Plog.v("Scan periods " + scanPeriod + "/" + betweenScanPeriod + " background " + backgroundFlag);
        this.scanPeriod = scanPeriod;
        this.betweenScanPeriod = betweenScanPeriod;
        this.backgroundFlag = backgroundFlag;
        if (!stopped) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cancelScheduled();
                    nextScanTime = 0;
                    scan(true);
                }
            });
        }
    }

    /**
     * One step of the cycle: with enable, start scanning unless the pause is still running (then
     * the subclass posts the next step); without it, stop the radio.
     */
    protected void scan(boolean enable) {
        scanScheduled = false;
        if (!enable || stopped) {
            if (scanning) {
                stopScanning();
                scanning = false;
            }
            return;
        }
        if (scheduleNextScan()) {
            scanScheduled = true;
            return;
        }
        if (scanning) {
            // restart, so that advertisers heard in the last scan are reported again
            stopScanning();
        }
        startScanning();
        scanning = true;
        handler.removeCallbacks(cycleEnd);
        handler.postDelayed(cycleEnd, Math.max(scanPeriod, 100L));
    }

    private void endOfScanPeriod() {
        if (stopped) {
            return;
        }
        if (betweenScanPeriod > 0) {
            stopScanning();
            scanning = false;
        }
        nextScanTime = SystemClock.elapsedRealtime() + betweenScanPeriod;
        scan(true);
    }

    /**
     * Removes a posted start of the next scan.
     */
    protected void cancelScheduled() {
        handler.removeCallbacksAndMessages(null);
        scanScheduled = false;
    }

    /**
     * Starts the radio again after an outside stop (see AdapterReceiverRegistrar.restart).
     */
    void restartScan() {
        if (stopped) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelScheduled();
                scanning = false;
                nextScanTime = 0;
                scan(true);
            }
        });
    }

    protected BluetoothAdapter getAdapter() {
        try {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            return manager == null ? null : manager.getAdapter();
        } catch (SecurityException e) {
            Plog.e("Cannot get the Bluetooth adapter: " + e.getMessage());
            return null;
        }
    }
}
