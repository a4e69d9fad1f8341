/*
 * Exposes the single Pointr instance through the injector and returns the beacon codec once the
 * SDK is running. getPointr() logs an error when no Context is registered yet but still asks the
 * injector. It catches any Error or Exception, so callers get null instead of a throw.
 */
package com.brabevel.core.management;

import android.content.Context;

import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.license.LicenseKey;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.DefaultBeaconCodec;
import com.brabevel.StoredBeaconCodec;

/**
 * Pointr is your interface for using indoor navigation in your application.
 */
@Singleton
public class Pointr extends PointrBase {

    /**
     * Package-private, so code outside this package cannot construct it directly.
     */
    Pointr(LicenseKey licenseKey) {
        super(licenseKey);
    }

    public static Pointr getPointr() {
        Pointr result = null;

        if (Injector.findObjectForClass(Context.class) == null)
            Plog.e("Context is not ready. Please call Pointr.with(Context applicationContext, LicenseKey licenseKey) first");
        try {
            result = Injector.objectForClass(Pointr.class);

        } catch (Error e) {

            Plog.e("Error with message : " + e.getMessage());
            Plog.e("Did you call Pointr.with(Context applicationContext, LicenseKey licenseKey) before accessing the Pointr class?");
        } catch (Exception e) {
            Plog.e("Exception with message : " + e.getMessage());
            Plog.e("Did you call Pointr.with(Context applicationContext, LicenseKey licenseKey) before accessing the Pointr class?");
        }
        return result;
    }

    @Override
    public DefaultBeaconCodec getBeaconCodec(){
        // Returns null while the inherited state is OFF. Otherwise the injector supplies a
        // StoredBeaconCodec, which is returned as a DefaultBeaconCodec.
        if (state == State.OFF) {
            Plog.w("Cannot access beacon codec - Pointr is not started");
            return null;
        }

        return Injector.objectForClass(StoredBeaconCodec.class);
    }
}
