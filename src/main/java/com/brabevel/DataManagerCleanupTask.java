/*
 * Wraps a PointrDataManager so that running the task calls its stopAllVenues method, which lets
 * that call be passed around as a Runnable.
 */
package com.brabevel;

final class DataManagerCleanupTask implements Runnable {
    private final PointrDataManager manager;

    private DataManagerCleanupTask(PointrDataManager manager) {
        this.manager = manager;
    }

    public static Runnable create(PointrDataManager manager) {
        return new DataManagerCleanupTask(manager);
    }

    @Override
    public final void run() {
        manager.stopAllVenues();
    }
}
