/*
 * Wraps one DataManager in a Runnable that calls PointrBase.startDataManagerDirect when run, so
 * that direct start can be scheduled as a task or run on a thread.
 */
package com.brabevel;

import com.brabevel.core.management.PointrBase;
import com.brabevel.core.management.interfaces.DataManager;

public final class DataManagerTaskRunnable implements Runnable
{
	private final DataManager dataManager;

	private DataManagerTaskRunnable(DataManager dataManager)
	{
		this.dataManager = dataManager;
	}

	public static Runnable create(DataManager dataManager)
	{
		return new DataManagerTaskRunnable(dataManager);
	}

	@Override
	public final void run()
	{
		PointrBase.startDataManagerDirect(dataManager);
	}
}
