/*
 * Reads and deletes a venue's beacon data, kept as one Java-serialized object in an app-private
 * file named from the venue id. Both load methods open the same file. When the file is missing,
 * unreadable or of another type, they return an empty collection and build an error message
 * instead of throwing.
 */
package com.brabevel;

import android.content.Context;

import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeaconStorage {

    private static final String TAG = BeaconStorage.class.getSimpleName();

    public Context context;
    public String fileName;

    public BeaconStorage(Context appContext, Venue venue) {
        context = appContext;
        // A null venue gives the plain name beacon.srl; a venue id of 12 gives 12beacon.srl.
        fileName = (venue != null ? venue.getVenueId() : "") + "beacon.srl";
    }

    public final Map<String, Beacon2> loadBeaconMap() {
        Map<String, Beacon2> beaconMap = new HashMap<>();
        try (FileInputStream fis = context.openFileInput(fileName)) {
            if (fis != null) {
                ObjectInputStream is = new ObjectInputStream(fis);
                // The cast checks only that the object is a Map; entry types are erased, so a
                // wrong element type surfaces later at the caller.
                beaconMap = (Map<String, Beacon2>) is.readObject();
                is.close();
                fis.close();
            }
        } catch (IOException ex) {
            // message is built but not logged
            new StringBuilder("Exception (IO) while getting global beacon data from local storage - ").append(ex.getMessage());
        }
        catch (Exception e) {
            new StringBuilder("Exception while getting global beacon data from local storage - ").append(e.getMessage());
        }


        return beaconMap;
    }

    public final List<Beacon2> loadBeacons() {
        List<Beacon2> beaconList = new ArrayList<>();
        try (FileInputStream fis = context.openFileInput(fileName)) {
            if (fis != null) {
                ObjectInputStream is = new ObjectInputStream(fis);
                // Same file as loadBeaconMap; if it holds a Map, this cast throws
                // ClassCastException, which is caught below, and the empty list is returned.
                beaconList = (List<Beacon2>) is.readObject();
                is.close();
                fis.close();
            }
        } catch (IOException ex) {
            // message is built but not logged
            new StringBuilder("Exception (IO) while getting Beacon data from local storage - ").append(ex.getMessage());
        }
        catch (Exception e) {
            new StringBuilder("Exception while getting Beacon data from local storage - ").append(e.getMessage());
        }


        return beaconList;
    }

    public final void deleteBeacons() {
        try {
            // deleteFile's boolean result is ignored, so a file that does not exist is not
            // reported.
            context.deleteFile(fileName);
        } catch(SecurityException se){
            Plog.w("Security Exception while trying to remove beacon data. Reason:" + se.getMessage());
        } catch(Exception e) {
            Plog.w("Exception while trying to remove beacon data. Reason:" + e.getMessage());
        }
    }
}
