/*
 * Handles the online wall download for a venue using three version records. On error, or when no
 * update is needed, target's wall is set from localVersion; when new data is stored, it is set
 * from remoteVersion. Storing is handed to a new thread running OnlineVenueDataRunnable, and
 * persistWallData holds the storing steps. onError, the up-to-date path and persistWallData each
 * end in manager.onlineWallPostProcess.
 */
package com.brabevel;

import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.management.DataRetriever;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.List;

final class OnlineWallListener implements DataRetriever.Listener {
    private final PointrDataManager manager;
    private final Venue venue;
    final VenueConfiguration2 target;
    final VenueConfiguration2 localVersion;
    final VenueConfiguration2 remoteVersion;

    OnlineWallListener(PointrDataManager manager, Venue venue, VenueConfiguration2 target, VenueConfiguration2 localVersion, VenueConfiguration2 currentVersion) {
        this.manager = manager;
        this.venue = venue;
        this.target = target;
        this.localVersion = localVersion;
        this.remoteVersion = currentVersion;
    }

    @Override
    public final void onError(String err) {
        Plog.e("[ONLINE] Failed to retrieve online wall for venue (" + ((venue == null) ? "none" : venue.getVenueId()) + ") - " + err);
        manager.notifyDataProcessingEnded(venue, null, DataType.VenueWalls, true, false, new ErrorMessage(err));
        // The error text is added to manager.errorMessages and manager.success is cleared next, so
        // the failure is recorded on the manager and not only reported through VenueWalls.
        manager.errorMessages.add(err);
        // No new wall data arrived, so target takes its wall version from localVersion.
        target.updateWall(localVersion);
        manager.success = false;
        manager.onlineWallPostProcess(venue);
    }

    @Override
    public final void onDataRetrieved(Object data) {
        assert data != null;
        Plog.i("[ONLINE] Success - retrieved online wall for venue (" + ((venue == null) ? "none" : venue.getVenueId()) + ")");

        // hasNewerWall decides whether to store. When it is false, the stored wall data is still
        // checked: an empty store falls through to the download path, and a non-empty one skips
        // storing.
        boolean updateRequired = localVersion.hasNewerWall(remoteVersion);
        if (!updateRequired) {
            if (manager.storage.getWallData(venue).isEmpty()) {
                Plog.v("The wall data is not stored even though version number is up-to-date.");
                Plog.v("Download wall data again.");
            } else {
                Plog.i("[ONLINE] Wall are updated while retrieving the data and it is up-to-date, moving on");
                target.updateWall(localVersion);
                manager.onlineWallPostProcess(venue);
                return;
            }
        }

        (new Thread(OnlineVenueDataRunnable.create(this, data, venue, target, remoteVersion))).start();
    }

    // Runs on the worker thread: stores the wall data and continues with the next step
    static void persistWallData(OnlineWallListener listener, Object data, Venue venue, VenueConfiguration2 target, VenueConfiguration2 version) {
        listener.manager.storage.saveWallData((List) data, venue);
        target.updateWall(version);
        // VenueWalls is reported as succeeded only after saveWallData and updateWall have both
        // run; post-processing follows.
        listener.manager.notifyDataProcessingEnded(venue, null, DataType.VenueWalls, true, true, null);
        listener.manager.onlineWallPostProcess(venue);
    }
}
