/*
 * Runs PathManagerImpl.refreshGraph for one path manager; onGraphUpdated starts it on a new
 * thread, away from the listener's calling thread.
 */
package com.brabevel;

final class GraphUpdateRunnable implements Runnable
{
	private final PathManagerImpl pathManager;

	private GraphUpdateRunnable(PathManagerImpl pathManager)
	{
		this.pathManager = pathManager;
	}

	public static Runnable create(PathManagerImpl pathManager)
	{
		return new GraphUpdateRunnable(pathManager);
	}

	@Override
	public final void run()
	{
		PathManagerImpl.refreshGraph(pathManager);
	}
}
