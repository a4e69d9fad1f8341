/*
 * Pairs a venue/facility listener with a Venue so that
 * DefaultVenueFacilityManager.notifyUpdatedListener can be called later, on whichever thread runs
 * this task. Both values are fixed at creation and reach the handler unchanged on each run.
 */
package com.brabevel;

import com.brabevel.core.management.DefaultVenueFacilityManager;
import com.brabevel.core.management.VenueFacilityManager;
import com.brabevel.core.management.models.Venue;

public final class NotifyUpdateRunnable implements Runnable  {

    private final VenueFacilityManager.Listener listener;
    private final Venue venue;

    private NotifyUpdateRunnable(VenueFacilityManager.Listener listener, Venue venue) {
        this.listener = listener;
        this.venue = venue;
    }

    /**
     * The only way to build one, since the constructor is private; neither argument is checked.
     */
    public static Runnable create(VenueFacilityManager.Listener listener, Venue venue) {
        return new NotifyUpdateRunnable(listener, venue);
    }

    @Override // java.lang.Runnable
    public final void run() {
        DefaultVenueFacilityManager.notifyUpdatedListener(this.listener, this.venue);
    }
}
