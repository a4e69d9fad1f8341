package com.brabevel;

import com.brabevel.core.management.PointrBase;

/**
 * Wraps PointrBase.startContentManagers for one base so it can run as a task.
 */
public final class PointrBaseRunnable implements Runnable
{
	private final PointrBase base;

	private PointrBaseRunnable(PointrBase base)
	{
		this.base = base;
	}

	public static Runnable create(PointrBase base)
	{
		return new PointrBaseRunnable(base);
	}

	@Override
	public final void run()
	{
		PointrBase.startContentManagers(base);
	}
}
