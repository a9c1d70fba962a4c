package ca.selnovan.gomarty;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class StopPlan {
    private StopPlan() {}

    /**
     * The stops still ahead with the new place first: place, then stops[currentStop..]. Stop 0 of
     * the result is the leg that is driven next.
     */
    static List<JSONObject> insert(List<JSONObject> stops, int currentStop, JSONObject place) throws Exception {
        if (currentStop < 0 || currentStop >= stops.size()) {
            throw new Exception("Your route has changed. Search again.");
        }
        List<JSONObject> plan = new ArrayList<>();
        plan.add(place);
        plan.addAll(stops.subList(currentStop, stops.size()));
        return plan;
    }

    /**
     * {metres from the polyline, metres along it from its start to the nearest point}. Polyline
     * points are {lon, lat}.
     */
    static double[] projection(double lon, double lat, double[][] polyline) {
        double best = Double.MAX_VALUE, along = 0, walked = 0;
        for (int i = 0; i + 1 < polyline.length; i++) {
            double[] a = polyline[i], b = polyline[i + 1];
            double t = NavigationMath.fraction(lat, lon, a[1], a[0], b[1], b[0]);
            double pLat = a[1] + (b[1] - a[1]) * t, pLon = a[0] + (b[0] - a[0]) * t;
            double offset = NavigationMath.distance(lat, lon, pLat, pLon);
            if (offset < best) {
                best = offset;
                along = walked + NavigationMath.distance(a[1], a[0], pLat, pLon);
            }
            walked += NavigationMath.distance(a[1], a[0], b[1], b[0]);
        }
        return new double[] {best, along};
    }

    /** The added distance or time of a route with the stop, never below 0. */
    static double extra(double withStop, double baseline) {
        return Math.max(0, withStop - baseline);
    }
}
