/*
 * Wraps a PointrDataManager so that running the task calls initCollections on it, which lets that
 * call be handed off as a plain Runnable.
 */
package com.brabevel;

final class DataManagerInitCollectionsTask implements Runnable {
    private final PointrDataManager manager;

    private DataManagerInitCollectionsTask(PointrDataManager manager) {
        this.manager = manager;
    }

    public static Runnable create(PointrDataManager manager) {
        return new DataManagerInitCollectionsTask(manager);
    }

    @Override
    public final void run() {
        manager.initCollections();
    }
}
