/*
 * Starts MainActivity under Robolectric and, through reflection on CordovaActivity's private
 * fields, checks that its web view has a plugin manager and that the PointrPlugin service maps to
 * its expected class; appView is also exposed to other tests.
 */
package com.almefen.unionsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The Cordova web view of a started host, as the JavaScript bridge reaches it. */
    public static CordovaWebView appView(CordovaActivity activity) throws Exception {
        return (CordovaWebView) field("appView").get(activity);
    }

    private static Field field(String name) throws Exception {
        // Looked up on CordovaActivity itself, where the fields are declared, since
        // getDeclaredField ignores superclasses.
        Field f = CordovaActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void hostStartsWithThePluginRegistered() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(appView(activity).getPluginManager());
        String pluginClass = null;
        for (PluginEntry e : (List<PluginEntry>) field("pluginEntries").get(activity)) {
            // If the service appeared twice the last entry would win; if never, pluginClass stays
            // null and the assertion below fails.
            if (e.service.equals("PointrPlugin")) pluginClass = e.pluginClass;
        }
        assertEquals("com.brabevel.cordova.pointr.PointrPlugin", pluginClass);
    }
}
