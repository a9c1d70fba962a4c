/*
 * Finds a stopping place of one of five kinds near a drive and works out the cost of the detour,
 * using OpenStreetMap data from Overpass or Photon and a routing provider. Route objects carry
 * their own stop list under "_stops": routeVia writes it, and remaining and insert read it, so
 * each new route can be trimmed or extended later. find traces the current leg into a search
 * corridor and lookup fetches and caches places. The best-ranked candidates are then routed again
 * to choose the quickest. withoutRoute does the same for prayer stops when there is no route, and
 * the place cache and Overpass back-off are static and shared by all instances.
 */
package ca.selnovan.gomarty;

import android.content.Context;
import android.location.Location;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class NearbyStops {
    /**
     * The index is the category number used throughout: 0 gas, 1 groceries, 2 restaurant, 3
     * mosque, 4 prayer stop. The label is also the fallback place name and the word used in the
     * not-found message.
     */
    static final String[] LABELS = {
        "Gas", "Groceries", "Restaurant", "Mosque", "Prayer stop"
    };
    /**
     * Overpass tag filters for categories 0 to 3; category 4 builds its own union in query and has
     * no entry here.
     */
    private static final String[] FILTERS = {
        "[amenity=fuel]",
        "[shop~\"^(supermarket|convenience)$\"]",
        "[amenity~\"^(restaurant|fast_food)$\"]",
        "[amenity=place_of_worship][religion=muslim]"
    };
    /**
     * One client shared by all requests; the 18-second call limit bounds how long any single
     * request inside the synchronized lookup can run.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(18, TimeUnit.SECONDS)
        .build();

    /**
     * Epoch milliseconds before which Overpass is skipped; zero lets the first lookup try it, and
     * only lookup writes it, under its lock.
     */
    private static long overpassRetryAt = 0;

    private final LiveProviders providers;

    NearbyStops(Context context) {
        providers = new LiveProviders(context);
    }

    /**
     * Copies the stops from currentStop to the end of the route's "_stops". An index outside the
     * list, including any index when the list is empty, means the stop list no longer matches and
     * it throws; a valid index always yields at least one stop.
     */
    static JSONArray remaining(JSONObject route, int currentStop) throws Exception {
        JSONArray stops = route.getJSONArray("_stops");
        JSONArray rest = new JSONArray();
        if (currentStop < 0 || currentStop >= stops.length()) {
            throw new Exception("Your route has changed. Search again.");
        }
        for (int i = currentStop; i < stops.length(); i++) rest.put(stops.getJSONObject(i));
        return rest;
    }

    /**
     * Sends [longitude, latitude] pairs, the start first and then each stop's "point", asks the
     * provider for no alternatives, and returns the first route with the stops attached as
     * "_stops" so later calls know which stops it was built for.
     */
    JSONObject routeVia(Location start, JSONArray stops) throws Exception {
        JSONArray points = new JSONArray();
        points.put(new JSONArray().put(start.getLongitude()).put(start.getLatitude()));
        for (int i = 0; i < stops.length(); i++) {
            points.put(stops.getJSONObject(i).getJSONArray("point"));
        }
        JSONObject body = new JSONObject()
            .put("coordinates", points)
            .put("alternatives", false);
        JSONObject route = providers.route(body).getJSONArray("routes").getJSONObject(0);
        return route.put("_stops", stops);
    }

    /**
     * Unwraps the route's stops into a list, passes them with currentStop and place to
     * StopPlan.insert, and wraps the result back into JSON for routeVia.
     */
    static JSONArray insert(JSONObject route, int currentStop, JSONObject place) throws Exception {
        JSONArray all = route.getJSONArray("_stops");
        java.util.List<JSONObject> stops = new java.util.ArrayList<>();
        for (int i = 0; i < all.length(); i++) stops.add(all.getJSONObject(i));
        return new JSONArray(StopPlan.insert(stops, currentStop, place));
    }

    /**
     * Builds an Overpass QL query with a 10-second server timeout that returns at most 200
     * elements with tags and, for ways and relations, a center point. around is appended to every
     * nwr selector; category 4 unions mosques, rest areas and picnic sites, and the other
     * categories use FILTERS.
     */
    private static String query(int category, String around) {
        if (category == 4) {
            StringBuilder prayerQuery = new StringBuilder("(nwr[amenity=place_of_worship][religion=muslim]")
                .append(around)
                .append(";nwr[highway=rest_area]").append(around)
                .append(";nwr[tourism=picnic_site]").append(around)
                .append(";);");
            return "[out:json][timeout:10];" + prayerQuery + "out center tags 200;";
        }
        return "[out:json][timeout:10];nwr" + FILTERS[category] + around + ";out center tags 200;";
    }

    /**
     * Each entry is {"at": fetch time, "places": array}; insertion order lets lookup drop the
     * oldest key once more than 20 are held.
     */
    private static final LinkedHashMap<String, JSONObject> PLACE_CACHE = new LinkedHashMap<>();

    /**
     * Returns places in Overpass element form, taken from the cache, Overpass or Photon. Being
     * static and synchronized, all lookups run one at a time, which also guards PLACE_CACHE and
     * overpassRetryAt.
     */
    private static synchronized JSONArray lookup(
        int category,
        Location center,
        String overpassQuery
    ) throws Exception {
        // Results are cached for ten minutes per category, query and
        // position rounded to a thousandth of a degree.
        String key = category + ":" + Math.round(center.getLatitude() * 1000)
            + ":" + Math.round(center.getLongitude() * 1000)
            + ":" + overpassQuery.hashCode();
        long now = System.currentTimeMillis();
        // For example, latitude 43.65432 becomes 43654 in the key; the query hash keeps different
        // corridors searched from the same spot in separate entries.
        JSONObject cached = PLACE_CACHE.get(key);
        // An expired entry is not removed here; it is fetched again and overwritten below.
        if (cached != null && now - cached.optLong("at") < 10 * 60 * 1000L) {
            return cached.getJSONArray("places");
        }
        JSONArray places = null;
        // Overpass is tried only for categories 3 and 4 and only once the back-off time has
        // passed; otherwise places stays null.
        if (category >= 3 && now >= overpassRetryAt) {
            try {
                places = fetch(overpassQuery);
            } catch (Exception ignored) {
                // After a failure, Overpass is skipped for five minutes.
                overpassRetryAt = now + 5 * 60 * 1000L;
            }
        }
        if (places == null) {
            // Photon is used for the other categories and whenever
            // Overpass is skipped or fails.
            String tags = category == 0 ? "amenity:fuel"
                : category == 1 ? "shop:supermarket&osm_tag=shop:convenience"
                : category == 2 ? "amenity:restaurant&osm_tag=amenity:fast_food"
                : category == 3 ? "amenity:place_of_worship"
                : "amenity:place_of_worship&osm_tag=highway:rest_area&osm_tag=tourism:picnic_site";
            // Photon reverse search around the center with radius 50 and up to 50 results; tags
            // supplies the first osm_tag value, and any others are joined as extra osm_tag
            // parameters.
            Request request = new Request.Builder()
                .url("https://photon.komoot.io/reverse?lat=" + center.getLatitude()
                    + "&lon=" + center.getLongitude()
                    + "&radius=50&limit=50&osm_tag=" + tags)
                .header("User-Agent", "GoMarty/0.1 (+https://gomarty.example)").build();
            try (Response response = HTTP.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    throw new Exception("Nearby places are unavailable. Your route is unchanged.");
                }
                // Bodies above 2,000,000 bytes are refused rather than parsed.
                byte[] data = Streams.read(response.body().byteStream(), 2_000_001);
                if (data.length > 2_000_000) {
                    throw new Exception("Nearby response is too large");
                }
                JSONArray features = new JSONObject(new String(data, StandardCharsets.UTF_8))
                    .getJSONArray("features");
                // Each GeoJSON feature is rewritten into the shape of an Overpass element (id,
                // type, tags holding only a name, lon, lat) so callers handle both sources alike.
                // With no "center" key and no access tag, these entries always pass the callers'
                // access checks.
                places = new JSONArray();
                for (int i = 0; i < features.length(); i++) {
                    JSONObject feature = features.getJSONObject(i);
                    JSONObject properties = feature.getJSONObject("properties");
                    String name = properties.optString("name", LABELS[category]);
                    String osmValue = properties.optString("osm_value");
                    // Photon's worship tag has no religion filter. Unless the place's own name
                    // suggests a mosque, such places are dropped. Rest areas and picnic sites are kept.
                    if (category >= 3 && "place_of_worship".equals(osmValue)
                        && !properties.optString("name").toLowerCase(java.util.Locale.ROOT)
                            .matches(".*(mosque|masjid|islam|muslim).*")) {
                        continue;
                    }
                    // GeoJSON order is longitude, then latitude.
                    JSONArray coordinates = feature.getJSONObject("geometry")
                        .getJSONArray("coordinates");
                    places.put(new JSONObject()
                        .put("id", properties.optLong("osm_id"))
                        .put("type", properties.optString("osm_type"))
                        .put("tags", new JSONObject().put("name", name))
                        .put("lon", coordinates.getDouble(0))
                        .put("lat", coordinates.getDouble(1)));
                }
            }
        }
        // Photon fallback results are cached too. Putting an existing key again keeps its original
        // insertion position, so a key that is often refreshed can still be the first one evicted.
        PLACE_CACHE.put(key, new JSONObject().put("at", now).put("places", places));
        if (PLACE_CACHE.size() > 20) {
            PLACE_CACHE.remove(PLACE_CACHE.keySet().iterator().next());
        }
        return places;
    }

    // Queries a single public Overpass mirror.
    private static JSONArray fetch(String query) throws Exception {
        // Sends the query as the form field "data" and returns the "elements" array; any failure
        // throws, and lookup turns that into a five-minute back-off.
        Request request = new Request.Builder()
            .url("https://overpass.private.coffee/api/interpreter")
            .header("User-Agent", "GoMarty/0.1 (+https://gomarty.example)")
            .post(new FormBody.Builder().add("data", query).build())
            .build();
        try (Response response = HTTP.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new Exception("Nearby places are unavailable right now. Your route is unchanged.");
            }
            byte[] data = Streams.read(response.body().byteStream(), 2_000_001);
            if (data.length > 2_000_000) {
                throw new Exception("Too many nearby places. Try again farther along your route.");
            }
            JSONObject body = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // A "remark" in an Overpass reply means the query did not finish normally, so the
            // reply is treated as a failed search rather than used as a partial list.
            if (body.has("remark")) {
                throw new Exception("The nearby search timed out. Please try again.");
            }
            return body.getJSONArray("elements");
        }
    }

    /**
     * Picks a prayer stop within radius 10000 of center when there is no route. Category 4 places
     * are filtered and ranked by straight-line distance, then the three nearest are routed to in
     * turn. It returns the place, its route, distance and seconds for the shortest trip that takes
     * at most 15 minutes.
     */
    JSONObject withoutRoute(Location center) throws Exception {
        String query = query(4, "(around:10000," + center.getLatitude() + ","
            + center.getLongitude() + ")");
        JSONArray places = lookup(4, center, query);

        java.util.List<JSONObject> candidates = new java.util.ArrayList<>();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            JSONObject tags = place.optJSONObject("tags");
            // Overpass ways and relations carry their coordinates in "center"; nodes and Photon
            // entries carry lat and lon themselves.
            JSONObject point = place.has("center") ? place.getJSONObject("center") : place;
            // Places with no tags, no position, or access set to private or no are skipped.
            if (tags != null && point.has("lat") && point.has("lon")
                && !"private".equals(tags.optString("access"))
                && !"no".equals(tags.optString("access"))) {
                candidates.add(new JSONObject()
                    .put("name", tags.optString("name", tags.optString("amenity", "Mapped stopping place")))
                    .put("point", new JSONArray().put(point.getDouble("lon")).put(point.getDouble("lat")))
                    .put("rank", NavigationMath.distance(center.getLatitude(), center.getLongitude(),
                        point.getDouble("lat"), point.getDouble("lon"))));
            }
        }
        // Nearest first, so routing is spent on the closest three.
        candidates.sort((a, b) -> Double.compare(a.optDouble("rank"), b.optDouble("rank")));

        JSONObject best = null;
        double bestDuration = Double.MAX_VALUE;
        for (int i = 0; i < Math.min(3, candidates.size()); i++) {
            JSONObject candidate = candidates.get(i);
            // A routing failure drops only that candidate.
            try {
                JSONObject route = routeVia(center, new JSONArray().put(candidate));
                double duration = route.getDouble("duration");
                // 900 seconds is the 15-minute limit; a trip of exactly 900 seconds still
                // qualifies.
                if (duration < bestDuration && duration <= 15 * 60) {
                    bestDuration = duration;
                    best = new JSONObject().put("place", candidate).put("route", route)
                        .put("distance", route.getDouble("distance")).put("seconds", duration);
                }
            } catch (Exception ignored) {}
        }
        if (best == null) {
            throw new Exception("No mapped prayer stop within about 15 minutes was found nearby. "
                + "Please choose a permitted stopping place yourself.");
        }
        return best;
    }

    /**
     * Finds the best stop of a category to add before the next stop. It routes from live through
     * the remaining stops as a baseline, traces up to 50,000 of the first leg's geometry and
     * searches within 5,000 of points sampled along it. Places are ranked by StopPlan.projection
     * against that trace, and the three best are routed with the place inserted. The one with the
     * quickest first leg wins.
     */
    JSONObject find(int category, Location live, JSONObject route, int nextIndex) throws Exception {
        if (category < 0 || category >= LABELS.length) throw new Exception("Choose a stop category.");
        JSONArray remaining = remaining(route, nextIndex);
        // The cap counts only the stops still ahead, from nextIndex on.
        if (remaining.length() >= 5) throw new Exception("This route already has five remaining stops.");
        JSONObject baseline = routeVia(live, remaining);
        // Only the first leg, from the live position to the next stop, is searched along.
        JSONObject baseLeg = baseline.getJSONArray("legs").getJSONObject(0);
        JSONArray steps = baseLeg.getJSONArray("steps");
        java.util.List<double[]> path = new java.util.ArrayList<>();
        double distance = 0;
        // Both loops stop once 50,000 has built up. A point closer than 1 to the last kept point
        // is dropped, so a vertex repeated where steps meet adds nothing.
        for (int i = 0; i < steps.length() && distance < 50_000; i++) {
            JSONArray coordinates = steps.getJSONObject(i).getJSONObject("geometry")
                .getJSONArray("coordinates");
            for (int j = 0; j < coordinates.length(); j++) {
                JSONArray pair = coordinates.getJSONArray(j);
                double[] point = {pair.getDouble(0), pair.getDouble(1)};
                if (!path.isEmpty()) {
                    double[] previous = path.get(path.size() - 1);
                    double step = NavigationMath.distance(previous[1], previous[0], point[1], point[0]);
                    if (step < 1) continue;
                    distance += step;
                }
                path.add(point);
                if (distance >= 50_000) break;
            }
        }
        // Fewer than two kept points means the leg is too short to search along.
        if (path.size() < 2) throw new Exception("You are near your next stop. Try after reaching it.");

        // Builds one around clause with radius 5000 and a list of latitude,longitude points.
        // sampled starts at 1,000, so the first point is always included. After that, a point is
        // added each time 1,000 has built up since the last one, plus the final point. Example:
        // cumulative positions 0, 400, 900, 1300 and 2500 keep 0, 1300 and 2500.
        String around = "(around:5000";
        double sampled = 1_000;
        double[] previous = null;
        for (int i = 0; i < path.size(); i++) {
            double[] point = path.get(i);
            if (previous != null) sampled += NavigationMath.distance(previous[1], previous[0],
                point[1], point[0]);
            if (sampled >= 1_000 || i == path.size() - 1) {
                // Overpass takes latitude before longitude, the reverse of path's pairs.
                around += "," + point[1] + "," + point[0];
                sampled = 0;
            }
            previous = point;
        }
        around += ")";
        String query = query(category, around);
        // The cache key uses the live position, so different corridors are told apart only by the
        // query hash.
        JSONArray places = lookup(category, live, query);
        double[][] polyline = path.toArray(new double[0][]);
        java.util.List<JSONObject> candidates = new java.util.ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            JSONObject tags = place.optJSONObject("tags");
            JSONObject point = place.has("center") ? place.getJSONObject("center") : place;
            if (tags == null || !point.has("lat") || !point.has("lon")) continue;
            if ("private".equals(tags.optString("access")) || "no".equals(tags.optString("access"))) continue;
            double lat = point.getDouble("lat"), lon = point.getDouble("lon");
            // A place is kept only if match[0] is at most 5,000 and match[1] at least 20.
            double[] match = StopPlan.projection(lon, lat, polyline);
            if (match[0] > 5_000 || match[1] < 20) continue;
            String name = tags.optString("name", tags.optString("brand", LABELS[category]));
            // Places with the same name at the same rounded spot are kept once; coordinates are
            // rounded to a ten-thousandth of a degree, so 43.65432 becomes 436543. rank is
            // match[1] plus twice match[0], and lowest sorts first.
            String id = name + Math.round(lat * 10000) + "," + Math.round(lon * 10000);
            if (seen.add(id)) candidates.add(new JSONObject()
                .put("name", name).put("point", new JSONArray().put(lon).put(lat))
                .put("rank", match[1] + match[0] * 2)
                .put("osm", place.optString("type") + "/" + place.optLong("id")));
        }
        candidates.sort((a, b) -> Double.compare(a.optDouble("rank"), b.optDouble("rank")));
        JSONObject best = null;
        double bestDuration = Double.MAX_VALUE;
        for (int i = 0; i < Math.min(3, candidates.size()); i++) {
            JSONObject candidate = candidates.get(i);
            JSONObject testRoute;
            try {
                // A candidate whose route request fails is skipped.
                testRoute = routeVia(live, insert(route, nextIndex, candidate));
            } catch (Exception ignored) {
                continue;
            }
            JSONObject testLeg = testRoute.getJSONArray("legs").getJSONObject(0);
            // Candidates are compared by the duration of the new route's first leg, not the whole
            // route.
            double duration = testLeg.getDouble("duration");
            if (category == 4 && duration > 15 * 60) continue;
            if (duration < bestDuration) {
                bestDuration = duration;
                // extraDistance and extraSeconds come from StopPlan.extra applied to the whole new
                // route and the baseline.
                best = new JSONObject().put("place", candidate)
                    .put("distance", testLeg.getDouble("distance"))
                    .put("seconds", duration)
                    .put("extraDistance", StopPlan.extra(
                        testRoute.getDouble("distance"),
                        baseline.getDouble("distance")))
                    .put("extraSeconds", StopPlan.extra(
                        testRoute.getDouble("duration"),
                        baseline.getDouble("duration")));
            }
        }
        // Prayer stops get their own message because candidates may have been rejected by the
        // 15-minute limit rather than missing.
        if (best == null && category == 4) {
            throw new Exception("No mapped prayer stop within about 15 minutes was found along your next leg. "
                + "Your route is unchanged.");
        }
        if (best != null) return best;
        throw new Exception("No reachable " + LABELS[category].toLowerCase(java.util.Locale.CANADA)
            + " found within 5 km of the next 50 km of your route. Your route is unchanged.");
    }
}
