/*
 * Runnable posted to the main thread on STATE_OFF; it stops the owner's scanner if one exists and
 * ignores a null scanner.
 */
package com.brabevel;

final class StopScannerTask implements Runnable {
    private final BluetoothAdapterWrapper owner;

    private StopScannerTask(BluetoothAdapterWrapper ownerArg) {
        owner = ownerArg;
    }

    static Runnable create(BluetoothAdapterWrapper owner) {
        return new StopScannerTask(owner);
    }

    @Override
    public final void run() {
        if(owner.cycledScanner !=null) owner.cycledScanner.stop();
    }
}
