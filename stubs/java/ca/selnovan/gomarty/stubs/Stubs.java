/*
 * Stand-in for the outside servers the app calls, none of which can be reached here: the app's
 * own server (gomarty.example: route, reports, weather, prayer), Photon's reverse search
 * (photon.komoot.io), the Overpass interpreter (overpass.private.coffee) and the updates host
 * (updates.example). One HTTPS server on 127.0.0.1:443 answers by the Host header, with the
 * self-signed certificate in stubs/stubs.p12, which the JVM also takes as its trust store
 * (javax.net.ssl.trustStore, set in surefire's argLine); stubs/hosts points those names at this
 * machine (jdk.net.hosts.file).
 * Each answer is worked out from the data given to start(): places as OSM-like elements, road
 * reports and weather observations.
 */
package ca.selnovan.gomarty.stubs;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Stubs {
    private static final double SPEED = 13.9; // metres a second, about 50 km/h
    private static final Pattern STATEMENT = Pattern.compile("nwr((?:\\[[^\\]]*\\])+)\\(around:([^)]*)\\)");
    private static final Pattern FILTER = Pattern.compile("\\[([^=~\\]]+)([=~])\"?([^\"\\]]*)\"?\\]");
    private static final Pattern COUNT = Pattern.compile("out [^;]*?(\\d+);");
    private static HttpsServer server;
    private static volatile JSONObject data = new JSONObject();
    private static volatile File releases;

    private Stubs() {}

    /** Starts the server once for this JVM; later calls only replace the data. */
    public static synchronized void start(JSONObject given) throws Exception {
        data = given;
        if (server != null) return;
        File store = new File("stubs/stubs.p12");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { keys.load(in, "gomarty".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "gomarty".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", Stubs::handle);
        server.start();
    }

    /** The folder whose files the updates host serves under /go-marty/releases/. */
    public static void releases(File folder) {
        releases = folder;
    }

    private static void handle(HttpExchange exchange) {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = null;
            if (host.equals("gomarty.example")) {
                JSONObject request = new JSONObject(body.isEmpty() ? "{}" : body);
                JSONObject answer = path.equals("/route") ? route(request.getJSONArray("coordinates"))
                    : path.equals("/reports") ? reports(request)
                    : path.equals("/weather") ? weather(request)
                    : path.equals("/prayer") ? prayer(request) : null;
                if (answer != null) reply = answer.toString().getBytes(StandardCharsets.UTF_8);
            } else if (host.equals("photon.komoot.io") && path.equals("/reverse")) {
                reply = photon(query(exchange.getRequestURI().getRawQuery())).toString().getBytes(StandardCharsets.UTF_8);
            } else if (host.equals("overpass.private.coffee") && path.equals("/api/interpreter")) {
                reply = overpass(query(body).get("data").get(0)).toString().getBytes(StandardCharsets.UTF_8);
            } else if (host.equals("updates.example") && path.startsWith("/go-marty/releases/") && releases != null) {
                File file = new File(releases, path.substring("/go-marty/releases/".length()));
                if (file.isFile()) reply = Files.readAllBytes(file.toPath());
            }
            exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
            if (reply != null) exchange.getResponseBody().write(reply);
        } catch (Exception e) {
            try { exchange.sendResponseHeaders(500, -1); } catch (Exception ignored) {}
        } finally {
            exchange.close();
        }
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> values = new LinkedHashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                .add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    /** Straight legs between the given points, at one speed, with vertices at most 100 m apart. */
    private static JSONObject route(JSONArray points) throws Exception {
        JSONArray geometry = new JSONArray(), legs = new JSONArray();
        double total = 0;
        for (int i = 0; i + 1 < points.length(); i++) {
            JSONArray a = points.getJSONArray(i), b = points.getJSONArray(i + 1);
            double length = metres(a.getDouble(1), a.getDouble(0), b.getDouble(1), b.getDouble(0));
            int pieces = Math.max(1, (int) Math.ceil(length / 100));
            JSONArray line = new JSONArray();
            for (int p = 0; p <= pieces; p++) {
                line.put(new JSONArray()
                    .put(a.getDouble(0) + (b.getDouble(0) - a.getDouble(0)) * p / pieces)
                    .put(a.getDouble(1) + (b.getDouble(1) - a.getDouble(1)) * p / pieces));
                if (p > 0 || i == 0) geometry.put(line.getJSONArray(p));
            }
            JSONArray steps = new JSONArray()
                .put(step("depart", a, line, length))
                .put(step("arrive", b, new JSONArray().put(b).put(b), 0));
            legs.put(new JSONObject().put("distance", length).put("duration", length / SPEED).put("steps", steps));
            total += length;
        }
        JSONObject route = new JSONObject().put("distance", total).put("duration", total / SPEED)
            .put("geometry", new JSONObject().put("type", "LineString").put("coordinates", geometry))
            .put("legs", legs);
        return new JSONObject().put("code", "Ok").put("routes", new JSONArray().put(route));
    }

    private static JSONObject step(String type, JSONArray location, JSONArray line, double length) throws Exception {
        return new JSONObject().put("name", "").put("distance", length).put("duration", length / SPEED)
            .put("geometry", new JSONObject().put("type", "LineString").put("coordinates", line))
            .put("maneuver", new JSONObject().put("type", type).put("location", location));
    }

    /** Unexpired reports within 5 km of the point. */
    private static JSONObject reports(JSONObject request) throws Exception {
        JSONArray found = new JSONArray(), all = data.optJSONArray("reports");
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject report = all.getJSONObject(i);
            if (report.getLong("expires_at") > now && metres(request.getDouble("lat"), request.getDouble("lon"),
                report.getDouble("lat"), report.getDouble("lon")) < 5_000) found.put(report);
        }
        return new JSONObject().put("reports", found);
    }

    /** The nearest observation, or no answer when there is none. */
    private static JSONObject weather(JSONObject request) throws Exception {
        JSONArray all = data.optJSONArray("weather");
        JSONObject best = null;
        double nearest = Double.MAX_VALUE;
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject observation = all.getJSONObject(i);
            double d = metres(request.getDouble("lat"), request.getDouble("lon"),
                observation.getDouble("lat"), observation.getDouble("lon"));
            if (d < nearest) { nearest = d; best = observation; }
        }
        return best == null ? null : new JSONObject().put("condition", best.getString("condition"))
            .put("wind_kmh", best.getDouble("wind_kmh")).put("is_day", best.getBoolean("is_day"))
            .put("observed_at", best.getLong("observed_at"));
    }

    /** Today's and tomorrow's five prayers at the place, in its zone (North American method). */
    private static JSONObject prayer(JSONObject request) throws Exception {
        ZoneId zone = ZoneId.of(request.getString("zone"));
        Coordinates place = new Coordinates(request.getDouble("lat"), request.getDouble("lon"));
        JSONArray times = new JSONArray();
        for (int day = 0; day < 2; day++) {
            LocalDate date = LocalDate.now(zone).plusDays(day);
            PrayerTimes prayers = new PrayerTimes(place,
                new DateComponents(date.getYear(), date.getMonthValue(), date.getDayOfMonth()),
                CalculationMethod.NORTH_AMERICA.getParameters());
            Date[] at = {prayers.fajr, prayers.dhuhr, prayers.asr, prayers.maghrib, prayers.isha};
            String[] names = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};
            for (int i = 0; i < at.length; i++) {
                times.put(new JSONObject().put("name", names[i])
                    .put("time", at[i].toInstant().atZone(zone).toOffsetDateTime().toString()));
            }
        }
        return new JSONObject().put("times", times);
    }

    /** Places within radius km matching any osm_tag key:value, nearest first, at most limit. */
    private static JSONObject photon(Map<String, List<String>> query) throws Exception {
        // lat, lon, radius and limit must all be sent, because a missing one throws and handle
        // answers 500. Photon's reverse search has defaults for radius and limit.
        double lat = Double.parseDouble(query.get("lat").get(0)), lon = Double.parseDouble(query.get("lon").get(0));
        double radius = Double.parseDouble(query.get("radius").get(0)) * 1000;
        List<JSONObject> matches = new ArrayList<>();
        JSONArray all = data.optJSONArray("places");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject place = all.getJSONObject(i);
            JSONObject tags = place.getJSONObject("tags");
            double away = metres(lat, lon, place.getDouble("lat"), place.getDouble("lon"));
            // Without any osm_tag nothing matches and the collection is empty. Photon's reverse
            // search with no tag filter returns the nearest places.
            for (String tag : query.getOrDefault("osm_tag", List.of())) {
                // Only the key:value form is read. A tag with no colon throws (answer 500), and a
                // leading ! stays part of the key. Photon also accepts key-only, :value and
                // negated filters.
                String[] kv = tag.split(":", 2);
                if (kv[1].equals(tags.optString(kv[0], null))
                    && away <= radius) {
                    // Features carry only these properties. Photon's also include address parts
                    // such as country and city where they are known.
                    matches.add(new JSONObject()
                        .put("type", "Feature")
                        .put("geometry", new JSONObject().put("type", "Point").put("coordinates",
                            new JSONArray().put(place.getDouble("lon")).put(place.getDouble("lat"))))
                        .put("properties", new JSONObject().put("osm_id", place.getLong("id"))
                            .put("osm_type", place.getString("type").substring(0, 1).toUpperCase())
                            .put("osm_key", kv[0]).put("osm_value", kv[1])
                            .put("name", tags.optString("name", null))
                            .put("_d", away)));
                    break;
                }
            }
        }
        matches.sort((a, b) -> Double.compare(a.optJSONObject("properties").optDouble("_d"),
            b.optJSONObject("properties").optDouble("_d")));
        JSONArray features = new JSONArray();
        int limit = Integer.parseInt(query.get("limit").get(0));
        for (int i = 0; i < Math.min(limit, matches.size()); i++) {
            matches.get(i).getJSONObject("properties").remove("_d");
            features.put(matches.get(i));
        }
        return new JSONObject().put("type", "FeatureCollection").put("features", features);
    }

    /**
     * Each nwr[filters](around:R,lat,lon[,lat,lon...]) statement of the query: places whose tags
     * pass every filter within R metres of the line through the points; the union of all, at most
     * the count given to out.
     */
    private static JSONObject overpass(String query) throws Exception {
        // Only nwr statements with an around filter are read, and the rest of the query is
        // ignored, whereas Overpass evaluates its whole query language. Places are returned as
        // given in the data, without Overpass's own output formatting.
        Matcher count = COUNT.matcher(query);
        int limit = count.find() ? Integer.parseInt(count.group(1)) : Integer.MAX_VALUE;
        JSONArray elements = new JSONArray(), all = data.optJSONArray("places");
        java.util.Set<String> added = new java.util.HashSet<>();
        Matcher statement = STATEMENT.matcher(query);
        while (statement.find()) {
            String[] around = statement.group(2).split(",");
            double radius = Double.parseDouble(around[0]);
            for (int i = 0; all != null && i < all.length() && elements.length() < limit; i++) {
                JSONObject place = all.getJSONObject(i);
                if (!passes(statement.group(1), place.getJSONObject("tags"))) continue;
                double nearest = Double.MAX_VALUE;
                double lat = place.getDouble("lat"), lon = place.getDouble("lon");
                for (int p = 1; p + 1 < around.length; p += 2) {
                    double aLat = Double.parseDouble(around[p]), aLon = Double.parseDouble(around[p + 1]);
                    boolean last = p + 3 >= around.length;
                    double bLat = last ? aLat : Double.parseDouble(around[p + 2]);
                    double bLon = last ? aLon : Double.parseDouble(around[p + 3]);
                    nearest = Math.min(nearest, toSegment(lat, lon, aLat, aLon, bLat, bLon));
                }
                if (nearest <= radius && added.add(place.getString("type") + place.getLong("id"))) elements.put(place);
            }
        }
        return new JSONObject().put("elements", elements);
    }

    private static boolean passes(String filters, JSONObject tags) {
        Matcher filter = FILTER.matcher(filters);
        // Only [key=value] and [key~regex] filters are applied, and the regex is a Java one. A
        // bare [key], a != test or a filter with a flag such as ,i does not match FILTER, so it is
        // skipped, where Overpass would apply it.
        while (filter.find()) {
            String value = tags.optString(filter.group(1), null);
            if (value == null || (filter.group(2).equals("=") ? !value.equals(filter.group(3))
                : !Pattern.compile(filter.group(3)).matcher(value).find())) return false;
        }
        return true;
    }

    private static double toSegment(double lat, double lon, double aLat, double aLon, double bLat, double bLon) {
        double k = Math.cos(Math.toRadians(lat));
        double dx = (bLon - aLon) * k, dy = bLat - aLat, length = dx * dx + dy * dy;
        double t = length == 0 ? 0 : Math.max(0, Math.min(1, ((lon - aLon) * k * dx + (lat - aLat) * dy) / length));
        return metres(lat, lon, aLat + dy * t, aLon + (bLon - aLon) * t);
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6_371_000;
    }
}
