/*
 * Checks NearbyStops against the places handed to host. routeVia builds a route from a start
 * through stops. find(category, position, route, leg) picks a stop along a leg and reports its
 * distance and added cost. withoutRoute picks a prayer stop when no route exists. In these tests
 * category 0 finds fuel, 1 groceries, 3 prayer places, and 5 is refused.
 */
package ca.selnovan.gomarty;

import static ca.selnovan.gomarty.TestSupport.*;
import static org.junit.Assert.*;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NearbyStopsTest {
    private static Location east(double north, double metres) {
        // Converts metres north and east into degrees, dividing the east offset by cos(latitude)
        // because a degree of longitude narrows away from the equator.
        return fix(LAT + north * METRE, LON + metres * METRE / Math.cos(Math.toRadians(LAT)));
    }

    private static String name(JSONObject found) throws Exception {
        return found.getJSONObject("place").getString("name");
    }

    private static String refusal(ThrowingRunnable search) {
        // Returns the message of whatever exception the search throws; the test fails if none is
        // thrown.
        return assertThrows(Exception.class, search).getMessage();
    }

    @Test public void findsTheBestStopAlongTheNextLeg() throws Exception {
        // Behind Fuel lies south of the start, Far Fuel 3 km off to the east, and Near Fuel 150 m
        // east; the leg heads north.
        host(new JSONArray()
            .put(place(1, east(-500, 0), "amenity", "fuel", "name", "Behind Fuel"))
            .put(place(2, east(1500, 3000), "amenity", "fuel", "name", "Far Fuel"))
            .put(place(3, east(1500, 150), "amenity", "fuel", "name", "Near Fuel"))
            .put(place(4, east(1000, 100), "amenity", "place_of_worship", "religion", "christian", "name", "St. Paul"))
            .put(place(5, east(2500, 200), "amenity", "place_of_worship", "religion", "muslim", "name", "Al-Noor Centre")),
            new JSONArray(), new JSONArray());
        NearbyStops nearby = new NearbyStops(app());
        JSONObject route = nearby.routeVia(north(0), new JSONArray().put(stop(north(5000))));
        JSONObject gas = nearby.find(0, north(0), route, 0);
        assertEquals("Near Fuel", name(gas));
        // The straight-line distance is hypot(1500, 150) ≈ 1507.5 m, checked within 10 m.
        assertEquals(1507, gas.getDouble("distance"), 10);
        // The detour must add both metres and seconds.
        assertTrue(gas.getDouble("extraDistance") > 0 && gas.getDouble("extraSeconds") > 0);
        // Only Overpass knows the religion, and this name says nothing of it.
        JSONObject mosque = nearby.find(3, north(0), route, 0);
        assertEquals("Al-Noor Centre", name(mosque));
        // The place with id 5 keeps its OpenStreetMap reference as node/5.
        assertEquals("node/5", mosque.getJSONObject("place").getString("osm"));
    }

    @Test public void photonOffersOnlyPlacesNamedAsMosques() throws Exception {
        host(new JSONArray()
            .put(place(1, east(6000, 100), "amenity", "place_of_worship", "religion", "christian"))
            .put(place(2, east(7000, 100), "amenity", "place_of_worship", "name", "Masjid Noor")),
            new JSONArray(), new JSONArray());
        NearbyStops nearby = new NearbyStops(app());
        JSONObject route = nearby.routeVia(north(5000), new JSONArray().put(stop(north(9000))));
        // Overpass failed a moment ago, so Photon answers alone.
        java.lang.reflect.Field retry = NearbyStops.class.getDeclaredField("overpassRetryAt");
        retry.setAccessible(true);
        // overpassRetryAt is static, so it is set to its maximum here and reset in finally,
        // keeping other tests unaffected.
        retry.setLong(null, Long.MAX_VALUE);
        try {
            // The Christian place has no name, and Masjid Noor carries no religion tag, so only a
            // name marking it as a mosque can qualify.
            assertEquals("Masjid Noor", name(nearby.find(3, north(5000), route, 0)));
        } finally {
            retry.setLong(null, 0);
        }
    }

    @Test public void refusesWhatCannotBeSearched() throws Exception {
        host(new JSONArray(), new JSONArray(), new JSONArray());
        NearbyStops nearby = new NearbyStops(app());
        JSONArray five = new JSONArray();
        for (int i = 1; i <= 5; i++) five.put(stop(north(i * 1000)));
        JSONObject full = new JSONObject().put("_stops", five);
        // The same full route gives the category and leg messages in the next two lines, so those
        // checks come before the five-stop limit.
        assertEquals("This route already has five remaining stops.", refusal(() -> nearby.find(0, north(0), full, 0)));
        assertEquals("Choose a stop category.", refusal(() -> nearby.find(5, north(0), full, 0)));
        assertEquals("Your route has changed. Search again.", refusal(() -> nearby.find(0, north(0), full, 5)));
        JSONObject route = nearby.routeVia(north(0), new JSONArray().put(stop(north(5000))));
        // The groceries search finds no place at all and reports the search radius and how far
        // along the route it looked.
        assertEquals("No reachable groceries found within 5 km of the next 50 km of your route. Your route is unchanged.",
            refusal(() -> nearby.find(1, north(0), route, 0)));
    }

    @Test public void prayerStopWithoutRouteIsTheNearestWithinFifteenMinutes() throws Exception {
        // Here is 20 km north, remote 60 km north; the nearest place to remote is Distant Masjid,
        // 14 km away.
        Location here = east(20_000, 0), remote = east(60_000, 0);
        host(new JSONArray()
            .put(place(1, east(20_500, 0), "highway", "rest_area", "access", "private", "name", "Private Rest"))
            .put(place(2, east(23_000, 0), "amenity", "place_of_worship", "religion", "muslim", "name", "Masjid Two"))
            .put(place(3, east(21_500, 0), "tourism", "picnic_site", "name", "Picnic Park"))
            .put(place(4, east(74_000, 0), "amenity", "place_of_worship", "religion", "muslim", "name", "Distant Masjid")),
            new JSONArray(), new JSONArray());
        NearbyStops nearby = new NearbyStops(app());
        JSONObject best = nearby.withoutRoute(here);
        // The private rest area 500 m away is passed over, and Picnic Park at 1.5 km beats Masjid
        // Two at 3 km.
        assertEquals("Picnic Park", name(best));
        assertEquals(1500, best.getJSONObject("route").getDouble("distance"), 5);
        assertEquals("No mapped prayer stop within about 15 minutes was found nearby. "
            + "Please choose a permitted stopping place yourself.", refusal(() -> nearby.withoutRoute(remote)));
    }
}
