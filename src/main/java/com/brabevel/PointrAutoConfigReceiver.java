/*
 * Starts Pointr from a broadcast using settings saved earlier. It reads a stored encrypted value
 * and a log level name from a GeofenceStore in the app's files directory. It then decrypts the
 * value into a license key and passes both to Pointr.with. Any failure along the way is logged
 * rather than thrown. isPointrRunning can report true only after this receiver has handled a
 * broadcast with a context.
 */
package com.brabevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.license.LicenseKey;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PointrBase;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.utils.PointrHelper;

/**
 * Broadcast receiver that is capable of auto-configuring Pointr.
 */
public abstract class PointrAutoConfigReceiver extends BroadcastReceiver {

    /**
     * Set only by onReceive. Null means no broadcast has been handled, which isPointrRunning
     * treats as not running.
     */
    private Context context = null;

    protected PointrAutoConfigReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            Plog.e("Context is null, broadcast receiver will not work");
            return;
        }

        this.context = context;

        try {
            GeofenceStore geofenceStore = Injector.objectForClass(GeofenceStore.class, context.getFilesDir().getAbsolutePath());

            // Load the encrypted license key
            final String saltString = geofenceStore.readString("__cacheStateRestorationSalt");

            // Without the stored value there is nothing to decrypt, so configuration is skipped.
            if (saltString == null) {
                Plog.w("Missing key, cannot auto-configure Pointr");
                return;
            }

            final String decryptedKey = PointrHelper.decrypt(context, saltString);

            final String levelString = geofenceStore.readString("logLevelKey");

            // valueOf throws for a missing or unknown level name; the catch below logs it and
            // Pointr is not started.
            final Plog.LogLevel logLevel = Plog.LogLevel.valueOf(levelString);

            final LicenseKey licenseKey = new LicenseKey(decryptedKey);

            Pointr.with(context, licenseKey, logLevel);
        } catch (Exception e) {
            Plog.e("Exception while auto-configuring Pointr - " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Whether Pointr is running.
     * @return Pointr availability.
     */
    public boolean isPointrRunning() {
        if (this.context == null) {
            return false;
        }

        Pointr pointrInstance = Pointr.getPointr();

        // Requires both that an instance exists and that its state is not OFF.
        return pointrInstance != null && pointrInstance.getState() != PointrBase.State.OFF;
    }
}
