/*
 * GET needs no token and returns a deep copy of the records, taken while holding the array's lock.
 * POST tags a copy of each object element with the token's device, skips other elements and
 * replies with the number kept.
 */
package com.brabevel.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stands in for the server's beacon maintenance route, where the native maintenance manager sends
 * its beacon records: POST /maintenance/beacons with {"deviceIdentifier":..,"beacons":[..]} and the
 * header authenticationToken of a registered device; each record is kept with the device that sent
 * it. GET /maintenance/beacons lists the kept records.
 */
final class MaintenanceRoutes implements HttpHandler {

    private final AccountStore accounts;
    private final JsonArray records = new JsonArray();

    MaintenanceRoutes(AccountStore accounts) {
        this.accounts = accounts;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/maintenance/beacons")) {
            Envelope.reply(exchange, 404, "No such route.", null);
            return;
        }
        if ("GET".equals(exchange.getRequestMethod())) {
            synchronized (records) {
                Envelope.ok(exchange, records.deepCopy());
            }
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            Envelope.reply(exchange, 405, "GET or POST only.", null);
            return;
        }
        String device = accounts.deviceForToken(exchange.getRequestHeaders().getFirst("authenticationToken"));
        if (device == null) {
            Envelope.reply(exchange, 401, "Unknown authentication token.", null);
            return;
        }
        JsonElement upload;
        try {
            upload = JsonParser.parseString(Envelope.readBody(exchange));
        } catch (RuntimeException e) {
            Envelope.reply(exchange, 400, "Body is not JSON.", null);
            return;
        }
        if (!upload.isJsonObject() || !upload.getAsJsonObject().has("beacons")
                || !upload.getAsJsonObject().get("beacons").isJsonArray()) {
            Envelope.reply(exchange, 400, "Body has no list of beacons.", null);
            return;
        }
        int kept = 0;
        synchronized (records) {
            for (JsonElement beacon : upload.getAsJsonObject().getAsJsonArray("beacons")) {
                if (beacon.isJsonObject()) {
                    JsonObject record = beacon.getAsJsonObject().deepCopy();
                    record.addProperty("device", device);
                    records.add(record);
                    kept++;
                }
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("kept", kept);
        Envelope.ok(exchange, body);
    }
}
