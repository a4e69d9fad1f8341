package com.brabevel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brabevel.core.dependencyinjection.Injector;

/**
 * The type Network utils.
 */
public final class NetworkUtils {

    private static Context appContext;

    /**
     * Synchronous check for network availability. Implemented in Android.
     * Queries ConnectivityManager.getActiveNetworkInfo() for a connected or connecting network.
     * @return Whether the Android has a working internet interface.
     */
    public static boolean isNetworkAvailable() {
        // The context is resolved on first call and kept in a static field for later calls.
        if(appContext == null) appContext=Injector.findObjectForClass(Context.class);
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives false. A network that is only connecting counts as available, so
        // true does not prove traffic will pass.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
