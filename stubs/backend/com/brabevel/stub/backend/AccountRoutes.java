package com.brabevel.stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Collections;

/**
 * Stands in for the server's account routes:
 * POST /account/validateApiKey          always refuses (403): no licence key is valid here;
 * POST /account/registerdevice          issues a new authentication token for the body's device;
 * POST /account/logoff                  forgets the caller's session;
 * POST /account/registerdevicepushtoken keeps the body's "PushToken" for the caller's device;
 * POST /account/unregisterdevicepushtoken forgets it.
 * The caller is named by the "authenticationToken" header (and "deviceIdentifier").
 */
final class AccountRoutes implements HttpHandler {

    private final AccountStore accounts;

    AccountRoutes(AccountStore accounts) {
        this.accounts = accounts;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = Envelope.readBody(exchange);
        switch (path) {
            case "/account/validateApiKey":
                Envelope.reply(exchange, 403, "Licence key is not valid.", null);
                return;
            case "/account/registerdevice": {
                String deviceId = field(body, "deviceIdentifier");
                if (deviceId == null) {
                    Envelope.reply(exchange, 400, "deviceIdentifier is missing.", null);
                    return;
                }
                String token = accounts.register(deviceId);
                Envelope.ok(exchange, Collections.singletonMap("authenticationToken", token));
                return;
            }
            case "/account/logoff": {
                String deviceId = caller(exchange);
                if (deviceId == null) {
                    Envelope.reply(exchange, 401, "Not logged in.", null);
                    return;
                }
                accounts.logoff(deviceId);
                Envelope.ok(exchange, null);
                return;
            }
            case "/account/registerdevicepushtoken":
            case "/account/unregisterdevicepushtoken": {
                String deviceId = caller(exchange);
                if (deviceId == null) {
                    Envelope.reply(exchange, 401, "Not logged in.", null);
                    return;
                }
                accounts.setPushToken(deviceId, path.endsWith("/registerdevicepushtoken") ? field(body, "PushToken") : null);
                Envelope.ok(exchange, null);
                return;
            }
            default:
                Envelope.reply(exchange, 404, "No route " + path, null);
        }
    }

    /** The device of the session named by the request's authenticationToken header, or null. */
    private String caller(HttpExchange exchange) {
        return accounts.deviceForToken(exchange.getRequestHeaders().getFirst("authenticationToken"));
    }

    private static String field(String json, String name) {
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                if (object.has(name) && !object.get(name).isJsonNull()) {
                    return object.get(name).getAsString();
                }
            }
        } catch (RuntimeException e) {
            // not JSON: no such field
        }
        return null;
    }
}
