/*
 * Exercises NativeActivity under Robolectric through its buttons, checking the status text, the
 * saved route file, and the services and intents the screen starts. Each test hands places and
 * weather lists to host, builds the activity, feeds GPS positions with gps, and presses buttons
 * found by their label. When a drive starts, runDrive takes the NavigationService intent the
 * screen queued, creates and starts that service, and completes its speech setup so spoken words
 * can be checked. The service controller is kept in a field so end() can destroy it after each
 * test.
 */
package ca.selnovan.gomarty;

import static ca.selnovan.gomarty.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativeActivityTest {
    private NativeActivity screen;
    private ServiceController<NavigationService> drive;

    @After public void end() {
        if (drive != null) drive.destroy();
    }

    /**
     * The middle host list is always empty here, so these screen tests run with no community
     * reports. setup() takes the activity through create, start and resume before any view is
     * looked up.
     */
    private void open(JSONArray places, JSONArray weather) throws Exception {
        host(places, new JSONArray(), weather);
        screen = Robolectric.buildActivity(NativeActivity.class).setup().get();
    }

    private String status() {
        return ((TextView) screen.findViewById(R.id.status)).getText().toString();
    }

    /**
     * find returns null when no Button carries exactly this text, so a missing button fails inside
     * click on getVisibility.
     */
    private void click(String label) {
        click(find(screen.findViewById(R.id.root), label));
    }

    private static void click(View button) {
        // performClick alone fires the listener even on a hidden view, so this check makes the
        // test fail when the screen has hidden the button a user would press.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
    }

    /**
     * Depth-first search: a view is tested before its children, and the first match in child order
     * wins, so duplicate labels resolve to the earliest one in the tree. A non-group view skips
     * the loop because its condition fails at once, and falls through to null.
     */
    private static View find(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The screen writes active-route.json when a drive starts; NavigationServiceTest writes the
     * same file before starting the service.
     */
    private static JSONObject savedRoute() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(
            new File(app().getFilesDir(), "active-route.json").toPath()), StandardCharsets.UTF_8));
    }

    /** Runs the drive the screen started, as Android would. */
    private void runDrive() throws Exception {
        // getNextStartedService removes the intent it returns, so a later call sees the next
        // start, or null.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(NavigationService.class.getName(), started.getComponent().getClassName());
        drive = Robolectric.buildService(NavigationService.class, started).create().startCommand(0, 1);
        // Robolectric does not finish TextToSpeech setup by itself, so the listener is called with
        // SUCCESS before any speech is checked.
        shadowOf(voice()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Three presses of Drive: with no stops the format hint appears and no service starts; with
     * two typed stops but no position the screen waits for GPS; after a position it builds and
     * saves the route.
     */
    @Test public void typedStopsStartADrive() throws Exception {
        open(new JSONArray(), new JSONArray());
        EditText stops = screen.findViewById(R.id.stops);
        click("Drive");
        assertEquals("Type each stop as lat,lon, separated by ;", status());
        assertNull(shadowOf(app()).getNextStartedService());
        stops.setText("43.6622, -79.3832; 43.6712,-79.3832");
        click("Drive");
        assertEquals("Waiting for your GPS position…", status());
        gps(north(0));
        click("Drive");
        // The status changes only after the route has been built, so the test polls for it rather
        // than asserting at once.
        await(() -> status().equals("Drive started"));
        JSONObject route = savedRoute();
        // Both typed stops are kept, and there is one leg per stop: start to first stop, then
        // first stop to second.
        assertEquals(2, route.getJSONArray("_stops").length());
        assertEquals(2, route.getJSONArray("legs").length());
        JSONArray line = route.getJSONObject("geometry").getJSONArray("coordinates");
        // Coordinates are in longitude, latitude order, so index 1 of the last point is the second
        // stop's latitude, 43.6712.
        assertEquals(43.6712, line.getJSONArray(line.length() - 1).getDouble(1), 1e-9);
        runDrive();
        assertTrue(NavigationService.active);
        assertEquals("Go Marty · Navigation active",
            shadowOf(shadowOf(drive.get()).getLastForegroundNotification()).getContentTitle());
    }

    @Test public void categorySearchDuringADriveOffersAndAddsTheStop() throws Exception {
        open(new JSONArray().put(place(7, fix(LAT + 1500 * METRE, LON + 0.002), "amenity", "fuel", "name", "Near Fuel")),
            new JSONArray());
        ((EditText) screen.findViewById(R.id.stops)).setText("43.6982,-79.3832");
        gps(north(0));
        click("Drive");
        await(() -> status().equals("Drive started"));
        runDrive();
        // The revision is read before the search so the later ADD_STOP intent can be checked
        // against the route the search ran on.
        long revision = NavigationService.routeRevision;
        click("Gas");
        // The place lies 1500 m north of the start, hence the 1.5 kilometres in the summary.
        await(() -> status().startsWith("Near Fuel, 1.5 kilometres"));
        // The summary on screen is also sent to the service as a SAY intent carrying the same
        // words.
        Intent say = shadowOf(app()).getNextStartedService();
        assertEquals("SAY", say.getAction());
        assertEquals(status(), say.getStringExtra("words"));
        click("Add stop");
        Intent add = shadowOf(app()).getNextStartedService();
        assertEquals("ADD_STOP", add.getAction());
        assertEquals(revision, add.getLongExtra("revision", -1));
        // With a single remaining stop, the found place goes into leg 0.
        assertEquals(0, add.getIntExtra("leg", -1));
        assertEquals("Near Fuel", new JSONObject(add.getStringExtra("place")).getString("name"));
    }

    @Test public void prayerStopWithoutADriveGoesThere() throws Exception {
        open(new JSONArray().put(place(8, north(2000), "amenity", "place_of_worship", "religion", "muslim",
            "name", "Masjid Noor")), new JSONArray());
        gps(north(0));
        // Groceries needs an active route, but Prayer stop searches from the position alone.
        click("Groceries");
        assertEquals("Start a drive first to find a stop along your route.", status());
        click("Prayer stop");
        await(() -> status().startsWith("Masjid Noor, 2.0 kilometres"));
        // Go saves a route whose only stop is the found place, and runDrive then announces the
        // route to it.
        click("Go");
        assertEquals("Masjid Noor", savedRoute().getJSONArray("_stops").getJSONObject(0).getString("name"));
        runDrive();
        assertEquals("Starting your route to Masjid Noor. About 2 minutes, 2 kilometres. Let's go.", spoken().get(0));
    }

    @Test public void streetViewWithoutKeySaysSo() throws Exception {
        open(new JSONArray(), new JSONArray());
        click("Street View");
        assertEquals("Google Street View needs the owner's API key", status());
    }

    @Test public void aFixBringsTheWeather() throws Exception {
        open(new JSONArray(), new JSONArray().put(new JSONObject().put("lat", LAT).put("lon", LON)
            .put("condition", "snow").put("wind_kmh", 30).put("is_day", false)
            .put("observed_at", System.currentTimeMillis() / 1000)));
        // The weather overlay is the root's first child; its condition and night fields are
        // private, so they are read by reflection.
        WeatherOverlay weather = (WeatherOverlay) ((ViewGroup) screen.findViewById(R.id.root)).getChildAt(0);
        gps(north(0));
        // The weather request goes out only after a position arrives, so the test polls until the
        // overlay's condition becomes snow.
        await(() -> "snow".equals(ReflectionHelpers.getField(weather, "condition")));
        assertTrue(ReflectionHelpers.<Boolean>getField(weather, "night"));
    }

    @Test public void remindersStoreTheTimetableAndSetAlarms() throws Exception {
        // Exact alarms are allowed so that the scheduler sets one for each upcoming time.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        open(new JSONArray(), new JSONArray());
        gps(north(0));
        ((Switch) screen.findViewById(R.id.reminders)).setChecked(true);
        await(() -> status().equals("Prayer times updated"));
        JSONArray times = new JSONObject(app().getSharedPreferences("prayer", Context.MODE_PRIVATE)
            .getString("schedule", "{}")).getJSONArray("times");
        assertEquals(10, times.length());
        int upcoming = 0;
        for (int i = 0; i < times.length(); i++) {
            if (times.getJSONObject(i).getLong("at") > System.currentTimeMillis()) upcoming++;
        }
        assertTrue(upcoming >= 5);
        assertEquals(upcoming, shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }

    @Test public void aReadyUpdateStartsAnInstallerSession() throws Exception {
        File apk = new File(app().getFilesDir(), "updates/go-marty-2.apk");
        apk.getParentFile().mkdirs();
        // A three-byte file under updates is enough, because the test checks only that an
        // installer session is opened for it.
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        app().getSharedPreferences("updates", Context.MODE_PRIVATE).edit()
            .putString("ready", apk.getAbsolutePath()).putLong("version", 2).commit();
        open(new JSONArray(), new JSONArray());
        click(screen.findViewById(R.id.install));
        assertEquals("Installing the update…", status());
        // Pressing install opens exactly one PackageInstaller session.
        assertEquals(1, app().getPackageManager().getPackageInstaller().getAllSessions().size());
    }
}
