/*
 * Captures a PoiManager.Listener and a Poi and, when run, reports that Poi through
 * onTriggerPoiExited, so a trigger-exit notification can be dispatched later or on another thread.
 */
package com.brabevel;

import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.management.PoiManager;

final class PoiListenerPoiUpdateNotifier implements Runnable
{
	private final PoiManager.Listener listener;
	private final Poi poi;

	private PoiListenerPoiUpdateNotifier(PoiManager.Listener listener, Poi poi)
	{
		this.listener = listener;
		this.poi = poi;
	}

	public static Runnable create(PoiManager.Listener listener, Poi poi)
	{
		return new PoiListenerPoiUpdateNotifier(listener, poi);
	}

	@Override
	public final void run()
	{
		listener.onTriggerPoiExited(poi);
	}
}
