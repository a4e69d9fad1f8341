/*
 * Wraps one DataManager in a Runnable whose run hands it to PointrBase.startDataManager, so that
 * start can be queued or run on another thread.
 */
package com.brabevel;

import com.brabevel.core.management.PointrBase;
import com.brabevel.core.management.interfaces.DataManager;

public final class DataManagerSyncRunnable implements Runnable
{
	private final DataManager dataManager;

	private DataManagerSyncRunnable(DataManager dataManager)
	{
		this.dataManager = dataManager;
	}

	public static Runnable create(DataManager dataManager)
	{
		return new DataManagerSyncRunnable(dataManager);
	}

	@Override
	public final void run()
	{
		PointrBase.startDataManager(dataManager);
	}
}
