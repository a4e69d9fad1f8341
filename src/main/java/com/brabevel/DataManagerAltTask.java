package com.brabevel;

/**
 * Deferred call to initCollections, made on whichever thread runs this task.
 */
final class DataManagerAltTask implements Runnable {
    private final PointrDataManager manager;

    private DataManagerAltTask(PointrDataManager manager) {
        this.manager = manager;
    }

    public static Runnable create(PointrDataManager manager) {
        return new DataManagerAltTask(manager);
    }

    @Override
    public final void run() {
        manager.initCollections();
    }
}
