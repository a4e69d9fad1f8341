/*
 * Runnable that hands one accepted beacon and its scan signal to one listener. The wrapper starts
 * each on its own Thread, so a slow or failing listener does not hold up the scan callback or the
 * other listeners.
 */
package com.brabevel;

import com.brabevel.core.nativecore.wrappers.Plog;

final class BeaconNotifyTask implements Runnable {
    private final BeaconListener listener;
    private final Beacon beacon;
    private final BeaconSignal scanResult;

    private BeaconNotifyTask(BeaconListener listenerArg, Beacon beaconArg, BeaconSignal scanResultArg) {
        listener = listenerArg;
        beacon = beaconArg;
        scanResult = scanResultArg;
    }

    static Runnable create(BeaconListener listener, Beacon beacon, BeaconSignal scanResult) {
        return new BeaconNotifyTask(listener, beacon, scanResult);
    }

    @Override
    public final void run() {
        try {
            listener.onDiscoveredBeacon(beacon, scanResult);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        }
        catch (Exception e){
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }
}
