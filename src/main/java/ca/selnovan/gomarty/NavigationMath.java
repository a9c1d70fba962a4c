/*
 * Static navigation helpers. They give haversine distances on a mean Earth radius and project a
 * point onto a road segment using a flat local approximation. They also turn an OSRM step's type,
 * modifier, street name and exit number into a lower-case spoken phrase. Nothing holds state.
 */
package ca.selnovan.gomarty;

final class NavigationMath {
    /**
     * The Earth's mean radius in metres, used by every distance in this class.
     */
    private static final double EARTH_RADIUS = 6_371_008.8;
    private static final String[] ORDINALS = {
        "first", "second", "third", "fourth", "fifth", "sixth", "seventh", "eighth", "ninth", "tenth"
    };

    private NavigationMath() {}

    /** Great-circle distance in metres (haversine). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        // min(1, …) stops rounding from pushing sqrt(h) just past 1, where asin would return NaN.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Metres from the point to the segment AB, clamped at its ends. */
    static double segmentDistance(double lat, double lon, double aLat, double aLon, double bLat, double bLon) {
        double t = fraction(lat, lon, aLat, aLon, bLat, bLon);
        // The closest point is interpolated in degrees at fraction t, and its distance is then
        // measured with haversine.
        return distance(lat, lon, aLat + (bLat - aLat) * t, aLon + (bLon - aLon) * t);
    }

    /**
     * Where the point projects onto AB, from 0 at A to 1 at B, on a local flat projection that is
     * accurate for road segments.
     */
    static double fraction(double lat, double lon, double aLat, double aLon, double bLat, double bLon) {
        // Longitude differences are scaled by cos(lat) so both axes measure alike. At latitude 60
        // a degree of longitude counts as 0.5.
        double scale = Math.cos(Math.toRadians(lat));
        double bx = (bLon - aLon) * scale, by = bLat - aLat;
        double px = (lon - aLon) * scale, py = lat - aLat;
        double length = bx * bx + by * by;
        // A zero-length segment gives 0, which is point A. Other results are clamped so the
        // projection never falls beyond A or B.
        return length == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / length));
    }

    /**
     * The spoken instruction for an OSRM manoeuvre. It follows "In 300 metres, " and "Now, ", so
     * it starts in lower case.
     */
    static String instruction(String type, String modifier, String name, int exit) {
        String onto = name == null || name.isEmpty() ? "" : " onto " + name;
        String side = modifier == null || modifier.isEmpty() ? "" : " " + modifier;
        // A U-turn overrides every type except depart and arrive.
        if ("uturn".equals(modifier) && !"arrive".equals(type) && !"depart".equals(type)) {
            return "make a U-turn" + onto;
        }
        switch (type == null ? "" : type) {
            case "depart":
                return name == null || name.isEmpty() ? "head out on your route" : "head out on " + name;
            case "arrive":
                return "arrive at your destination"
                    + (modifier != null && modifier.contains("left") ? ", on the left"
                        : modifier != null && modifier.contains("right") ? ", on the right" : "");
            case "merge":
                return "merge" + side + onto;
            case "on ramp":
                return "take the ramp" + (side.isEmpty() ? "" : " on the" + side) + onto;
            case "off ramp":
                return "take the exit" + (side.isEmpty() ? "" : " on the" + side) + onto;
            case "fork":
                return "keep" + side + " at the fork" + onto;
            case "end of road":
                return "at the end of the road, turn" + side + onto;
            case "roundabout":
            case "rotary":
            case "roundabout turn":
            case "exit roundabout":
            case "exit rotary":
                String place = type.contains("rotary") ? "the traffic circle" : "the roundabout";
                return exit > 0
                    ? "at " + place + ", take the " + (exit <= ORDINALS.length ? ORDINALS[exit - 1] : exit + "th")
                        + " exit" + onto
                    : "enter " + place + onto;
            case "new name":
            case "continue":
                // A "straight" modifier is dropped: continue with "straight" onto Elm gives
                // "continue onto Elm", while "slight left" gives "continue slight left onto Elm".
                return "continue" + ("straight".equals(modifier) || side.isEmpty() ? "" : side) + onto;
            default:
                // For example, type "turn", modifier "left" and name "Main St" give "turn left
                // onto Main St". With no modifier the result is "continue".
                return "straight".equals(modifier) || side.isEmpty() ? "continue" + onto : "turn" + side + onto;
        }
    }
}
