/*
 * Runs NavigationService under Robolectric along a route that NearbyStops.routeVia builds and that
 * is written to active-route.json, then feeds GPS positions one simulated second apart. The test
 * reads the service's static fields latest, currentRoute, routeRevision and active to check what
 * it shows, spoken() to check what it says, and the controller to check whether it stopped itself.
 * start saves a route and sends an empty start command. command creates the service and completes
 * its speech setup on first use; after that it sends further start commands to the same instance,
 * and then drains the main looper.
 */
package ca.selnovan.gomarty;

import static ca.selnovan.gomarty.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class NavigationServiceTest {
    private ServiceController<NavigationService> drive;

    @After public void end() {
        if (drive != null) drive.destroy();
    }

    /** Saves the stand-in's route from the start through the stops, then starts the drive. */
    private NavigationService start(Location... stops) throws Exception {
        // Calling start during a drive overwrites the saved route and sends another start command
        // to the running service, which is how the tests switch to a new route.
        JSONArray list = new JSONArray();
        for (Location stop : stops) list.put(stop(stop));
        JSONObject route = new NearbyStops(app()).routeVia(north(0), list);
        try (FileOutputStream out = app().openFileOutput("active-route.json", Context.MODE_PRIVATE)) {
            out.write(route.toString().getBytes(StandardCharsets.UTF_8));
        }
        return command(new Intent());
    }

    /**
     * Only the first call creates the service and uses start id 1; every later command reuses the
     * instance with start id 2.
     */
    private NavigationService command(Intent intent) {
        if (drive == null) {
            drive = Robolectric.buildService(NavigationService.class, intent).create().startCommand(0, 1);
            shadowOf(voice()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        } else {
            drive.withIntent(intent).startCommand(0, 2);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return drive.get();
    }

    private static String state() {
        // optString yields an empty string when latest has no instruction yet.
        return NavigationService.latest.optString("instruction");
    }

    private static void next(Location fix) {
        // Advancing the main-looper clock by a second runs any task due in that second before the
        // next position is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        gps(fix);
    }

    @Test public void guidesAlongTheRouteToArrival() throws Exception {
        host(new JSONArray(), new JSONArray(), new JSONArray());
        NavigationService service = start(north(2000));
        assertEquals(List.of("Starting your route to your destination. About 2 minutes, 2 kilometres. Let's go."), spoken());
        // Before any position arrives, the state reports lost GPS.
        assertEquals("GPS signal lost — directions paused", state());
        Location vague = north(100);
        // A position with 100 m accuracy is rejected, so guidance keeps waiting.
        vague.setAccuracy(100);
        next(vague);
        assertEquals("Waiting for a more accurate GPS signal", state());
        // At 1500 m along a 2000 m route, 500 m remain; this is checked within 2 m.
        next(north(1500));
        assertEquals("500 m · arrive at your destination", state());
        assertEquals(500, NavigationService.latest.getDouble("remainingMeters"), 2);
        next(north(1850));
        next(north(1990));
        // Prompts come at 500 m and at 150 m remaining; the position 10 m short yields both the
        // "Now" prompt and the arrival message.
        assertEquals(List.of("Starting your route to your destination. About 2 minutes, 2 kilometres. Let's go.",
            "In 500 metres, arrive at your destination", "In 150 metres, arrive at your destination",
            "Now, arrive at your destination", "You have arrived. Thanks for driving with Go Marty."), spoken());
        assertEquals("You have arrived", state());
        next(north(1995));
        // A further position after arrival does not repeat the arrival message.
        assertEquals(1, Collections.frequency(spoken(), "You have arrived. Thanks for driving with Go Marty."));
        // A new route started after arrival keeps the same service running: five idle seconds do
        // not stop it, but arriving 10 m short of 3000 m and five more seconds do.
        start(north(3000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(shadowOf(service).isStoppedBySelf());
        next(north(1500));
        next(north(2990));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void fourOffRouteFixesRerouteThroughTheRemainingStops() throws Exception {
        host(new JSONArray(), new JSONArray(), new JSONArray());
        start(north(1000), north(3000));
        long revision = NavigationService.routeRevision;
        // 500 m north and 200 m east of the start; the metres east are divided by cos(latitude)
        // because a degree of longitude is shorter away from the equator.
        Location off = fix(LAT + 500 * METRE, LON + 200 * METRE / Math.cos(Math.toRadians(LAT)));
        // Three off-route positions only warn; the fourth starts the reroute.
        for (int i = 0; i < 3; i++) next(off);
        assertFalse(spoken().contains("Recalculating your route."));
        assertEquals("Off route — finding a safe route back", state());
        next(off);
        await(() -> spoken().contains("Your new route is ready."));
        assertTrue(spoken().contains("Recalculating your route."));
        JSONObject route = NavigationService.currentRoute;
        assertEquals(revision + 1, NavigationService.routeRevision);
        // The new geometry begins at the off-route position, since index 0 of a coordinate is its
        // longitude.
        assertEquals(off.getLongitude(), route.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0).getDouble(0), 1e-9);
        // Neither stop has been reached, so the new route still passes through both.
        assertEquals(2, route.getJSONArray("_stops").length());
    }

    @Test public void rerouteAnsweredAfterANewRouteStartedIsDropped() throws Exception {
        host(new JSONArray(), new JSONArray(), new JSONArray());
        start(north(1000), north(3000));
        Location off = fix(LAT + 500 * METRE, LON + 200 * METRE / Math.cos(Math.toRadians(LAT)));
        for (int i = 0; i < 4; i++) next(off);
        // Waits for the reroute answer to be posted back to the main looper, giving up after 500
        // polls of 20 ms.
        for (int i = 0; shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            assertTrue("Timed out", i < 500);
            Thread.sleep(20);
        }
        // The new start command runs before the looper is drained, so the pending reroute answer
        // is handled after a newer route is active and is ignored.
        start(north(5000));
        assertEquals(1, NavigationService.currentRoute.getJSONArray("_stops").length());
        assertFalse(spoken().contains("Your new route is ready."));
    }

    @Config(shadows = ToneTrack.class)
    @Test public void policeReportPlaysTheToneThenTheWarning() throws Exception {
        host(new JSONArray(), new JSONArray().put(report("p1", "police", north(900), 3600)), new JSONArray());
        start(north(3000));
        next(north(0));
        // Waits until the tone shadow has recorded the expected number written; speech is stopped
        // while the tone plays.
        await(() -> ToneTrack.written == 9600);
        assertTrue(shadowOf(voice()).isStopped());
        assertFalse(spoken().contains("Police reported ahead. Please bring yourself to a legal speed."));
        // The warning is spoken only after another 430 ms of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(430));
        assertTrue(spoken().contains("Police reported ahead. Please bring yourself to a legal speed."));
    }

    @Test public void communityReportAheadIsSpokenOnce() throws Exception {
        // The hazard report expired a minute ago and is never spoken; the crash report at 650 m is
        // spoken as about 600 metres.
        host(new JSONArray(), new JSONArray()
            .put(report("old", "hazard", north(300), -60))
            .put(report("c1", "crash", north(650), 3600)), new JSONArray());
        start(north(3000));
        next(north(0));
        String words = "Community report: crash ahead, about 600 metres. This report is unverified.";
        await(() -> spoken().contains(words));
        // Another position 20 m on does not repeat the warning.
        next(north(20));
        assertEquals(1, Collections.frequency(spoken(), words));
        assertFalse(spoken().toString().contains("hazard"));
    }

    private static JSONObject report(String id, String type, Location at, long expiresIn) throws Exception {
        // expires_at is in Unix seconds; a negative expiresIn gives a report that has already
        // expired.
        return new JSONObject().put("id", id).put("type", type).put("lat", at.getLatitude())
            .put("lon", at.getLongitude()).put("expires_at", System.currentTimeMillis() / 1000 + expiresIn);
    }

    @Test public void controlsSpeakMuteRepeatAndEndTheDrive() throws Exception {
        host(new JSONArray(), new JSONArray(), new JSONArray());
        NavigationService service = start(north(2000));
        command(new Intent().setAction("SAY").putExtra("words", "Gas ahead"));
        // With no position yet, REPEAT speaks the GPS-unavailable message.
        command(new Intent().setAction("REPEAT"));
        assertTrue(spoken().containsAll(List.of("Gas ahead", "GPS signal is unavailable. Directions are paused.")));
        // The muted preference is written before MUTE is sent, and the service then reports muted
        // and drops later SAY words.
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("muted", true).commit();
        command(new Intent().setAction("MUTE"));
        command(new Intent().setAction("SAY").putExtra("words", "Muted words"));
        assertTrue(NavigationService.latest.getBoolean("muted"));
        assertFalse(spoken().contains("Muted words"));
        command(new Intent().setAction("STOP"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroying the service by hand and clearing the field keeps end() from destroying it a
        // second time; destruction clears active, sets "Drive ended" and removes the notification.
        drive.destroy();
        drive = null;
        assertFalse(NavigationService.active);
        assertEquals("Drive ended", state());
        assertEquals(0, shadowOf(app().getSystemService(NotificationManager.class)).size());
    }

    @Test public void startFailsWithoutRouteOrPermission() throws Exception {
        host(new JSONArray(), new JSONArray(), new JSONArray());
        // No active-route.json has been written yet, so the start fails and the service stops
        // itself.
        command(new Intent());
        assertTrue(state().startsWith("Navigation could not start: "));
        assertTrue(shadowOf(drive.get()).isStoppedBySelf());
        drive.destroy();
        drive = null;
        // With precise location denied, a saved route still fails to start, with a permission
        // message.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(north(2000));
        assertEquals("Navigation could not start: Precise location permission is required.", state());
    }

    @Test public void addStopRebuildsTheRouteThroughThePlace() throws Exception {
        host(new JSONArray(), new JSONArray(), new JSONArray());
        start(north(3000));
        next(north(0));
        // A place 1000 m north and 0.003 degrees east of the start, named so it can be found in
        // the rebuilt route.
        JSONObject place = stop(fix(LAT + 1000 * METRE, LON + 0.003)).put("name", "Queen Fuel");
        long revision = NavigationService.routeRevision;
        Intent add = new Intent().setAction("ADD_STOP").putExtra("place", place.toString()).putExtra("leg", 0);
        // An intent carrying an older revision is refused aloud and leaves the route alone.
        command(new Intent(add).putExtra("revision", revision - 1));
        assertEquals("Your route is changing. Please search for the stop again.", spoken().get(spoken().size() - 1));
        command(new Intent(add).putExtra("revision", revision));
        await(() -> spoken().contains(
            "Stop added. Heading to Queen Fuel, then continuing to your remaining destinations."));
        JSONArray stops = NavigationService.currentRoute.getJSONArray("_stops");
        // The place is put ahead of the remaining stop, giving two stops.
        assertEquals("Queen Fuel", stops.getJSONObject(0).getString("name"));
        assertEquals(2, stops.length());
        // Exactly one backup copy of the previous route file is kept.
        assertEquals(1, app().getFilesDir().list((dir, name) -> name.startsWith("active-route.json.backup-")).length);
        assertEquals("Stop added. Follow the updated route.", state());
    }
}
