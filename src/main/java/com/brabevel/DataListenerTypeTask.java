/*
 * Captures a listener and a data type so that running the task later calls
 * PointrDataManager.deliverBeginProcessingGlobalData with them.
 */
package com.brabevel;

import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.management.interfaces.DataManager;

final class DataListenerTypeTask implements Runnable {
    private final DataManager.Listener listener;
    private final DataType dataType;
    private final boolean success;

    private DataListenerTypeTask(DataManager.Listener listener, DataType dataType, boolean success) {
        this.listener = listener;
        this.dataType = dataType;
        this.success = success;
    }

    /**
     * No success argument is taken: every task made here carries success as true.
     */
    public static Runnable create(DataManager.Listener listener, DataType dataType) {
        return new DataListenerTypeTask(listener, dataType, true);
    }

    @Override
    public final void run() {
        PointrDataManager.deliverBeginProcessingGlobalData(listener, dataType, success);
    }
}
