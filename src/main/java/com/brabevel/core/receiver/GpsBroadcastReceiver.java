/*
 * Handles two kinds of broadcasts for GPS tracking: location-update intents, and any other intent,
 * which reschedules the tracking jobs. For location updates, each Location passes a time gate and
 * an accuracy gate. When Pointr is on and listeners exist, it is then handed to GpsTrackingService
 * listeners as a Position. The same pass adjusts the request interval, restarts updates through
 * the fused provider, and persists the last coordinates and accuracy so the next broadcast can
 * compare against them. State is shared through GpsTrackingService's static interval and
 * listeners, its instance fields, Storage and a GeofenceStore on disk.
 */
package com.brabevel.core.receiver;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.brabevel.DeviceIdentity;
import com.brabevel.GeofenceStore;
import com.brabevel.PointrAutoConfigReceiver;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.ObjectFactory;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PointrBase;
import com.brabevel.core.management.Storage;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.positioning.gps.GpsPriority;
import com.brabevel.core.positioning.gps.GpsTrackingService;
import com.brabevel.core.positioning.model.Position;
import com.brabevel.core.utils.PointrHelper;

import java.util.List;

public class GpsBroadcastReceiver extends PointrAutoConfigReceiver{

    /**
     * Request codes are added into the job-ID sum, so the immediate and periodic IDs differ by
     * exactly one even when the sum overflows.
     */
    final int firstRequestCode = 1;
    /**
     * Job IDs are recomputed on every scheduling broadcast rather than reused from an earlier
     * call.
     */
    int immediateJobId;
    final int secondRequestCode = 2;
    int periodicJobId;

    /**
     * Static copy of the persisted isGpsEnabled flag, refreshed from GeofenceStore each time a
     * non-update broadcast arrives.
     */
    private static boolean gpsEnabled = false;


    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Nothing is handled unless the base receiver reports Pointr running, and this gate
        // applies to both branches below.
        if(!isPointrRunning()) {

            return;

        }

        Plog.v(" - on receive called of gps broadcast receiver");

