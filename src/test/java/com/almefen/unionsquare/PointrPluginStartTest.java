/*
 * Drives the Cordova plugin through PluginBridge the way the JavaScript side would: each test
 * resets the shared Pointr state, builds MainActivity and points it at the test backend before any
 * action runs. The main test walks one Pointr life in order: a refused start, a start after the
 * licence check, the device id and its backend token, then a language change that replaces the
 * activity.
 */
package com.almefen.unionsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.brabevel.DeviceIdentity;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PointrBase;
import com.brabevel.testsupport.PointrTestSupport;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * startPointr, getDeviceUUID and setPreferredLanguage through the Cordova host, as the JS bridge
 * calls them. One Pointr life per JVM-shared sandbox, so the start-up jobs run in one sequence.
 */
@RunWith(RobolectricTestRunner.class)
public class PointrPluginStartTest {

    private ActivityController<MainActivity> controller;
    private PluginBridge bridge;

    @Before
    public void startHost() throws Exception {
        // Reset comes before the activity is built so no state from an earlier test reaches the
        // new host.
        PointrTestSupport.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = new PluginBridge(controller.get());
        PointrTestSupport.useBackend(controller.get());
    }

    @After
    public void stopPointr() throws Exception {
        // Resetting afterwards as well leaves nothing running for the next test in the sandbox.
        PointrTestSupport.reset();
    }

    private PluginBridge.Result run(String action, String args, long timeoutMillis) throws Exception {
        // exec returns the callback id that await then matches; a null result means no callback
        // arrived within the timeout.
        PluginBridge.Result result = bridge.await(bridge.exec("PointrPlugin", action, args), timeoutMillis);
        assertNotNull(action + " gave no answer", result);
        return result;
    }

    @Test
    public void startPointrFailsOnAFreshInstallAndRunsBehindTheLicenceCheck() throws Exception {
        PluginBridge.Result refused = run("startPointr", "[]", 20000);
        assertFalse(refused.success);
        assertEquals("Licence validation has failed. Please check application licence.", refused.message);
        assertEquals(PointrBase.State.OFF, Pointr.getPointr().getState());
        // Before a successful start the device UUID comes back as an empty string.
        assertEquals("", run("getDeviceUUID", "[]", 5000).message);

        PointrTestSupport.behindLicenceCheck(controller.get());
        PluginBridge.Result started = run("startPointr", "[]", 20000);
        assertTrue(started.success);
        assertEquals(PluginResult.Status.OK, started.status);
        assertEquals(PointrBase.State.RUNNING, Pointr.getPointr().getState());

        String deviceId = DeviceIdentity.getDeviceUuid(controller.get());
        assertEquals(deviceId, run("getDeviceUUID", "[]", 5000).message);
        // The test backend must hold an account token for that same id.
        assertNotNull(PointrTestSupport.backend().accounts().tokenOf(deviceId));

        MainActivity before = controller.get();
        assertTrue(run("setPreferredLanguage", "[\"de\"]", 5000).success);
        // poll idles the main looper so tasks queued by the language change run before the checks;
        // the controller is then expected to hold a new activity instance.
        bridge.poll();
        assertEquals("de", Pointr.getPointr().getUserManager().getCurrentUserSession().getPreferredLanguage());
        assertEquals("de", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertNotSame(before, controller.get());
    }

    @Test
    public void setPreferredLanguageWithoutArgumentFails() throws Exception {
        PluginBridge.Result result = run("setPreferredLanguage", "[]", 5000);
        assertFalse(result.success);
        // An empty args array fails when the language is read, and Cordova's PluginManager reports
        // the JSONException as JSON_EXCEPTION.
        assertEquals(PluginResult.Status.JSON_EXCEPTION, result.status);
    }
}
