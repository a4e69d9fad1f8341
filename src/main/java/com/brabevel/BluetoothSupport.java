/*
 * Reports Bluetooth usable only on API 18 (Jelly Bean MR2) or later with a default adapter
 * present.
 */
package com.brabevel;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

public final class BluetoothSupport {

    public static boolean isBluetoothAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                BluetoothAdapter.getDefaultAdapter() != null;
    }

}
