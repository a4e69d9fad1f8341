/*
 * Starts Pointr against the test backend from a Robolectric MainActivity and records, through one
 * direct listener, every state it reports and every failure message, so each test can compare the
 * exact sequence. A latch opens on RUNNING or on the first failure. With a refused licence the
 * states must run VALIDATING then OFF, and an added listener gets the same error. Behind the
 * licence check the device must register before RUNNING and hold the backend's token.
 */
package com.brabevel.core.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.almefen.unionsquare.MainActivity;
import com.brabevel.core.license.LicenseKey;
import com.brabevel.core.management.interfaces.PointrListener;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.WarningMessage;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.testsupport.PointrTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The order of PointrBase's states and the delivery of its failures, seen by the direct listener. */
@RunWith(RobolectricTestRunner.class)
public class PointrBaseStateTest {

    /**
     * Synchronized so callback threads and the test thread can add and read without further
     * locking.
     */
    private final List<PointrBase.State> states = Collections.synchronizedList(new ArrayList<>());
    private final List<String> failures = Collections.synchronizedList(new ArrayList<>());
    /**
     * Opened once, by RUNNING or by a failure, whichever comes first.
     */
    private final CountDownLatch settled = new CountDownLatch(1);
    private MainActivity host;

    private final PointrListener listener = new PointrListener() {
        @Override
        public void onStateUpdated(PointrBase.State state, List<WarningMessage> warnings) {
            states.add(state);
            if (state == PointrBase.State.RUNNING) {
                settled.countDown();
            }
        }

        @Override
        public void onFailure(List<ErrorMessage> errors) {
            for (ErrorMessage error : errors) {
                failures.add(error.getMessage());
            }
            settled.countDown();
        }
    };

    @Before
    public void setUp() throws Exception {
        PointrTestSupport.reset();
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The backend is set up before any test starts Pointr.
        PointrTestSupport.useBackend(host);
    }

    @After
    public void tearDown() throws Exception {
        // Resets again so that a Pointr left by this test does not reach the next one.
        PointrTestSupport.reset();
    }

    @SuppressWarnings("deprecation")
    private Pointr start(PointrListener... added) throws InterruptedException {
        Pointr.with(host.getApplicationContext(), new LicenseKey("ANY_KEY"), Plog.LogLevel.VERBOSE);
        Pointr pointr = Pointr.getPointr();
        for (PointrListener other : added) {
            pointr.addListener(other);
        }
        pointr.start(listener);
        assertTrue(settled.await(20, TimeUnit.SECONDS));
        return pointr;
    }

    @Test
    public void aRefusedLicenceStopsAfterValidatingAndDeliversTheErrorToEveryListener() throws Exception {
        List<String> addedFailures = Collections.synchronizedList(new ArrayList<>());
        // Uses its own latch, because settled only tracks the direct listener.
        CountDownLatch addedSettled = new CountDownLatch(1);
        Pointr pointr = start(new PointrListener() {
            @Override
            public void onStateUpdated(PointrBase.State state, List<WarningMessage> warnings) {
            }

            @Override
            public void onFailure(List<ErrorMessage> errors) {
                for (ErrorMessage error : errors) {
                    addedFailures.add(error.getMessage());
                }
                addedSettled.countDown();
            }
        });
        assertTrue(addedSettled.await(20, TimeUnit.SECONDS));
        // Without behindLicenceCheck the key is refused: after VALIDATING the state drops to OFF
        // and REGISTERING never appears.
        assertEquals(Arrays.asList(PointrBase.State.VALIDATING, PointrBase.State.OFF), states);
        assertEquals(Collections.singletonList("Licence validation has failed. Please check application licence."), failures);
        assertEquals(failures, addedFailures);
        assertEquals(PointrBase.State.OFF, pointr.getState());
    }

    @Test
    public void behindTheLicenceCheckRunningComesOnlyAfterRegistering() throws Exception {
        PointrTestSupport.behindLicenceCheck(host);
        Pointr pointr = start();
        assertEquals(Arrays.asList(PointrBase.State.VALIDATING, PointrBase.State.REGISTERING, PointrBase.State.RUNNING), states);
        assertTrue(failures.isEmpty());
        // The session's token must be the one the backend issued for this device identifier.
        assertEquals(PointrTestSupport.backend().accounts().tokenOf(pointr.getUserManager().getCurrentUserSession().getDeviceIdentifier()),
                pointr.getUserManager().getCurrentUserSession().getAuthenticationToken());
    }
}
