/*
 * Holds one listener together with the venue, facility, level and data type of a single map
 * update. When run on its own thread, it hands these to that listener's onMapsUpdated and logs any
 * Exception instead of letting it escape.
 */
package com.brabevel;

import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.management.MapManager;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;

/**
 * A Runnable class used to execute listener's onMapsUpdated method for a single map on a different thread.
 */
final class MapUpdatedNotifier implements Runnable {

    private final MapManager.Listener listener;
    private final Venue venue;
    private final Facility facility;
    private final int level;
    private final DataType type;

    private MapUpdatedNotifier(MapManager.Listener listener, Venue venue, Facility facility, int level, DataType type) {
        this.listener = listener;
        this.venue = venue;
        this.facility = facility;
        this.level = level;
        this.type = type;
    }

    /**
     * Factory that returns a plain Runnable, which notifyMapUpdated passes straight to a new
     * Thread.
     */
    public static Runnable create(MapManager.Listener listener, Venue venue, Facility facility, int level, DataType type) {

        return new MapUpdatedNotifier(listener, venue, facility, level, type);
    }

    @Override
    public final void run() {
        try {
            // A thrown Exception is logged and swallowed, so a failing listener only ends its own
            // thread.
            this.listener.onMapsUpdated(this.venue, this.facility, this.level, this.type);
            Plog.v("Done notifying" + this.listener.getClass()
                                               .getSimpleName()
                   );
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }
}
