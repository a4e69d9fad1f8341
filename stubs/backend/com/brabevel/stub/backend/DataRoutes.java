package com.brabevel.stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the server's data export routes, serving the sample venue the app also ships as
 * offline assets (src/main/assets/&lt;venueId&gt;/..., read once from there) plus the global beacons and
 * geofences (stubs/backend/data/):
 * <ul>
 * <li>GET /exportdata/RetrieveExportData?venueInternalIdentifier=V: that venue's versions
 *     (assets/V/VenueDataVersions.json); without a venue, every venue's versions in a list;</li>
 * <li>...&amp;data=configuration|poi|graph|wall with the venue: assets/V/Venue{Configuration,Poi,Graph,
 *     Walls}.json;</li>
 * <li>...?data=ibeacon and ?data=offlinepush: data/GlobalBeacons.json, data/GlobalGeofences.json;</li>
 * <li>GET /exportdata/v&lt;V&gt;_f&lt;F&gt;_level&lt;N&gt;.png (also with the low_ prefix the SDK adds) and .zip:
 *     assets/V/F/level&lt;N&gt;.png|.zip, the map image and the tile archive.</li>
 * </ul>
 * Data replies need the authenticationToken of a registered device (401 otherwise, which makes the
 * SDK register again); map files are plain downloads. The map URLs in the versions are given this
 * server's own address. Files are looked up under -Dpointr.backend.assets / -Dpointr.backend.data,
 * else src/main/assets and stubs/backend/data below the working directory.
 */
final class DataRoutes implements HttpHandler {

    static final String ASSETS_PROPERTY = "pointr.backend.assets";
    static final String DATA_PROPERTY = "pointr.backend.data";

    private static final Pattern MAP_FILE = Pattern.compile("/exportdata/(?:low_)?v(\\d+)_f(\\d+)_level(-?\\d+)\\.(png|zip)");
    private static final Pattern URL_HOST = Pattern.compile("^https?://[^/]+");

    private final AccountStore accounts;
    private final File assets;
    private final File data;

    DataRoutes(AccountStore accounts) {
        this.accounts = accounts;
        this.assets = new File(System.getProperty(ASSETS_PROPERTY, "src/main/assets"));
        this.data = new File(System.getProperty(DATA_PROPERTY, "stubs/backend/data"));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            Envelope.reply(exchange, 405, "GET only.", null);
            return;
        }
        Matcher map = MAP_FILE.matcher(path);
        if (map.matches()) {
            sendMapFile(exchange, map);
            return;
        }
        if (!path.equals("/exportdata/RetrieveExportData")) {
            Envelope.reply(exchange, 404, "No such route.", null);
            return;
        }
        if (accounts.deviceForToken(exchange.getRequestHeaders().getFirst("authenticationToken")) == null) {
            Envelope.reply(exchange, 401, "Unknown authentication token.", null);
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String kind = query.get("data");
        String venue = query.get("venueInternalIdentifier");
        if (venue != null && !venue.matches("\\d+")) {
            Envelope.reply(exchange, 400, "Bad venueInternalIdentifier.", null);
            return;
        }
        if (kind == null) {
            if (venue == null) {
                Envelope.ok(exchange, allVersions(exchange));
            } else {
                replyFile(exchange, new File(new File(assets, venue), "VenueDataVersions.json"), true);
            }
            return;
        }
        switch (kind) {
            case "ibeacon":
                replyFile(exchange, new File(data, "GlobalBeacons.json"), false);
                return;
            case "offlinepush":
                replyFile(exchange, new File(data, "GlobalGeofences.json"), false);
                return;
            default:
                break;
        }
        String module = venueModule(kind);
        if (module == null) {
            Envelope.reply(exchange, 400, "Unknown data kind " + kind + ".", null);
        } else if (venue == null) {
            Envelope.reply(exchange, 400, "venueInternalIdentifier is required.", null);
        } else {
            replyFile(exchange, new File(new File(assets, venue), module), false);
        }
    }

    private static String venueModule(String kind) {
        switch (kind) {
            case "configuration":
                return "VenueConfiguration.json";
            case "poi":
                return "VenuePoi.json";
            case "graph":
                return "VenueGraph.json";
            case "wall":
                return "VenueWalls.json";
            default:
                return null;
        }
    }

    /** Every venue directory's versions, in venue id order. */
    private JsonArray allVersions(HttpExchange exchange) throws IOException {
        JsonArray venues = new JsonArray();
        File[] dirs = assets.listFiles(file -> file.isDirectory() && file.getName().matches("\\d+"));
        if (dirs != null) {
            java.util.Arrays.sort(dirs, (a, b) -> Integer.compare(Integer.parseInt(a.getName()), Integer.parseInt(b.getName())));
            for (File dir : dirs) {
                File versions = new File(dir, "VenueDataVersions.json");
                if (versions.isFile()) {
                    venues.add(withOwnMapUrls(exchange, read(versions)));
                }
            }
        }
        return venues;
    }

    private void replyFile(HttpExchange exchange, File file, boolean versions) throws IOException {
        if (!file.isFile()) {
            Envelope.reply(exchange, 404, "No data for this request.", null);
            return;
        }
        JsonElement body = read(file);
        Envelope.ok(exchange, versions ? withOwnMapUrls(exchange, body) : body);
    }

    private static JsonElement read(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Points the versions' map URLs at this server (the asset copy names a fixed address). */
    private static JsonElement withOwnMapUrls(HttpExchange exchange, JsonElement versions) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || !versions.isJsonObject() || !versions.getAsJsonObject().has("facilities")) {
            return versions;
        }
        String own = "http://" + host;
        for (JsonElement facility : versions.getAsJsonObject().getAsJsonArray("facilities")) {
            JsonArray maps = facility.getAsJsonObject().getAsJsonArray("mapVersion");
            if (maps == null) {
                continue;
            }
            for (JsonElement map : maps) {
                JsonObject entry = map.getAsJsonObject();
                for (String key : new String[]{"rasterUrl", "tilesUrl"}) {
                    if (entry.has(key) && entry.get(key).isJsonPrimitive()) {
                        entry.addProperty(key, URL_HOST.matcher(entry.get(key).getAsString()).replaceFirst(own));
                    }
                }
            }
        }
        return versions;
    }

    private void sendMapFile(HttpExchange exchange, Matcher map) throws IOException {
        File file = new File(new File(new File(assets, map.group(1)), map.group(2)), "level" + map.group(3) + "." + map.group(4));
        if (!file.isFile()) {
            Envelope.reply(exchange, 404, "No such map.", null);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "png".equals(map.group(4)) ? "image/png" : "application/zip");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (raw == null) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            // A key given twice keeps its last value, and a pair without '=' maps its key to an
            // empty string.
            values.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return values;
    }
}
