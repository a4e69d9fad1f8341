/*
 * Runnable that restarts Bluetooth scanning for a BluetoothAdapterWrapper; it is posted to the
 * main thread when the adapter reports STATE_ON. It needs coarse or fine location permission and
 * rebuilds a missing scanner, logging an error when no configuration allows one.
 */
package com.brabevel;

import com.brabevel.core.nativecore.wrappers.Plog;

final class RestoreScannerTask implements Runnable {

    private final BluetoothAdapterWrapper owner;

    private RestoreScannerTask(BluetoothAdapterWrapper ownerArg) {
        owner = ownerArg;
    }

    static Runnable create(BluetoothAdapterWrapper owner) {
        return new RestoreScannerTask(owner);
    }

    @Override
    public final void run() {
        if(!owner.hasLocationPermission()){
            Plog.i("Location permission is not permitted. Won't start cycledScanner");
            return;
        }

        if(owner.cycledScanner ==null) owner.recreateCycledScanner();
        if(owner.cycledScanner !=null) owner.cycledScanner.start();
        else Plog.e("Cycled LE Scanner is not initialized. Bluetooth Scanning will not work.");
    }
}
