/*
 * Loads the cached geofence list, stored as one Java-serialized object in the app-private file
 * geofences.srl, whose name does not depend on a venue. Missing, unreadable or mistyped data
 * yields an empty list and no exception.
 */
package com.brabevel;

import android.content.Context;

import com.brabevel.core.dataaccess.models.geofence.PointrGeofence;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class GeofenceStorage {

    private static final String TAG = GeofenceStorage.class.getSimpleName();

    public Context context;
    public String fileName;

    public GeofenceStorage(Context appContext) {
        context = appContext;
        fileName = "geofences.srl";
    }

    public final List<PointrGeofence> loadGeofences() {
        List<PointrGeofence> geofenceList = new ArrayList<>();
        try {
            // A missing file throws FileNotFoundException, an IOException, so the empty list is
            // returned.
            FileInputStream fis = context.openFileInput(fileName);
            if (fis != null) {
                try {
                    ObjectInputStream is = new ObjectInputStream(fis);
                    geofenceList = (List<PointrGeofence>) is.readObject();
                    is.close();
                } finally {
                    // Runs even when deserialization throws, so the file stream is released before
                    // the outer catch sees the error.
                    fis.close();
                }
            }
        } catch (IOException ex) {
            // message is built but not logged
            new StringBuilder("Exception (IO) while getting Geofence data from local storage - ").append(ex.getMessage());
        }
        catch (Exception e) {
            new StringBuilder("Exception while getting Geofence data from local storage - ").append(e.getMessage());
        }


        return geofenceList;
    }
}
