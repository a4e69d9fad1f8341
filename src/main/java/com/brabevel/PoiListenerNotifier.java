/*
 * Runnable that calls onPoiUpdated on one PoiManager.Listener, so the notification can be run on a
 * thread or queue instead of inline.
 */
package com.brabevel;

import com.brabevel.core.management.PoiManager;

final class PoiListenerNotifier implements Runnable
{
	private final PoiManager.Listener listener;

	private PoiListenerNotifier(PoiManager.Listener listener)
	{
		this.listener = listener;
	}

	public static Runnable create(PoiManager.Listener listener)
	{
		return new PoiListenerNotifier(listener);
	}

	@Override
	public final void run()
	{
		listener.onPoiUpdated();
	}
}
