package com.brabevel.stub.backend;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the product's backend server (which can't be had): a small HTTP server on loopback
 * (JDK com.sun.net.httpserver) answering the SDK's requests in the envelope
 * {"status":{"code":..,"errorMessage":..},"body":..}. Port 0 binds an ephemeral port; see port()
 * and baseUrl(). Each group of routes is its own handler class, registered by one line in
 * registerRoutes(). Run alone: java com.brabevel.stub.backend.BackendServer [port].
 */
public final class BackendServer {

    /** System property naming the port (the start command uses it); 0 or unset = ephemeral. */
    public static final String PORT_PROPERTY = "pointr.backend.port";

    private final HttpServer server;
    private final AccountStore accounts = new AccountStore();

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        registerRoutes();
    }

    /** Routes: one line per handler class (the longest matching path prefix wins). */
    private void registerRoutes() {
        route("/account/", new AccountRoutes(accounts));
        route("/listener/logcrash", new CrashLogRoute(accounts));
        route("/maintenance/", new MaintenanceRoutes(accounts));
        route("/exportdata/", new DataRoutes(accounts));
    }

    /** Registers handler for every path starting with path. */
    public void route(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** Starts a server on 127.0.0.1:port (0 = ephemeral). */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(port);
        backend.server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        backend.server.start();
        return backend;
    }

    /** Starts a server on the port named by -Dpointr.backend.port (ephemeral when unset). */
    public static BackendServer start() throws IOException {
        return start(Integer.getInteger(PORT_PROPERTY, 0));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for sdkConfiguration.baseUrl, e.g. http://127.0.0.1:8765 (no trailing slash). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Sessions, push tokens and crash logs the server keeps. */
    public AccountStore accounts() {
        return accounts;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger(PORT_PROPERTY, 0));
        System.out.println("Backend stand-in listening on " + backend.baseUrl());
    }
}
