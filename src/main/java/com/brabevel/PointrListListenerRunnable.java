/*
 * Holds a PointrListener and a raw List and, when run, passes both to PointrBase.notifyFailure, so
 * a failure report carrying that list can be delivered from another thread or queue.
 */
package com.brabevel;

import com.brabevel.core.management.PointrBase;
import com.brabevel.core.management.interfaces.PointrListener;

import java.util.List;

public final class PointrListListenerRunnable implements Runnable
{
	private final List list;
	private final PointrListener listener;

	private PointrListListenerRunnable(PointrListener listener, List list)
	{
		this.listener = listener;
		this.list = list;
	}

	public static Runnable create(PointrListener listener, List list)
	{
		return new PointrListListenerRunnable(listener, list);
	}

	@Override
	public final void run()
	{
		PointrBase.notifyFailure(listener, list);
	}
}
