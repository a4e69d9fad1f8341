/*
 * Wraps a PointrDataManager so that running the task calls updateGlobalData on it, leaving the
 * timing to whoever runs it.
 */
package com.brabevel;

final class DataManagerTask implements Runnable {
    private final PointrDataManager manager;

    private DataManagerTask(PointrDataManager manager) {
        this.manager = manager;
    }

    public static Runnable create(PointrDataManager manager) {
        return new DataManagerTask(manager);
    }

    @Override
    public final void run() {
        manager.updateGlobalData();
    }
}
