package com.brabevel;

/**
 * The time (SystemClock.elapsedRealtime, ms) the last accepted beacon was heard.
 */
public final class BeaconTimestamp {
    private static final BeaconTimestamp instance = new BeaconTimestamp();

    public volatile long timestamp;

    private BeaconTimestamp() {
    }

    public static BeaconTimestamp getInstance() {
        return instance;
    }
}
