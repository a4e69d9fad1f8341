/*
 * Packages a listener, a data type and a success flag into a Runnable whose run passes them to
 * PointrDataManager.deliverEndProcessingGlobalData, so the call can be made later by whatever runs
 * it.
 */
package com.brabevel;

import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.management.interfaces.DataManager;

final class DataListenerTask implements Runnable {
    private final DataManager.Listener listener;
    private final DataType dataType;
    private final boolean onlineProcess;
    private final boolean success;

    private DataListenerTask(DataManager.Listener listener, DataType dataType, boolean onlineProcess, boolean success) {
        this.listener = listener;
        this.dataType = dataType;
        this.onlineProcess = onlineProcess;
        this.success = success;
    }

    /**
     * The constructor is private, so this is the only way to build the task, and onlineProcess is
     * true for every task built here.
     */
    public static Runnable create(DataManager.Listener listener, DataType dataType, boolean success) {
        return new DataListenerTask(listener, dataType, true, success);
    }

    @Override
    public final void run() {
        PointrDataManager.deliverEndProcessingGlobalData(listener, dataType, onlineProcess, success);
    }
}
