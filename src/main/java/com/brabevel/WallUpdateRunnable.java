/*
 * Runs PathManagerImpl.refreshWalls for one path manager; onWallUpdated starts it on a new thread,
 * away from the listener's calling thread.
 */
package com.brabevel;

final class WallUpdateRunnable implements Runnable
{
	private final PathManagerImpl pathManager;

	private WallUpdateRunnable(PathManagerImpl pathManager)
	{
		this.pathManager = pathManager;
	}

	public static Runnable create(PathManagerImpl pathManager)
	{
		return new WallUpdateRunnable(pathManager);
	}

	@Override
	public final void run()
	{
		PathManagerImpl.refreshWalls(pathManager);
	}
}
