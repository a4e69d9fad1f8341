package com.brabevel;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class DeviceIdentity {

    /**
     * Generates a random UUID on first use, then returns the same one from preferences.
     */
    public static String getDeviceUuid(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("kPTRKeyPreferencesFile", Context.MODE_PRIVATE);

        // reuse the stored UUID if there is one
        String existingUuid = prefs.getString("deviceUuid", null);
        if (existingUuid != null) {
            return existingUuid;
        }

        // UUID is not in SharedPreferences, let's generate one
        String newUuid = UUID.randomUUID().toString();
        // apply writes to disk asynchronously, but later reads in this process see the new value.
        prefs.edit().putString("deviceUuid", newUuid).apply();
        return newUuid;
    }

}