        // Only intents with this exact action carry location results; a null intent or any other
        // action goes to the job-scheduling branch.
        if (intent != null && "com.google.android.gms.location.sample.locationupdatespendingintent.action.PROCESS_UPDATES".equals(intent.getAction())) {

            Plog.v("Processing gps location updates");

            // A null result means the intent held no location data, and the broadcast is then
            // ignored.
            LocationResult result = LocationResult.extractResult(intent);
            
            if (result != null) {
                List<Location> locations = result.getLocations();

                try {
                    // One service instance is fetched per broadcast and reused for every location
                    // in the batch; an exception from the lookup or anywhere in the loop abandons
                    // the remaining locations and lands in the catch below.
                    GpsTrackingService gpsTrackingService = Injector.objectForClass(GpsTrackingService.class);
                    
                    for (Location location : locations) {

                        if(gpsTrackingService != null) {
                            Plog.v("Location changed to; latitude:" + location.getLatitude() + 
                                    ", longitude:" + location.getLongitude() + " with accuracy: "
                                    + location.getAccuracy());

                            // A service whose context is gone is unmapped from the object factory
                            // so the next lookup builds a new one, and this location is dropped
                            // without notifying anyone.
                            if(!gpsTrackingService.hasValidContext()) {
                                //this could happen so reset the object factory

                                Plog.w("Object factory has been reset, this instance of gps tracking service is not functional. Should reset the object factory and restart");

                                ObjectFactory.unMapObject(GpsTrackingService.class);

                                gpsTrackingService.applicationContext = Injector.objectForClass(Context.class);
                                continue;
                            }

                            // The client is built up front because the interval logic below may
                            // restart updates with it.
                            FusedLocationProviderClient mFusedLocationProviderClient  = LocationServices.getFusedLocationProviderClient(gpsTrackingService.applicationContext);

                            // The position is stamped with the time of receipt, not the fix time
                            // carried by the Location.
                            long timestampNow = System.currentTimeMillis();
                            //Now we have the latest location. Notify gps tracking service listeners
                            Position position = new Position(location.getLatitude(), location.getLongitude(), location.getAccuracy());

                            position.setTimeStamp(timestampNow);

                            if(gpsTrackingService.storage == null) {
                                gpsTrackingService.storage = Injector.objectForClass(Storage.class);
                            }

                            //check basic requirements (time since last)
                            boolean prohibitedByTime = false;

                            // A value of -1 marks an unknown previous time, which disables the
                            // 5-second gate below.
                            long timeOfLastValidMeasurement = gpsTrackingService.storage != null ? gpsTrackingService.storage.getLastGpsLocationTimestamp() : -1L;

                            if(gpsTrackingService.storage != null) {

                                // The timestamp is saved before the gate is checked, so a rejected
                                // update also restarts the window: updates arriving every 3
                                // seconds are all rejected after the first.
                                gpsTrackingService.storage.saveGpsLocationTimestamp(timestampNow);

                                // A stored interval of 0 counts as none saved, so the current
                                // static value is kept.
                                GpsTrackingService.requestIntervalSeconds = gpsTrackingService.storage.getCurrentGpsUpdateInterval() == 0 ? GpsTrackingService.requestIntervalSeconds : gpsTrackingService.storage.getCurrentGpsUpdateInterval();
                            }

                            // Example: last at 10,000 ms and now at 13,000 ms gives 3,000 < 5,000,
                            // so this location is skipped entirely, with no listener call and no
                            // saved coordinates.
                            if(timeOfLastValidMeasurement != -1L && (timestampNow - timeOfLastValidMeasurement) < 5000L) {
                                Plog.v("Gps position update is too soon, will not process");
                                prohibitedByTime = true;
                            }

                            if(!prohibitedByTime) {
                                //get the min accuracy

                                if(gpsTrackingService.fileStorage == null) {
                                    // GeofenceStore is created lazily on the app's files
                                    // directory, and the same null check is repeated before each
                                    // later use.
                                    gpsTrackingService.fileStorage = Injector.objectForClass(GeofenceStore.class, gpsTrackingService.applicationContext.getFilesDir().getAbsolutePath());
                                }

                                // minDistanceMeters holds the previous accepted accuracy, and 0 is
                                // taken to mean the in-memory value was lost, so it is reloaded
                                // from disk.
                                if(gpsTrackingService.minDistanceMeters == 0.0f) {//this means memory was refreshed, will get from disk

                                    gpsTrackingService.minDistanceMeters = gpsTrackingService.fileStorage.readFloat("lastGpsAccuracyKey");
                                }

                                // Accuracy is a radius in meters, so smaller is better: a fix
                                // passes only if it is at least as precise as the stored one, e.g.
                                // 8 m passes against 10 m but 15 m does not.
                                boolean isEnoughAccuracy = (location.getAccuracy() <= gpsTrackingService.minDistanceMeters);

                                if(!isEnoughAccuracy) {

                                    if(gpsTrackingService.fileStorage == null) {
                                        gpsTrackingService.fileStorage = Injector.objectForClass(GeofenceStore.class, gpsTrackingService.applicationContext.getFilesDir().getAbsolutePath());
                                    }

                                    // A less precise fix is still accepted when no notified update
                                    // is on record (stored 0) or the last one is more than 300,000
                                    // ms (5 minutes) old.
                                    long timestampOfLastValidUpdate = gpsTrackingService.fileStorage.readLong("timestampOfLastGpsPositionUpdate");

                                    //has no valid record being persisted, also check for if the difference of the timestamp of last valid update and timestampNow is more than 5 mins
                                    isEnoughAccuracy = (timestampOfLastValidUpdate == 0L || (timestampNow - timestampOfLastValidUpdate) > 300000L);
                                }

                                // Notification and all the bookkeeping below need a non-null
                                // Pointr not in state OFF and at least one listener; otherwise the
                                // fix is dropped without saving coordinates or accuracy.
                                if(Pointr.getPointr() != null && !Pointr.getPointr().getState().equals(PointrBase.State.OFF) && GpsTrackingService.gpsListeners != null && !GpsTrackingService.gpsListeners.isEmpty()) {


                                    if(isEnoughAccuracy) {
                                        Plog.v("Notifying with new gps position.");
                                        //notify the gps listeners.
                                        GpsTrackingService.notifyGpsListeners(position);
                                        // Only notified updates advance this timestamp, which
                                        // drives the 5-minute fallback above.
                                        gpsTrackingService.fileStorage.writeLong("timestampOfLastGpsPositionUpdate", timestampNow);
                                    }
                                    else {
                                        Plog.v("Not notifying, no significant gps position update");
                                    }

                                    //check the distance between the previous gps update and this gps update

                                    //read the last location, lat and long
                                    //check the backoff algorithm to see if the requestIntervalSeconds must be updated

                                    if(gpsTrackingService.fileStorage == null) {
                                        gpsTrackingService.fileStorage = Injector.objectForClass(GeofenceStore.class, gpsTrackingService.applicationContext.getFilesDir().getAbsolutePath());
                                    }

                                    // The previous coordinates are read before they are
                                    // overwritten below, so the distance is measured from the last
                                    // location that reached this point.
                                    double lastLatitude = gpsTrackingService.fileStorage.readDouble("lastLatitudeKey");
                                    double lastLongitude = gpsTrackingService.fileStorage.readDouble("lastLongitudeKey");

                                    Location lastLocation = new Location("");
                                    lastLocation.setLatitude(lastLatitude);
                                    lastLocation.setLongitude(lastLongitude);


                                    //get the current interval. if the app is in foreground then we should have minimum interval

                                    if(!PointrHelper.isAppInBackground(gpsTrackingService.applicationContext)) {

                                        Plog.v("The app is on foreground so we should have minimum update interval");

                                        if(GpsTrackingService.requestIntervalSeconds != gpsTrackingService.noPowerIntervalSeconds) {

                                            Plog.i("The gps requests are not in minimum update interval even though we are on fg");
                                            //should change to minimum interval
                                            gpsTrackingService.locationRequest = gpsTrackingService.createLocationRequest(gpsTrackingService.noPowerIntervalSeconds, GpsPriority.balancedPower);
                                            gpsTrackingService.startLocationUpdates(mFusedLocationProviderClient);
                                        }

                                    }else {

                                        // Above API 25 (N_MR1), that is Android 8.0 and later, no
                                        // backoff is applied in the background and the interval is
                                        // left unchanged.
                                        if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                                            Plog.v("No need for backoff since on oreo and higher OS does this automatically");
                                        }
                                        else {

                                            Plog.v("Applying backoff algorithm cause device is lower than oreo");

                                            // distanceTo returns meters, so a move shorter than
                                            // defaultGpsTimeAccuracy counts as staying put.
                                            if ((location.distanceTo(lastLocation)) < GpsTrackingService.defaultGpsTimeAccuracy) {
                                                //since the last location and current location are close we should either increase the request interval
                                                //or do nothing if it is already max interval

                                                int previousRequestInterval = GpsTrackingService.requestIntervalSeconds;

                                                // This is doubling backoff capped at
                                                // backgroundIntervalSeconds. With 10 and a cap of
                                                // 60, the interval goes 10, 20, 40, 60 and then
                                                // stays at 60, and updates are restarted only when
                                                // the value actually changes.
                                                GpsTrackingService.requestIntervalSeconds = Math.min(GpsTrackingService.requestIntervalSeconds * 2, gpsTrackingService.backgroundIntervalSeconds);

                                                if (previousRequestInterval == GpsTrackingService.requestIntervalSeconds) {

                                                    Plog.v("No change in interval so keep going");
                                                } else {

                                                    Plog.v("New location update interval is " + GpsTrackingService.requestIntervalSeconds);
                                                    //change the gps requests to new interval
                                                    gpsTrackingService.locationRequest = gpsTrackingService.createLocationRequest(GpsTrackingService.requestIntervalSeconds, GpsPriority.balancedPower);
                                                    gpsTrackingService.startLocationUpdates(mFusedLocationProviderClient);
                                                }

                                            }
                                            //the locations are far apart, so go back to the minimum interval
                                            else {
                                                //check if the update interval is already at the minimum
                                                if(GpsTrackingService.requestIntervalSeconds > gpsTrackingService.noPowerIntervalSeconds) {

                                                    //update
                                                    Plog.v("Set the update interval to minimum :" + gpsTrackingService.noPowerIntervalSeconds);

                                                    // A move of at least defaultGpsTimeAccuracy meters
                                                    // drops a backed-off interval straight back to the
                                                    // minimum and restarts updates with it.
                                                    GpsTrackingService.requestIntervalSeconds = gpsTrackingService.noPowerIntervalSeconds;

                                                    gpsTrackingService.locationRequest = gpsTrackingService.createLocationRequest(GpsTrackingService.requestIntervalSeconds, GpsPriority.balancedPower);
                                                    gpsTrackingService.startLocationUpdates(mFusedLocationProviderClient);
                                                }
                                                else {

                                                    Plog.v("Already at minimum update interval. Dont change anything");
                                                }
                                            }
                                        }
                                    }

                                    if(gpsTrackingService.fileStorage == null) {
                                        gpsTrackingService.fileStorage = Injector.objectForClass(GeofenceStore.class, gpsTrackingService.applicationContext.getFilesDir().getAbsolutePath());
                                    }

                                    //update the last variables

                                    gpsTrackingService.fileStorage.writeDouble("lastLatitudeKey", location.getLatitude());

                                    gpsTrackingService.fileStorage.writeDouble("lastLongitudeKey", location.getLongitude());

                                    // This runs whether or not listeners were notified, so a worse
                                    // fix still becomes the new bar: after 10 m, a rejected 15 m
                                    // fix sets the bar to 15 m. It is written to disk too, so the
                                    // reload step above can recover it.
                                    gpsTrackingService.minDistanceMeters = location.getAccuracy();

                                    gpsTrackingService.fileStorage.writeFloat("lastGpsAccuracyKey", gpsTrackingService.minDistanceMeters);

                                    Plog.v("Saving last location. lat: " + location.getLatitude() + ", long: " + location.getLongitude());

                                }
                                else {
                                    // Reached both when Pointr is null or OFF and when no GPS
                                    // listeners are registered.
                                    Plog.w("Pointr is off, this is unexpected");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception in the batch is only logged, and the remaining locations in
                    // this broadcast are not processed.
                    Plog.w ("There was a problem getting gps tracking service from Injector. Cause :" + e.getMessage());

                    // With a null context the factory's context is looked up, but either way the
                    // method ends here without retrying.
                    if(context == null) {

                        Plog.e ("There is something very wrong here, context was returned null from broadcast receiver. Cannot do anything until android OSgives us context");

                        Context contextFromObjectFactory = Injector.objectForClass(Context.class);

                        if(contextFromObjectFactory == null) {

                            Plog.e ("We don't have context stored in object factory neither, so we cannot start pointr until we get context.");

                            return;
                        }
                    }
                }
            }
        }
        else {
            // Any other broadcast, a null intent included, re-arms the tracking jobs, but only
            // while the persisted isGpsEnabled flag is set.
            GeofenceStore geofenceStore = Injector.objectForClass(GeofenceStore.class, context.getFilesDir().getAbsolutePath());

            gpsEnabled = geofenceStore.readFlag("isGpsEnabled");

            if(gpsEnabled) {

                // The IDs mix the package-name hash, the request code and the device UUID hash, so
                // the same inputs give the same IDs and cancel below can find jobs scheduled by an
                // earlier broadcast; int overflow wraps silently.
                immediateJobId = context.getPackageName().hashCode() + firstRequestCode + DeviceIdentity.getDeviceUuid(context).hashCode();
                periodicJobId = context.getPackageName().hashCode() + secondRequestCode + DeviceIdentity.getDeviceUuid(context).hashCode();

                ComponentName serviceComponent = new ComponentName(context, GpsTrackingService.class);
                // Both jobs run GpsTrackingService, are persisted across reboots (which requires
                // the RECEIVE_BOOT_COMPLETED permission) and need any network connection.
                JobInfo jobInfo = new JobInfo.Builder(immediateJobId, serviceComponent)
                        .setPersisted(true)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .build();

                // The periodic job repeats every 30 × 60 × 1000 = 1,800,000 ms, that is 30
                // minutes.
                JobInfo periodicJobInfo = new JobInfo.Builder(periodicJobId, serviceComponent)
                        .setPersisted(true)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(30 * 60 * 1000L)
                        .build();


                // get the system's job scheduler and schedule

                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

                if(jobScheduler != null) {

                    // Cancelling first makes the freshly built job replace any pending one with
                    // the same ID.
                    jobScheduler.cancel(immediateJobId);

                    // A failed schedule is only logged, and the periodic job is still attempted
                    // afterwards.
                    int result = jobScheduler.schedule(jobInfo);

                    if (result == JobScheduler.RESULT_SUCCESS) {
                        Plog.v ("Immediate GpsTracker Job scheduled");
                    }
                    else {
                        Plog.w ( "Immediate GpsTracker Job could not be scheduled");
                    }

                    jobScheduler.cancel(periodicJobId);


                    int periodicResult = jobScheduler.schedule(periodicJobInfo);

                    if(periodicResult == JobScheduler.RESULT_SUCCESS) {
                        Plog.v("Periodic GpsTracker Job scheduled!");
                    }
                    else {
                        Plog.w ("Periodic GpsTracker Job could not be scheduled");
                    }
                }
                else {
                    Plog.w("Could not get Job Scheduler service from system");
                }

            }
        }
    }

}
