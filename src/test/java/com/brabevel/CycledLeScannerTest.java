/*
 * Drives a CycledLeScanner through start, one heard advertisement, a pause, a second scan and
 * stop. Whether a scan is running is read from the LeScanCallbacks the Robolectric shadow adapter
 * holds registered. Time moves by advancing the shadow system clock, and waitFor polls because
 * each change may not be visible at once.
 */
package com.brabevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.concurrent.atomic.AtomicInteger;

/** The scan/pause duty cycle against the shadow Bluetooth adapter. */
@RunWith(RobolectricTestRunner.class)
public class CycledLeScannerTest {

    @Test
    public void scansForTheScanPeriodPausesAndScansAgainUntilStopped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        AtomicInteger heard = new AtomicInteger();
        CycledLeScanner scanner = CycledLeScanner.create(context, 300, 300,
                (device, rssi, record) -> heard.incrementAndGet(), new AdapterReceiverRegistrar(context));
        scanner.start();
        // An empty set of registered callbacks means no scan is running; a non-empty one means
        // start has begun scanning.
        assertTrue(waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), 2000));
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getLeScanCallbacks().iterator().next();
        // Calls the registered callback directly, as a received advertisement would, with an
        // arbitrary address, RSSI -60 and 30 zero bytes; the count of 1 then shows it reached the
        // listener given to create before onLeScan returned.
        callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, new byte[30]);
        assertEquals(1, heard.get());
        assertTrue(adapter == BluetoothAdapter.getDefaultAdapter());
        // after the scan period the pause: no scan running; after the pause the next scan
        ShadowSystemClock.advanceBy(Duration.ofMillis(350));
        // 350 ms is past the first 300 ms, so the scan must have ended.
        assertTrue(waitFor(() -> shadowOf(adapter).getLeScanCallbacks().isEmpty(), 2000));
        // 1100 ms more is well past the following 300 ms, so a new scan must be registered again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        assertTrue(waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), 2000));
        scanner.stop();
        assertTrue(waitFor(() -> shadowOf(adapter).getLeScanCallbacks().isEmpty(), 2000));
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
        // The 2000 ms jump would span several cycles; the real 200 ms sleep gives any pending
        // restart time to appear, and the callbacks must stay empty.
        Thread.sleep(200);
        assertFalse(!shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    /**
     * Polls every 20 ms until the condition holds or millis have passed; the final check after the
     * loop still counts, so a condition that turns true at the deadline succeeds.
     */
    static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}
