/*
 * Runnable that passes its PointrBase to PointrBase.startPositionManager when run, so starting
 * position management can be scheduled as a separate task.
 */
package com.brabevel;

import com.brabevel.core.management.PointrBase;

public final class PointrBaseInitRunnable implements Runnable
{
	private final PointrBase base;

	private PointrBaseInitRunnable(PointrBase base)
	{
		this.base = base;
	}

	public static Runnable create(PointrBase base)
	{
		return new PointrBaseInitRunnable(base);
	}

	@Override
	public final void run()
	{
		PointrBase.startPositionManager(base);
	}
}
