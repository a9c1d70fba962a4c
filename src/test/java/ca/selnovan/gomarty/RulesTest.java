/*
 * Plain JUnit checks of pure helpers, with no Android runtime: NavigationMath distances and spoken
 * manoeuvres, StopPlan stop insertion, projection and extra cost, the byte limit of Streams.read,
 * and how PrayerClock parses times and judges them due.
 */
package ca.selnovan.gomarty;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class RulesTest {
    /**
     * Degrees of latitude per metre on a sphere of radius 6371 km, where one degree spans about
     * 111195 m.
     */
    private static final double METRE = 1 / 111_195.0;

    @Test public void distancesOnKnownPoints() {
        assertEquals(111_195, NavigationMath.distance(0, 0, 1, 0), 1);
        assertEquals(504_000, NavigationMath.distance(43.6532, -79.3832, 45.5019, -73.5674), 2_000);
        // Segment due north from (0, 0) to 1000 m: a point 50 m east of its middle, then beyond each end.
        double east = 50 * METRE;
        // From the midpoint, the nearest point is straight across at 50 m; past either end it is
        // that end, giving hypot(200, 50) ≈ 206.2 m and hypot(300, 50) ≈ 304.1 m.
        assertEquals(50, NavigationMath.segmentDistance(500 * METRE, east, 0, 0, 1000 * METRE, 0), 0.1);
        assertEquals(Math.hypot(200, 50), NavigationMath.segmentDistance(-200 * METRE, east, 0, 0, 1000 * METRE, 0), 0.1);
        assertEquals(Math.hypot(300, 50), NavigationMath.segmentDistance(1300 * METRE, east, 0, 0, 1000 * METRE, 0), 0.1);
    }

    @Test public void instructionsNameTheManoeuvreAndTheRoad() {
        // An empty or null road name drops the "onto" part, "uturn" becomes "make a U-turn", and
        // "rotary" is spoken as a traffic circle.
        assertEquals("turn left onto King Street", NavigationMath.instruction("turn", "left", "King Street", 0));
        assertEquals("turn sharp right", NavigationMath.instruction("turn", "sharp right", "", 0));
        assertEquals("make a U-turn onto Bay Street", NavigationMath.instruction("turn", "uturn", "Bay Street", 0));
        assertEquals("continue onto Yonge Street", NavigationMath.instruction("new name", "straight", "Yonge Street", 0));
        assertEquals("head out on Front Street", NavigationMath.instruction("depart", "", "Front Street", 0));
        assertEquals("arrive at your destination, on the right", NavigationMath.instruction("arrive", "right", "", 0));
        assertEquals("merge left onto Highway 401", NavigationMath.instruction("merge", "left", "Highway 401", 0));
        assertEquals("take the ramp on the slight right onto Gardiner Expressway",
            NavigationMath.instruction("on ramp", "slight right", "Gardiner Expressway", 0));
        assertEquals("take the exit on the right", NavigationMath.instruction("off ramp", "right", "", 0));
        assertEquals("keep slight left at the fork", NavigationMath.instruction("fork", "slight left", null, 0));
        assertEquals("at the end of the road, turn right onto Queen Street",
            NavigationMath.instruction("end of road", "right", "Queen Street", 0));
        assertEquals("continue", NavigationMath.instruction("continue", "straight", "", 0));
        // Exit 3 is spelled out as "third", exit 12 becomes "12th", and exit 0 gives only "enter
        // the roundabout".
        assertEquals("at the roundabout, take the third exit onto Spadina Crescent",
            NavigationMath.instruction("roundabout", "right", "Spadina Crescent", 3));
        assertEquals("at the traffic circle, take the 12th exit", NavigationMath.instruction("rotary", "", "", 12));
        assertEquals("enter the roundabout", NavigationMath.instruction("roundabout", "", "", 0));
    }

    @Test public void stopPlanInsertsProjectsAndCountsExtras() throws Exception {
        JSONObject a = new JSONObject().put("name", "A"), b = new JSONObject().put("name", "B"),
            c = new JSONObject().put("name", "C"), place = new JSONObject().put("name", "Gas");
        // Inserting at index 1 drops the stops before it and puts the place first; index -1 and
        // index 3, the list size, are both refused.
        assertEquals(List.of(place, b, c), StopPlan.insert(List.of(a, b, c), 1, place));
        for (int outside : new int[] {-1, 3}) {
            try {
                StopPlan.insert(List.of(a, b, c), outside, place);
                fail("index " + outside);
            } catch (Exception e) {
                assertEquals("Your route has changed. Search again.", e.getMessage());
            }
        }
        // An L-shaped line: 1000 m north, then 1000 m east; the point lies 100 m off its second leg.
        double east = 1 / (111_195.0 * Math.cos(Math.toRadians(1000 * METRE)));
        double[][] line = {{0, 0}, {0, 1000 * METRE}, {1000 * east, 1000 * METRE}};
        // match[0] is the distance off the line, 100 m; match[1] is the distance along it, 1000 m
        // of the first leg plus 400 m of the second.
        double[] match = StopPlan.projection(400 * east, 1100 * METRE, line);
        assertEquals(100, match[0], 0.5);
        assertEquals(1400, match[1], 0.5);
        // extra returns the difference from the base, and 0 when the new value is smaller.
        assertEquals(120, StopPlan.extra(1120, 1000), 0);
        assertEquals(0, StopPlan.extra(950, 1000), 0);
    }

    @Test public void streamsStopAtTheLimit() throws Exception {
        byte[] body = new byte[20_000];
        // A limit of the maximum plus one: 20,000 bytes under 20,001 come back whole, while 10,001
        // bytes show that a 10,000-byte maximum was passed.
        assertEquals(20_000, Streams.read(new ByteArrayInputStream(body), 20_001).length);
        assertEquals(10_001, Streams.read(new ByteArrayInputStream(body), 10_001).length);
    }

    @Test public void prayerClockRules() {
        assertEquals(1_797_440_400_000L, PrayerClock.epoch("2026-12-16T12:00-05:00", "America/Toronto", 0));
        // The last argument adds minutes, so 60 adds 3,600,000 ms.
        assertEquals(1_797_440_400_000L + 3_600_000, PrayerClock.epoch("2026-12-16T12:00-05:00", "America/Toronto", 60));
        // An offset of -04:00 does not match Toronto in December, which is -05:00, and 61 minutes
        // is out of range; both are refused with a message starting "Prayer".
        for (String[] wrong : new String[][] {{"2026-12-16T12:00-04:00", "0"}, {"2026-12-16T12:00-05:00", "61"}}) {
            try {
                PrayerClock.epoch(wrong[0], "America/Toronto", Integer.parseInt(wrong[1]));
                fail(wrong[0]);
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().startsWith("Prayer"));
            }
        }
        long at = 1_797_440_400_000L;
        // A time is due from 2,000 ms before it until just under 900,000 ms, fifteen minutes,
        // after it.
        assertFalse(PrayerClock.due(at, at - 2_001));
        assertTrue(PrayerClock.due(at, at - 2_000));
        assertTrue(PrayerClock.due(at, at + 899_999));
        assertFalse(PrayerClock.due(at, at + 900_000));
    }
}
