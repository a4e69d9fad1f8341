/*
 * Holds one venue/facility listener so that DefaultVenueFacilityManager.notifyReadyListener can be
 * called for it later, on whichever thread runs this task. The listener is fixed at creation and
 * passed unchanged on each run.
 */
package com.brabevel;

import com.brabevel.core.management.DefaultVenueFacilityManager;
import com.brabevel.core.management.VenueFacilityManager;

public final class NotifyReadyRunnable implements Runnable  {

    private final VenueFacilityManager.Listener listener;

    private NotifyReadyRunnable(VenueFacilityManager.Listener listener) {
        this.listener = listener;
    }

    public static Runnable create(VenueFacilityManager.Listener listener) {
        return new NotifyReadyRunnable(listener);
    }

    @Override // java.lang.Runnable
    public final void run() {
        DefaultVenueFacilityManager.notifyReadyListener(this.listener);
    }
}
