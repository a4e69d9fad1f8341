package com.brabevel.testsupport;

import android.content.Context;

import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.ObjectFactory;
import com.brabevel.core.management.ActivityStatusTracker;
import com.brabevel.core.management.GeofenceManagerImpl;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PositionManagerImpl;
import com.brabevel.core.management.Storage;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.positioning.model.Position;
import com.brabevel.stub.backend.BackendServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

/**
 * Test-only set-up shared by the tests that start Pointr:
 * - one backend stand-in on an ephemeral loopback port;
 * - useBackend: the asset BaseConfiguration.json with baseUrl set to that port, saved as the
 *   stored base configuration and default facility configuration, as a first run stores them
 *   (the code then uses them instead of reading the asset);
 * - behindLicenceCheck: the state a successful licence validation leaves (valid flag, counter 0,
 *   check date now), written by test code only;
 * - reset: forgets what earlier tests left in the injector registry and ActivityStatusTracker
 *   (they live in static fields, and Robolectric reuses the class loader between tests).
 */
public final class PointrTestSupport {

    private static BackendServer backend;

    private PointrTestSupport() {
    }

    public static synchronized BackendServer backend() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(0);
        }
        return backend;
    }

    /**
     * Pointr's CrashHandler ends the process (System.exit) on an uncaught exception in any thread,
     * and Pointr's threads outlive a test; in the shared test JVM that would end every later test.
     * This guard refuses exits requested from CrashHandler only (the exception is then dropped).
     */
    @SuppressWarnings("removal")
    private static synchronized void guardTestJvm() {
        if (System.getSecurityManager() != null) {
            return;
        }
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkPermission(java.security.Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                    if (frame.getClassName().startsWith("com.brabevel.core.crashlogging.CrashHandler")) {
                        throw new SecurityException("CrashHandler may not end the test JVM");
                    }
                }
            }
        });
    }

    /** Stops a Pointr left by an earlier test and clears the static registries. */
    public static void reset() throws Exception {
        guardTestJvm();
        if (ObjectFactory.isClassMappedToObject(Pointr.class)) {
            Pointr pointr = Injector.findObjectForClass(Pointr.class);
            try {
                pointr.stop();
            } catch (RuntimeException ignored) {
                // an earlier test's context may be gone
            }
        }
        Field objects = ObjectFactory.class.getDeclaredField("objects");
        objects.setAccessible(true);
        synchronized (ObjectFactory.class) {
            ((Map<?, ?>) objects.get(null)).clear();
        }
        for (String name : new String[]{"instance", "appContext"}) {
            Field field = ActivityStatusTracker.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The Storage singleton for context (maps the context as Pointr.with does). */
    public static Storage storage(Context context) {
        ObjectFactory.mapClassToObject(Context.class, context.getApplicationContext());
        return Injector.objectForClass(Storage.class);
    }

    /** The asset's base configuration with baseUrl pointed at the backend stand-in. */
    public static CoreConfiguration backendConfiguration(Context context) throws Exception {
        String json;
        try (InputStream in = context.getAssets().open("BaseConfiguration.json");
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            json = scanner.next();
        }
        json = json.replaceFirst("\"baseUrl\"\\s*:\\s*\"[^\"]*\"", "\"baseUrl\": \"" + backend().baseUrl() + "\"");
        return new CoreConfiguration.Builder().shouldFillDefaults(true).jsonObject(json).build();
    }

    /** Saves backendConfiguration as the stored base configuration (and default facility's). */
    public static void useBackend(Context context) throws Exception {
        CoreConfiguration configuration = backendConfiguration(context);
        Storage storage = storage(context);
        storage.saveBaseConfiguration(configuration);
        // as the first run stores it too (PointrDataManager.loadBaseConfiguration)
        if (configuration.getFacilityConfiguration() != null) {
            storage.saveConfiguration(configuration, new Facility(configuration.getFacilityConfiguration().getInternalIdentifier()));
        }
    }

    /** Writes the state a successful licence validation leaves. Test code only. */
    public static void behindLicenceCheck(Context context) {
        Storage storage = storage(context);
        storage.setLicenseValidation(true);
        storage.setDaysSinceLastValidation(0);
        storage.setLicenseLastCheckDate(System.currentTimeMillis());
    }

    /**
     * A fix in the configured facility, fed as the debug joystick feeds it. The facility is entered
     * with it, as its heard beacons would keep it: a short region timeout would otherwise exit it.
     */
    public static void fixAt(float x, float y) {
        ((GeofenceManagerImpl) Pointr.getPointr().getGeofenceManager()).enterFacility(
                Pointr.getPointr().getConfigurationManager().getCurrentConfiguration().resolveFacility());
        ((PositionManagerImpl) Pointr.getPointr().getPositionManager())
                .onPositionCalculated(new Position(x, y, 2f, 0));
    }
}
