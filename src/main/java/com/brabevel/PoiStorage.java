/*
 * Loads or deletes a venue's point-of-interest list, kept as one Java-serialized List in an
 * app-private file named from the venue id. Read failures are logged through Plog and turn into an
 * empty list instead of an exception.
 */
package com.brabevel;

import android.content.Context;

import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class PoiStorage {

    private static final String TAG = PoiStorage.class.getSimpleName();

    public Context context;
    public String fileName;

    public PoiStorage(Context appContext, Venue venue) {
        context = appContext;
        // A null venue gives poi.srl; a venue id of 12 gives 12poi.srl.
        fileName = (venue != null ? venue.getVenueId() : "") + "poi.srl";
    }

    public final List<Poi> loadPois() {
        List<Poi> poiList = new ArrayList<>();
        try (FileInputStream fis = context.openFileInput(fileName)) {
            if (fis != null) {
                ObjectInputStream is = new ObjectInputStream(fis);
                // Only the List type is checked at runtime; a wrong element type fails later, at
                // the caller's first use of an element.
                poiList = (List<Poi>) is.readObject();
                is.close();
                fis.close();
            }
        } catch (IOException ex) {
            Plog.w("Exception (IO) while getting Poi data from local storage - " + ex.getMessage());
        }
        catch (Exception e) {
            Plog.w("Exception while getting Poi data from local storage - " + e.getMessage());
        }


        return poiList;
    }

    public final void deletePois() {
        try {
            // Whether or not the file existed, the method returns normally; deleteFile's result is
            // not checked.
            context.deleteFile(fileName);
        } catch(SecurityException se){
            Plog.w("Security Exception while trying to remove poi data. Reason:" + se.getMessage());
        } catch(Exception e) {
            Plog.w("Exception while trying to remove poi data. Reason:" + e.getMessage());
        }
    }
}
