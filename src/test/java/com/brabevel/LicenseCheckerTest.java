/*
 * Sets up Pointr with a test backend configuration, then calls ExpiryLicenseChecker.validate with
 * licence state written into Storage beforehand and collects its verdicts in a queue. A verdict
 * delivered before validate returns is read with a plain poll, a later one with a 15-second timed
 * poll; TRUE means use is blocked, FALSE that it may go on. Shared test support state is reset
 * before and after each test.
 */
package com.brabevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.ObjectFactory;
import com.brabevel.core.license.LicenseKey;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.Storage;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.testsupport.PointrTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The cases of LicenseChecker.validate against the stand-in, whose licence route always answers 403. */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    /**
     * Milliseconds in a day: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Storage storage;
    private final BlockingQueue<Boolean> results = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        PointrTestSupport.reset();
        Application app = RuntimeEnvironment.getApplication();
        CoreConfiguration configuration = PointrTestSupport.backendConfiguration(app);
        // Mapped before Pointr.with so the configuration is in place when Pointr is set up.
        ObjectFactory.mapClassToObject(CoreConfiguration.class, configuration);
        Pointr.with(app, new LicenseKey("ANY_KEY"), Plog.LogLevel.VERBOSE);
        storage = Injector.findObjectForClass(Storage.class);
        // The tests that expect a later verdict from the backend need the network coordinator not
        // to be stopped.
        Injector.objectForClass(NetworkCoordinator.class).setStopped(false);
    }

    @After
    public void tearDown() throws Exception {
        PointrTestSupport.reset();
    }

    /** Validates with the stored licence state given; returns the result delivered synchronously, or null. */
    private Boolean validate(boolean valid, int days, long lastCheck) {
        // Only a valid state is written; for false, whatever the reset left stays.
        if (valid) {
            storage.setLicenseValidation(true);
        }
        storage.setDaysSinceLastValidation(days);
        storage.setLicenseLastCheckDate(lastCheck);
        new ExpiryLicenseChecker().validate(new LicenseKey("ANY_KEY"), results::add);
        // poll without a timeout returns at once, so only a verdict given during validate itself
        // is seen; otherwise null.
        return results.poll();
    }

    private Boolean nextResult() throws InterruptedException {
        return results.poll(15, TimeUnit.SECONDS);
    }

    @Test
    public void aValidationFromTodayPassesWithoutAsking() {
        assertEquals(Boolean.FALSE, validate(true, 0, System.currentTimeMillis()));
        assertTrue(storage.isLicenseValid());
    }

    @Test
    public void noStoredValidationBlocksAndTheRefusalStopsIt() throws Exception {
        // With nothing stored, no verdict comes at once; the backend's refusal then blocks and
        // leaves the licence invalid.
        assertEquals(null, validate(false, 0, 0));
        assertEquals(Boolean.TRUE, nextResult());
        assertFalse(storage.isLicenseValid());
    }

    @Test
    public void tooManyDaysWithoutValidationBlocks() throws Exception {
        // 17 days since the last validation block, while the 9 days of the next test do not.
        assertEquals(null, validate(true, 17, System.currentTimeMillis() - DAY));
        assertEquals(Boolean.TRUE, nextResult());
    }

    @Test
    public void halfTheDaysChecksWithoutBlocking() throws Exception {
        // At 9 days the check passes at once yet still asks the backend: the refusal only marks
        // the licence invalid, watched for up to 15 s, and no second verdict is queued.
        assertEquals(Boolean.FALSE, validate(true, 9, System.currentTimeMillis() - DAY));
        long end = System.currentTimeMillis() + 15000;
        while (storage.isLicenseValid() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(storage.isLicenseValid());
        assertEquals(null, results.poll());
    }

    @Test
    public void aClockSetBackBlocks() throws Exception {
        // A last check 10 days in the future, as after the clock was set back, blocks.
        assertEquals(null, validate(true, 0, System.currentTimeMillis() + 10 * DAY));
        assertEquals(Boolean.TRUE, nextResult());
    }

    @Test
    public void anOldSdkDateWithNoCheckDateBlocks() throws Exception {
        // A valid flag with a last check date of 0 also blocks.
        assertEquals(null, validate(true, 0, 0));
        assertEquals(Boolean.TRUE, nextResult());
    }

    @Test
    public void aMissingKeyBlocksAtOnce() {
        // A null key gets TRUE synchronously.
        new ExpiryLicenseChecker().validate(null, results::add);
        assertEquals(Boolean.TRUE, results.poll());
    }
}
