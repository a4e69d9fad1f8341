/*
 * Loads or deletes a venue's navigation graph, stored as one Java-serialized VenueGraph in an
 * app-private file. When the file is missing or cannot be read, loadGraph returns null rather than
 * an empty object. It logs the failure through Plog.
 */
package com.brabevel;

import android.content.Context;

import com.brabevel.core.dataaccess.models.graph.VenueGraph;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class GraphStorage {

    private static final String TAG = GraphStorage.class.getSimpleName();

    public Context context;
    public String fileName;

    public GraphStorage(Context appContext, Venue venue) {
        context = appContext;
        // A null venue gives graph.srl; a venue id of 12 gives 12graph.srl.
        fileName = (venue != null) ? (venue.getVenueId() + "graph.srl") : ("graph.srl");
    }

    public final VenueGraph loadGraph() {
        VenueGraph venueGraph = null;

        try {
            FileInputStream fis = context.openFileInput(fileName);
            if (fis != null) {

                ObjectInputStream is = null;
                try {
                    is = new ObjectInputStream(fis);
                    venueGraph = (VenueGraph) is.readObject();
                } finally {
                    // The object stream stays null when its constructor throws on a bad stream
                    // header, so only the file stream can be closed then.
                    if (is != null) {
                        is.close();
                    }
                    fis.close();
                }
            }

        } catch (IOException ex) {
            Plog.w("Exception (IO) while getting graph data from local storage - " + ex.getMessage());
        } catch (Exception e) {
            Plog.w("Exception while getting graph data from local storage - " + e.getMessage());
        }

        return venueGraph;
    }

    public final void deleteGraph(){
        try {
            // A missing file only makes deleteFile return false, and that result is ignored.
            context.deleteFile(fileName);
        } catch(SecurityException se){
            Plog.w("Security Exception while trying to remove graph data. Reason:" + se.getMessage());
        } catch(Exception e) {
            Plog.w("Exception while trying to remove graph data. Reason:" + e.getMessage());
        }
    }
}
