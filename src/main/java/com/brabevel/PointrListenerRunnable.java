/*
 * Holds a PointrBase and one PointrListener and, when run, calls PointrBase.notifyListenerState
 * with both, so that listener's state notification is delivered from a task rather than inline.
 */
package com.brabevel;

import com.brabevel.core.management.PointrBase;
import com.brabevel.core.management.interfaces.PointrListener;

public final class PointrListenerRunnable implements Runnable
{
	private final PointrBase base;
	private final PointrListener listener;

	private PointrListenerRunnable(PointrBase base, PointrListener listener)
	{
		this.base = base;
		this.listener = listener;
	}

	public static Runnable create(PointrBase base, PointrListener listener)
	{
		return new PointrListenerRunnable(base, listener);
	}

	@Override
	public final void run()
	{
		PointrBase.notifyListenerState(base, listener);
	}
}
