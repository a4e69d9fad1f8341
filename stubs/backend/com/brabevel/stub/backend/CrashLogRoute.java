/*
 * Answers 405 to non-POST and 400 to a body that is not a JSON array, then stores each element's
 * re-serialised JSON text unchecked.
 */
package com.brabevel.stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stands in for the server's crash-log listener: POST /listener/logcrash with a JSON array of
 * CrashLog objects; each is kept (AccountStore.crashLogs) and the reply is 200.
 */
final class CrashLogRoute implements HttpHandler {

    private final AccountStore accounts;

    CrashLogRoute(AccountStore accounts) {
        this.accounts = accounts;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            Envelope.reply(exchange, 405, "POST only.", null);
            return;
        }
        JsonElement logs;
        try {
            logs = JsonParser.parseString(Envelope.readBody(exchange));
        } catch (RuntimeException e) {
            Envelope.reply(exchange, 400, "Body is not JSON.", null);
            return;
        }
        if (!logs.isJsonArray()) {
            Envelope.reply(exchange, 400, "Body is not a list of crash logs.", null);
            return;
        }
        for (JsonElement log : logs.getAsJsonArray()) {
            accounts.addCrashLog(log.toString());
        }
        Envelope.ok(exchange, null);
    }
}
