/*
 * Receives geofencing intents and drops those that are not geofence events, carry an error, arrive
 * while Pointr is null or OFF, or report a transition other than enter or exit. For enter and
 * exit, it collects the request IDs of the triggering geofences. It then fans them out, with the
 * transition type, to every statically registered GeofenceListener, each on its own new thread.
 */
package com.brabevel.core.receiver;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.brabevel.GpsGeofenceTransitionRunnable;
import com.brabevel.PointrAutoConfigReceiver;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PointrBase;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class GpsGeofenceBroadcastReceiver extends PointrAutoConfigReceiver {


    /**
     * The set is static, so registrations outlive receiver instances; the copy-on-write set
     * ignores duplicate listeners and lets registration happen while notification iterates a
     * snapshot.
     */
    private static Set<GeofenceListener> geofenceListeners = new CopyOnWriteArraySet<>();

    public interface GeofenceListener {
        void onGeofenceEvent(List<String> geofenceIds, int eventType);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Nothing is done unless the base receiver reports Pointr running.
        if(!isPointrRunning()) {
            return;
        }

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent == null) {
            Plog.w("Received intent is not a geofencing event");
            return;
        }

        if (geofencingEvent != null && geofencingEvent.hasError()) {
            Plog.e("Geofencing event has error. The error code is: " + geofencingEvent.getErrorCode());
            return;
        }

        Plog.v("Got the google geofence event");

        if(Pointr.getPointr() == null || Pointr.getPointr().getState() == PointrBase.State.OFF) {

            Plog.i("Pointr is not running, cannot do GPS geofencing");

        } else {

            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // Test that the reported transition was of interest.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();


                List<String> ids = new ArrayList<>();

                // Each triggering geofence contributes its request ID, in the order returned.
                for(Geofence geofence : triggeringGeofences) {

                    ids.add(geofence.getRequestId());
                }

                if(geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    Plog.v("Google geofence event is enter");
                }
                else {
                    Plog.v("Google geofence event is exit");
                }

                Plog.v("The ids of the triggered geofences are : " + ids.toString());

                // eventType is the raw Geofence transition constant, either enter or exit.
                notifyListeners(ids, geofenceTransition);
            }
            else {
                Plog.w ("The geofence event is not of the recorded events");
            }
        }
    }


    public static void registerListener (GeofenceListener listener) {
        geofenceListeners.add(listener);
    }

    private static void notifyListeners (List<String> geofenceIds, int eventType) {

        for (GeofenceListener listener : geofenceListeners) {

            // One thread is started per listener per event, so listeners run concurrently, none
            // blocks the broadcast, and the same ids list is handed to all of them.
            Thread t = new Thread(GpsGeofenceTransitionRunnable.create(listener, geofenceIds, eventType));

            t.start();
        }
    }

    /**
     * Calls the listener and logs, rather than rethrows, any Exception it throws.
     */
    public static void notifyListenerSafely (GeofenceListener listener, List geofenceIds, int eventType) {

        try {

            listener.onGeofenceEvent(geofenceIds, eventType);

            Plog.v("Done notifying" + listener.getClass().getSimpleName());

        } catch (Exception e) {

            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }
}
