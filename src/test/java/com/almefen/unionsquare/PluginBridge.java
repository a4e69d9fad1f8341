package com.almefen.unionsquare;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Does the JavaScript bridge's part for a started Cordova host: exec(service, action, callbackId,
 * args) on the web view's PluginManager from a bridge thread, and the polling mode of cordova.js (native-to-JS bridge
 * mode 0) to read the callback results from the native-to-JS message queue.
 */
public final class PluginBridge {

    /** One callback result as cordova.js decodes it. */
    public static final class Result {
        public final String callbackId;
        public final boolean success;
        public final boolean keepCallback;
        public final PluginResult.Status status;
        /** The payload: a String, null, Boolean, or the raw text of a number or JSON value. */
        public final Object message;

        Result(String callbackId, boolean success, boolean keepCallback, PluginResult.Status status, Object message) {
            this.callbackId = callbackId;
            this.success = success;
            this.keepCallback = keepCallback;
            this.status = status;
            this.message = message;
        }

        @Override
        public String toString() {
            return callbackId + " " + status + (keepCallback ? " (keep)" : "") + " " + message;
        }
    }

    private final CordovaWebView webView;
    private final NativeToJsMessageQueue queue;
    private final List<Result> results = new ArrayList<>();
    private int nextCallbackId = 1;
    private final ExecutorService bridgeThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "JavaBridge");
        thread.setDaemon(true);
        return thread;
    });

    public PluginBridge(CordovaActivity activity) throws Exception {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
        Field queueField = CordovaWebViewImpl.class.getDeclaredField("nativeToJsMessageQueue");
        queueField.setAccessible(true);
        queue = (NativeToJsMessageQueue) queueField.get(webView);
        queue.setBridgeMode(0);
    }

    /**
     * Runs action of service with the JSON array args on the bridge's own thread, as the WebView's
     * JavaScript bridge thread calls it (the main looper keeps running meanwhile); returns the
     * callback id used.
     */
    public String exec(String service, String action, String jsonArgs) throws Exception {
        String callbackId = service + nextCallbackId++;
        Future<?> call = bridgeThread.submit(() -> webView.getPluginManager().exec(service, action, callbackId, jsonArgs));
        while (!call.isDone()) {
            idleMainLooper();
            Thread.sleep(5);
        }
        call.get();
        return callbackId;
    }

    private static void idleMainLooper() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Results that arrived since the last call (runs the main looper's due tasks first). */
    public List<Result> poll() {
        idleMainLooper();
        List<Result> arrived = decode(queue.popAndEncode(false));
        results.addAll(arrived);
        return arrived;
    }

    /** Waits up to timeoutMillis for the first result of callbackId; null if none came. */
    public Result await(String callbackId, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            poll();
            for (Result result : results) {
                if (result.callbackId.equals(callbackId)) {
                    return result;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Decodes popAndEncode's "LEN MESSAGE..." packing of plugin results. */
    static List<Result> decode(String packed) {
        List<Result> out = new ArrayList<>();
        int i = 0;
        while (packed != null && i < packed.length()) {
            int space = packed.indexOf(' ', i);
            int length = Integer.parseInt(packed.substring(i, space));
            String message = packed.substring(space + 1, space + 1 + length);
            i = space + 1 + length;
            char kind = message.charAt(0);
            if (kind != 'S' && kind != 'F') {
                continue; // JavaScript to evaluate, not a plugin result
            }
            int statusEnd = message.indexOf(' ');
            int idEnd = message.indexOf(' ', statusEnd + 1);
            PluginResult.Status status = PluginResult.Status.values()[Integer.parseInt(message.substring(2, statusEnd))];
            String payload = message.substring(idEnd + 1);
            Object value;
            switch (payload.isEmpty() ? ' ' : payload.charAt(0)) {
                case 's': value = payload.substring(1); break;
                case 'N': value = null; break;
                case 'T': value = Boolean.TRUE; break;
                case 'F': value = Boolean.FALSE; break;
                case 'n': value = payload.substring(1); break;
                default: value = payload;
            }
            out.add(new Result(message.substring(statusEnd + 1, idEnd), kind == 'S', message.charAt(1) == '1', status, value));
        }
        return out;
    }
}
