package com.almefen.unionsquare;

import com.brabevel.stub.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start command (not a test; surefire runs it only when named):
 *
 *   mvn -q test -Dtest=StartCommand -Dactions='startPointr,getDeviceUUID,setPreferredLanguage=["de"]'
 *
 * Boots the Cordova host MainActivity under Robolectric, with the backend stand-in listening on the
 * port of BaseConfiguration.json's baseUrl (-Dpointr.backend.port to bind another) and the native
 * library from surefire's java.library.path. Then, as the JavaScript bridge would, it calls
 * PluginManager.exec("PointrPlugin", action, callbackId, args) for each action in turn (args: the
 * JSON array after '=', default []), each after the previous one's first answer or -Dtimeout
 * seconds (default 30), and prints every callback result as it arrives, for -Dlinger seconds
 * (default 3) after the last action. -Dlog=true also prints the Android log.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCommand {

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        List<String> actions = split(System.getProperty("actions", "startPointr"));
        long timeout = Long.getLong("timeout", 30) * 1000;
        long linger = Long.getLong("linger", 3) * 1000;

        BackendServer backend = BackendServer.start(Integer.getInteger(BackendServer.PORT_PROPERTY, assetPort()));
        say("backend stand-in on " + backend.baseUrl());
        try {
            MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
            PluginBridge bridge = new PluginBridge(host);
            say("host " + host.getClass().getName() + " started");
            for (String action : actions) {
                int eq = action.indexOf('=');
                String name = eq < 0 ? action : action.substring(0, eq);
                String args = eq < 0 ? "[]" : action.substring(eq + 1);
                String callbackId = bridge.exec("PointrPlugin", name, args);
                say("exec PointrPlugin." + name + " " + args + " (" + callbackId + ")");
                if (!printUntil(bridge, callbackId, timeout)) {
                    say("no answer from " + callbackId + " within " + timeout / 1000 + " s");
                }
            }
            printUntil(bridge, null, linger);
        } finally {
            backend.stop();
        }
    }

    /** Prints results as they arrive until one for callbackId came (true) or the time is up. */
    private static boolean printUntil(PluginBridge bridge, String callbackId, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            boolean answered = false;
            for (PluginBridge.Result result : bridge.poll()) {
                say("callback " + result.callbackId + ": " + (result.success ? "success" : "error") + " status="
                        + result.status + (result.keepCallback ? " keepCallback" : "") + " message=" + result.message);
                answered |= result.callbackId.equals(callbackId);
            }
            if (answered) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
        System.out.flush();
    }

    /** The port of the asset BaseConfiguration.json's sdkConfiguration.baseUrl. */
    private static int assetPort() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("BaseConfiguration.json");
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            Matcher m = Pattern.compile("\"baseUrl\"\\s*:\\s*\"([^\"]*)\"").matcher(scanner.next());
            return m.find() ? URI.create(m.group(1)).getPort() : 0;
        }
    }

    /** Splits on commas outside brackets and quotes. */
    static List<String> split(String actions) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder current = new StringBuilder();
        for (char c : actions.toCharArray()) {
            if (c == '"') quoted = !quoted;
            if (!quoted && (c == '[' || c == '{')) depth++;
            if (!quoted && (c == ']' || c == '}')) depth--;
            if (c == ',' && depth == 0 && !quoted) {
                if (current.toString().trim().length() > 0) out.add(current.toString().trim());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        if (current.toString().trim().length() > 0) out.add(current.toString().trim());
        return out;
    }
}
