/*
 * Pairs a displayed peripheral with the millisecond time it was last seen; both are fixed at
 * construction and read back unchanged.
 */
package com.brabevel.core.positioning.model;

/**
 * A DisplayPeripheral with the time (ms) it was last seen.
 */
public class DisplayPeripheralWithTimestamp {
    private final DisplayPeripheral peripheral;
    private final long timestamp;

    public DisplayPeripheralWithTimestamp(DisplayPeripheral peripheral, long timestamp) {
        this.peripheral = peripheral;
        this.timestamp = timestamp;
    }

    public DisplayPeripheral getPeripheral() {
        return peripheral;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
