package com.brabevel.stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for the stand-in's handlers: read a request body, and reply in the envelope the SDK
 * parses, {"status":{"code":..,"errorMessage":..},"body":..}, with the same code as HTTP status.
 */
public final class Envelope {

    public static final Gson GSON = new Gson();

    private Envelope() {
    }

    public static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** Replies code with body (any Gson-serialisable object or JsonElement, may be null). */
    public static void reply(HttpExchange exchange, int code, String errorMessage, Object body) throws IOException {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("errorMessage", errorMessage);
        JsonObject envelope = new JsonObject();
        envelope.add("status", status);
        envelope.add("body", body instanceof JsonElement ? (JsonElement) body : GSON.toJsonTree(body));
        send(exchange, code, GSON.toJson(envelope));
    }

    public static void ok(HttpExchange exchange, Object body) throws IOException {
        reply(exchange, 200, null, body);
    }

    /** Writes raw JSON text with the given HTTP status. */
    public static void send(HttpExchange exchange, int httpCode, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(httpCode, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
