package com.brabevel.stub.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The stand-in's account and crash-log routes (plain JVM, over loopback HTTP). */
public class AccountRoutesTest {

    private BackendServer backend;

    @Before
    public void start() throws Exception {
        backend = BackendServer.start(0);
    }

    @After
    public void stop() {
        backend.stop();
    }

    private JsonObject post(String path, String token, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (token != null) {
            connection.setRequestProperty("authenticationToken", token);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = code < 300 ? connection.getInputStream() : connection.getErrorStream()) {
            in.transferTo(bytes);
        }
        JsonObject envelope = JsonParser.parseString(bytes.toString(StandardCharsets.UTF_8.name())).getAsJsonObject();
        assertEquals(code, envelope.getAsJsonObject("status").get("code").getAsInt());
        return envelope;
    }

    private static int code(JsonObject envelope) {
        return envelope.getAsJsonObject("status").get("code").getAsInt();
    }

    @Test
    public void theLicenceIsAlwaysRefused() throws Exception {
        assertEquals(403, code(post("/account/validateApiKey", null, "{\"key\":\"YOUR_LICENSE_KEY\"}")));
        assertEquals(403, code(post("/account/validateApiKey", null, "{\"key\":\"any other\"}")));
    }

    @Test
    public void registrationSessionsPushTokensAndCrashLogs() throws Exception {
        JsonObject registered = post("/account/registerdevice", null, "{\"deviceIdentifier\":\"device-1\",\"platform\":\"android\"}");
        String token = registered.getAsJsonObject("body").get("authenticationToken").getAsString();
        assertEquals(token, backend.accounts().tokenOf("device-1"));

        assertEquals(200, code(post("/account/registerdevicepushtoken", token, "{\"PushToken\":\"push-1\"}")));
        assertEquals("push-1", backend.accounts().pushTokenOf("device-1"));
        assertEquals(200, code(post("/account/unregisterdevicepushtoken", token, "")));
        assertNull(backend.accounts().pushTokenOf("device-1"));

        assertEquals(200, code(post("/listener/logcrash", null, "[{\"timestamp\":1},{\"timestamp\":2}]")));
        assertEquals(2, backend.accounts().crashLogs().size());

        assertEquals(200, code(post("/account/logoff", token, "")));
        assertNull(backend.accounts().tokenOf("device-1"));
        assertEquals(401, code(post("/account/logoff", token, "")));
        assertNotNull(post("/account/registerdevice", null, "{\"deviceIdentifier\":\"device-1\"}").get("body"));
    }
}
