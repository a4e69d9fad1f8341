/*
 * Bridges the Pointr positioning engine to a Cordova JavaScript app. execute routes each action
 * name either to a worker thread (engine start, device id) or straight to a handler, and
 * JavaScript callbacks registered for POI and facility enter/exit are kept in four lists. Once
 * startPointr sees the engine RUNNING, it subscribes this plugin to the POI and geofence managers,
 * whose events then fan out to every stored callback with keep-callback set, so each callback can
 * fire many times. onReset empties the lists and onDestroy unsubscribes from the managers.
 */
package com.brabevel.cordova.pointr;

import android.content.Intent;

import com.brabevel.cordova.pointr.core.activity.BasePointrMapActivity;
import com.brabevel.cordova.pointr.core.util.LocaleHelper;
import com.brabevel.core.dataaccess.models.geofence.GeofenceEvent;
import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.license.LicenseKey;
import com.brabevel.core.management.GeofenceManager;
import com.brabevel.core.management.PoiManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PointrBase;
import com.brabevel.core.management.interfaces.PointrListener;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.WarningMessage;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class PointrPlugin extends CordovaPlugin implements GeofenceManager.Listener, PoiManager.Listener
{


    // FIELDS
    private List<CallbackContext> poiManagerEnterListeners = new CopyOnWriteArrayList<>(); // list of listeners
    /**
     * Each list is copy-on-write so the event methods can iterate while a new registration from
     * the JavaScript bridge adds an entry, without ConcurrentModificationException; calling a
     * register action twice stores two callbacks, and both receive every event.
     */
    private List<CallbackContext> poiManagerExitListeners = new CopyOnWriteArrayList<>();

    private List<CallbackContext> geofenceManagerEnterListeners = new CopyOnWriteArrayList<>(); // list of listeners
    private List<CallbackContext> geofenceManagerExitListeners = new CopyOnWriteArrayList<>();

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException
    {
        if (action.equals("startPointr"))
        {
            // run on the plugin thread pool to stay off the UI thread
            cordova.getThreadPool().execute(new Runnable()
            {
                public void run()
                {
                    startPointr(callbackContext);
                }
            });

            // Returning true only means the action was accepted; the result reaches JavaScript
            // later through callbackContext from the worker thread.
            return true;
        }

        if (action.equals("showMap")){
            showMap();
            // Success is reported right after the map activity is launched, not after it is shown.
            callbackContext.success();

            return true;
        }

        // return UUID of device from Pointr SDK
        if (action.equals("getDeviceUUID")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    getDeviceUUID(callbackContext);
                }
            });

            return true;
        }

        if (action.equals("registerToPoiTriggerEnterCallback")) {

            registerToPoiTriggerEnterCallback(callbackContext);

            return true;
        }

        if (action.equals("registerToPoiTriggerExitCallback")) {

            registerToPoiTriggerExitCallback(callbackContext);

            return true;
        }

        if (action.equals("registerToGeofenceManagerEnterCallback")) {

            registerToGeofenceManagerEnterCallback(callbackContext);

            return true;
        }

        if (action.equals("registerToGeofenceManagerExitCallback")) {

            registerToGeofenceManagerExitCallback(callbackContext);

            return true;
        }

        if(action.equals("setPreferredLanguage")){
            // args.getString(0) throws JSONException when no argument is passed, which propagates
            // out of execute before success is sent.
            Plog.w("language code retrieved: " + args.getString(0));

            setPreferredLanguage(args.getString(0));

            callbackContext.success();

            return true;
        }

        // Any other action name returns false, which tells Cordova the action was not handled.
        return false;
    }

    private void startPointr(final CallbackContext callbackContext)
    {
        // make sure Pointr is configured
        Pointr.with(cordova.getContext(), new LicenseKey("YOUR_LICENSE_KEY"), Plog.LogLevel.VERBOSE);

        // The listener is added before the state check below so that a transition to RUNNING after
        // start() is still observed; on either outcome it removes itself after answering
        // callbackContext.
        final PointrListener listener = new PointrListener()
        {
            @Override
            public void onStateUpdated(PointrBase.State state, List<WarningMessage> warnings)
            {
                if (state == PointrBase.State.RUNNING)
                {
                    callbackContext.success();
                    // Manager listeners are attached only once the engine is running.
                    registerPointrListeners();
                    Pointr.getPointr().removeListener(this);
                }
            }

            @Override
            public void onFailure(List<ErrorMessage> errors)
            {
                // Messages are joined with no separator, and an empty error list yields an empty
                // error string.
                String errorMessage = "";
                for (ErrorMessage message : errors)
                {
                    errorMessage += message.getMessage();
                }

                Plog.e("Pointr could not start because: " + errorMessage);
                Plog.e("CRITICAL!!! FEATURES RELATED TO POINTR ENGINE WILL NOT FUNCTION");

                callbackContext.error(errorMessage);

                Pointr.getPointr().removeListener(this);
            }
        };

        Pointr.getPointr().addListener(listener);

        // OFF triggers start() and the answer comes from the listener; RUNNING answers at once and
        // drops the listener, since no further RUNNING update is awaited; any other state leaves
        // the listener waiting.
        if (Pointr.getPointr().getState() == PointrBase.State.OFF)
        {
            Pointr.getPointr().start();
        }
        else if (Pointr.getPointr().getState() == PointrBase.State.RUNNING) // if pointr is already running
        {
            callbackContext.success(); // startPointr is successful
            registerPointrListeners();
            Pointr.getPointr().removeListener(listener);
        }
        else
        {
            Plog.v("Pointr is not running but it is not off. Will wait for pointr state callbacks to return");
        }

    }

    private void showMap()
    {
        // fire BasePointrMapActivity on top

        Intent intent = new Intent(cordova.getActivity(), BasePointrMapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cordova.getActivity().startActivity(intent);
    }

    private void getDeviceUUID(CallbackContext callbackContext) {

        Pointr pointr = Pointr.getPointr();

        // The user manager is read only while RUNNING; otherwise success is still sent with an
        // empty string, so JavaScript sees no error and must check for an empty id.
        if (pointr.getState() == PointrBase.State.RUNNING) {

            callbackContext.success(pointr.getUserManager().getCurrentUserSession().getDeviceIdentifier());
        }
        else
        {
            Plog.e("Pointr is not running yet, cannot access UserManager. Will return empty string for UUID. \n CRITICAL!!! THIS MAY RESULT IN NOT HAVING A POINTR ID IN YOUR DATABASE");
            callbackContext.success("");
        }
    }

    // region Event Watchers
    private void registerPointrListeners()
    {
        Plog.w("debb registerPointrListeners");
        Pointr.getPointr().getPoiManager().addListener(this);

        // geofenceManager events
        Pointr.getPointr().getGeofenceManager().addListener(this);
    }

    private void unregisterFromPointrListeners()
    {
        Plog.w("debb unregisterPointrListeners");
        // The managers are touched only when the engine exists and is RUNNING; in any other state
        // nothing is removed.
        if (Pointr.getPointr() != null && Pointr.getPointr().getState() == PointrBase.State.RUNNING)
        {
            Pointr.getPointr().getPoiManager().removeListener(this);

            Pointr.getPointr().getGeofenceManager().removeListener(this);
        }

    }

    @Override
    public void onReset() {
        // Cordova calls onReset when the WebView navigates or reloads, so callbacks from the old
        // page are dropped; the manager subscriptions themselves stay in place.
        poiManagerEnterListeners.clear();
        poiManagerExitListeners.clear();
        geofenceManagerEnterListeners.clear();
        geofenceManagerExitListeners.clear();
        super.onReset();
    }

    @Override
    public void onDestroy() {
        unregisterFromPointrListeners();
        super.onDestroy();
    }


    // POI STUFF
    private void registerToPoiTriggerEnterCallback(CallbackContext callbackContext) {
        poiManagerEnterListeners.add(callbackContext);
    }

    private void registerToPoiTriggerExitCallback(CallbackContext callbackContext) {
        poiManagerExitListeners.add(callbackContext);
    }

    // GEOFENCE STUFF
    private void registerToGeofenceManagerEnterCallback(CallbackContext callbackContext){ geofenceManagerEnterListeners.add(callbackContext); }
    private void registerToGeofenceManagerExitCallback(CallbackContext callbackContext){ geofenceManagerExitListeners.add(callbackContext); }


    // MISC STUFF
    private void setPreferredLanguage(String languageCode){
        // set preferredLanguage

        Pointr.getPointr().getUserManager().setPreferredLanguage(languageCode, true);

        // The locale is applied to the activity, and then the activity recreation is posted to the
        // UI thread so the new language shows.
        LocaleHelper.setLocale(cordova.getActivity(), Locale.forLanguageTag(languageCode));
        cordova.getActivity().runOnUiThread(() -> cordova.getActivity().recreate()); // recreate the activity to reflect the language change
    }

    // region Listener methods
    @Override
    public void onEnterFacility(Facility facility) {
        Plog.w("debb on enter facility");

        // Each stored callback gets the facility id with keep-callback set, so Cordova keeps the
        // JavaScript callback alive for later events; with no registrations nothing is sent.
        for (CallbackContext callback : geofenceManagerEnterListeners)
        {

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, facility.getFacilityId());
            pluginResult.setKeepCallback(true);
            callback.sendPluginResult(pluginResult);
        }
    }

    @Override
    public void onExitFacility(Facility facility) {
        Plog.w("debb on exit facility");

        for (CallbackContext callback : geofenceManagerExitListeners)
        {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, facility.getFacilityId());
            pluginResult.setKeepCallback(true);
            callback.sendPluginResult(pluginResult);
        }
    }


    @Override
    public void onTriggerPoiEntered(Poi poi) {

        Plog.w("debb onTriggerPoiEntered");
        for (CallbackContext callback : poiManagerEnterListeners)
        {

            // POI triggers deliver only the POI name, not an id.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, poi.getName());
            pluginResult.setKeepCallback(true);
            callback.sendPluginResult(pluginResult);
        }
    }

    @Override
    public void onTriggerPoiExited(Poi poi) {

        // Exit events are delivered the same way as entries, with the exited POI's name.
        for (CallbackContext callback : poiManagerExitListeners)
        {

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, poi.getName());
            pluginResult.setKeepCallback(true);
            callback.sendPluginResult(pluginResult);
        }
    }

    // POI events
    @Override
    public void onPoiUpdated() {
    }

    // GEOFENCE events
    @Override
    public void onEvent(GeofenceEvent event) {
    }

    /**
     * POI data updates, generic geofence events and region updates are received but not forwarded
     * to JavaScript.
     */
    @Override
    public void onGeofenceRegionsUpdated() {
    }
    // endregion
}
