/*
 * Holds one listener and, when run on its own thread, calls its no-argument onMapsUpdated. It logs
 * any Exception instead of letting it escape.
 */
package com.brabevel;

import com.brabevel.core.management.MapManager;
import com.brabevel.core.nativecore.wrappers.Plog;

/**
 * A Runnable class used to execute listener's onMapsUpdated method on a different thread.
 */
final class MapsUpdatedNotifier implements Runnable {

    private final MapManager.Listener listener;

    private MapsUpdatedNotifier(MapManager.Listener listener) {
        this.listener = listener;
    }

    public static Runnable create(MapManager.Listener listener) {
        return new MapsUpdatedNotifier(listener);
    }
    @Override
    public final void run() {
        try {
            // The no-argument form carries no venue, facility or level details.
            this.listener.onMapsUpdated();
            Plog.v("Done notifying" + this.listener.getClass()
                                              .getSimpleName()
                   );
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }
}
