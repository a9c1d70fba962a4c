/*
 * The main screen turns buttons and GPS fixes into work. Fixes are kept in `fix`, passed to the
 * street-view controller, and at set intervals trigger weather and prayer-time requests. Network
 * and route jobs run one at a time on `work`, and their results return to the UI thread through
 * `main`. Drive commands reach NavigationService as intents only while it is active. Its state
 * broadcasts and PRAYER_TIME broadcasts arrive through a receiver that is registered only between
 * onResume and onPause. A stop search records the route revision and leg when it starts, and
 * ADD_STOP later carries those values. An update recorded in the "updates" preferences is
 * installed through PackageInstaller, and its confirmation step comes back through onNewIntent.
 */
package ca.selnovan.gomarty;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The main screen: it takes the fixes and sets each job going in the services and helpers. */
public class NativeActivity extends Activity implements LocationListener {
    /**
     * Broadcast action handled by the receiver below, which routes it to prayerTime instead of
     * showState.
     */
    static final String PRAYER_TIME = "ca.selnovan.gomarty.PRAYER_TIME";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs background jobs in the order they were submitted, so a slow weather
     * fetch delays a later route search.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private WeatherOverlay weather;
    private StreetViewController streetView;
    private TextView status, instruction;
    private EditText stopsField;
    private Button add, install;
    private LocationManager locations;
    /**
     * A copy of the latest GPS fix. It stays null until the first fix arrives, and drive and
     * search refuse to run while it is null.
     */
    private Location fix;
    /**
     * found, foundRevision and foundLeg hold the last offered stop with the route revision and leg
     * read when its search began. lastWeather and lastPrayer are millisecond timestamps, and 0
     * means fetch on the next fix.
     */
    private JSONObject found;
    private long foundRevision, lastWeather, lastPrayer;
    private int foundLeg, currentLeg;
    /**
     * Stops startLocation from registering for updates twice. onPause clears it so onResume can
     * register again.
     */
    private boolean listening;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (PRAYER_TIME.equals(intent.getAction())) {
                prayerTime(intent.getStringExtra("name"));
                return;
            }
            // The state extra is JSON text. A missing or unparsable extra is ignored.
            try { showState(new JSONObject(intent.getStringExtra("state"))); } catch (Exception ignored) {}
        }
    };

    /** The fix as the "location" of NavigationService's state broadcast. */
    public static JSONObject locationJson(Location location) throws JSONException {
        return new JSONObject()
            .put("lat", location.getLatitude()).put("lon", location.getLongitude())
            .put("accuracy", location.getAccuracy()).put("speed", location.getSpeed())
            .put("bearing", location.getBearing()).put("time", location.getTime());
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.native_activity);
        FrameLayout root = findViewById(R.id.root);
        weather = new WeatherOverlay(this);
        // Added at child index 0 so the weather overlay draws beneath every other view in root.
        root.addView(weather, 0, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        status = findViewById(R.id.status);
        instruction = findViewById(R.id.instruction);
        stopsField = findViewById(R.id.stops);
        add = findViewById(R.id.add);
        install = findViewById(R.id.install);
        streetView = new StreetViewController(this, root, weather, saved, this::show);
        locations = (LocationManager) getSystemService(LOCATION_SERVICE);

        findViewById(R.id.drive).setOnClickListener(v -> drive());
        findViewById(R.id.end).setOnClickListener(v -> command(new Intent().setAction("STOP")));
        findViewById(R.id.mute).setOnClickListener(v -> {
            SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
            boolean muted = !settings.getBoolean("muted", false);
            // commit() writes the new value before the MUTE command is sent.
            settings.edit().putBoolean("muted", muted).commit();
            show(muted ? "Voice muted" : "Voice on");
            command(new Intent().setAction("MUTE"));
        });
        findViewById(R.id.repeat).setOnClickListener(v -> command(new Intent().setAction("REPEAT")));
        findViewById(R.id.street_view).setOnClickListener(v -> streetView.toggle());
        add.setOnClickListener(v -> addFound());
        install.setOnClickListener(v -> install());
        findViewById(R.id.check_updates).setOnClickListener(v -> {
            show("Checking for updates…");
            // Runs on the worker thread. A thrown exception's message is shown in place of the
            // result.
            work.execute(() -> {
                String message;
                try { message = UpdateJobService.check(this); } catch (Exception e) { message = e.getMessage(); }
                String shown = message;
                // The install button is refreshed because the check may have left a newer APK
                // ready.
                main.post(() -> { show(shown); showInstall(); });
            });
        });
        LinearLayout controls = findViewById(R.id.controls);
        // Each button is inserted at the add button's current index, which shifts add to the
        // right, so the labels appear in order ahead of it.
        for (int i = 0; i < NearbyStops.LABELS.length; i++) {
            Button button = new Button(this);
            button.setText(NearbyStops.LABELS[i]);
            // A per-iteration copy, because the lambda needs an effectively final value.
            int category = i;
            button.setOnClickListener(v -> search(category));
            controls.addView(button, controls.indexOfChild(add));
        }
        Switch reminders = findViewById(R.id.reminders);
        SharedPreferences prayer = getSharedPreferences("prayer", MODE_PRIVATE);
        reminders.setChecked(prayer.getBoolean("enabled", false));
        // Rescheduling cancels the old alarms and, when reminders are on, sets new ones. Clearing
        // lastPrayer lets the next fix refetch the timetable, and a known fix fetches it at once.
        reminders.setOnCheckedChangeListener((v, on) -> {
            prayer.edit().putBoolean("enabled", on).commit();
            PrayerScheduler.schedule(this);
            lastPrayer = 0;
            if (on && fix != null) fetchPrayer(fix);
        });

        UpdateJobService.schedule(this);
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions ask for
        // location alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, 1);
        } else {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // Called whatever the user chose. startLocation checks the permission itself, so a denial
        // just leaves the GPS off.
        startLocation();
    }

    private void startLocation() {
        if (listening || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return;
        listening = true;
        // GPS updates at most once a second, with no minimum distance between fixes.
        locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(NavigationService.UPDATE);
        filter.addAction(PRAYER_TIME);
        // NOT_EXPORTED limits the receiver to broadcasts from this app.
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        // Broadcasts sent while the screen was paused were missed, so the display is repainted
        // from the service's last state.
        showState(NavigationService.latest);
        streetView.resume();
        startLocation();
        showInstall();
        SharedPreferences prayer = getSharedPreferences("prayer", MODE_PRIVATE);
        String pending = prayer.getString("pendingName", null);
        // A reminder recorded while the screen was not showing is acted on when it returns, if
        // PrayerClock.due still accepts it. prayerTime then clears it.
        if (pending != null && PrayerClock.due(prayer.getLong("pendingAt", 0), System.currentTimeMillis())) {
            prayerTime(pending);
        }
    }

    @Override protected void onPause() {
        unregisterReceiver(receiver);
        locations.removeUpdates(this);
        // Cleared so the next onResume requests updates again.
        listening = false;
        streetView.pause();
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        streetView.save(out);
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
        streetView.lowMemory();
    }

    @Override protected void onDestroy() {
        streetView.destroy();
        // Interrupts the running job and drops any jobs still queued.
        work.shutdownNow();
        super.onDestroy();
    }

    /** The installer's answer: Android asks the user to confirm the update. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The default of 1 is not STATUS_PENDING_USER_ACTION (-1), so an intent without a status
        // is ignored. Only the confirmation request is launched.
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 1) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT));
        }
    }

    @Override public void onLocationChanged(Location location) {
        fix = new Location(location);
        streetView.update(location);
        long now = System.currentTimeMillis();
        // 10 × 60,000 ms is 10 minutes. The time is recorded before the request, so a failed fetch
        // also waits the full interval.
        if (now - lastWeather >= 10 * 60_000) {
            lastWeather = now;
            work.execute(() -> {
                try {
                    JSONObject value = new ApiClient(this).call("weather", point(location));
                    main.post(() -> weather.setWeather(value));
                } catch (Exception e) {
                    // On failure the overlay's weather is cleared rather than left stale.
                    main.post(weather::clearWeather);
                }
            });
        }
        if (getSharedPreferences("prayer", MODE_PRIVATE).getBoolean("enabled", false)
            && now - lastPrayer >= 24 * 60 * 60_000L) fetchPrayer(location);
    }

    private static JSONObject point(Location location) throws JSONException {
        // The request body shared by the weather and prayer calls.
        return new JSONObject().put("lat", location.getLatitude()).put("lon", location.getLongitude());
    }

    private void show(String message) {
        status.setText(message);
    }

    /** Sends a drive command; with no drive running there is nothing to send it to. */
    private void command(Intent intent) {
        // NavigationService.active is read on the UI thread. The action and its extras travel
        // through startService.
        if (NavigationService.active) startService(intent.setClass(this, NavigationService.class));
    }

    private void say(String words) {
        command(new Intent().setAction("SAY").putExtra("words", words));
    }

    private void showState(JSONObject state) {
        // A state without an instruction is skipped entirely, so currentLeg is not updated from it
        // either.
        if (!state.has("instruction")) return;
        currentLeg = state.optInt("currentLeg");
        String text = state.optString("instruction");
        if (state.optBoolean("active") && state.has("remainingMeters")) {
            // For example, remainingMeters 12345 and remainingSeconds 750 give " · 12.3 km, 13 min
            // left", since 750 / 60 = 12.5 rounds to 13.
            text += String.format(Locale.CANADA, " · %.1f km, %d min left",
                state.optDouble("remainingMeters") / 1000, Math.round(state.optDouble("remainingSeconds") / 60));
        }
        instruction.setText(text);
    }

    /** Stops typed as "lat,lon" separated by ";", as the route's [lon, lat] points. */
    private static JSONArray parseStops(String text) throws Exception {
        JSONArray stops = new JSONArray();
        for (String stop : text.split(";")) {
            if (stop.trim().isEmpty()) continue;
            String[] parts = stop.split(",");
            if (parts.length != 2) throw new Exception("malformed stop");
            stops.put(new JSONObject().put("point", new JSONArray()
                .put(Double.parseDouble(parts[1].trim())).put(Double.parseDouble(parts[0].trim()))));
        }
        if (stops.length() == 0) throw new Exception("no stops");
        return stops;
    }

    private void drive() {
        JSONArray stops;
        try {
            stops = parseStops(stopsField.getText().toString());
        } catch (Exception e) {
            show("Type each stop as lat,lon, separated by ;");
            return;
        }
        // The stops are checked before the fix, so a typing error is reported even before GPS is
        // ready.
        if (fix == null) { show("Waiting for your GPS position…"); return; }
        // Copied on the UI thread so the background job works from a fixed position.
        Location from = new Location(fix);
        show("Finding your route…");
        work.execute(() -> {
            try {
                JSONObject route = new NearbyStops(this).routeVia(from, stops);
                main.post(() -> startDrive(route));
            } catch (Exception e) {
                main.post(() -> show(e.getMessage()));
            }
        });
    }

    private void startDrive(JSONObject route) {
        // The service is started only after the route file is written. A failed write leaves no
        // drive running.
        try (FileOutputStream out = openFileOutput("active-route.json", MODE_PRIVATE)) {
            out.write(route.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            show("Could not save your route: " + e.getMessage());
            return;
        }
        startForegroundService(new Intent(this, NavigationService.class));
        show("Drive started");
    }

    private void search(int category) {
        if (fix == null) { show("Waiting for your GPS position…"); return; }
        Location from = new Location(fix);
        JSONObject route = NavigationService.currentRoute;
        boolean driving = NavigationService.active && route != null;
        // Category 4 is the only one allowed without a drive, and it searches through
        // withoutRoute. The other categories need an active route.
        if (!driving && category != 4) {
            show("Start a drive first to find a stop along your route.");
            return;
        }
        // The revision is read before the search, so a route replaced meanwhile refuses the stop.
        long revision = NavigationService.routeRevision;
        // The leg is captured together with the revision, so both describe the same moment of the
        // drive.
        int leg = currentLeg;
        show("Searching for " + NearbyStops.LABELS[category].toLowerCase(Locale.CANADA) + "…");
        work.execute(() -> {
            try {
                NearbyStops nearby = new NearbyStops(this);
                JSONObject best = driving ? nearby.find(category, from, route, leg) : nearby.withoutRoute(from);
                // best is delivered with the revision and leg taken before the search started, not
                // with their current values.
                main.post(() -> offer(best, revision, leg));
            } catch (Exception e) {
                main.post(() -> show(e.getMessage()));
            }
        });
    }

    private void offer(JSONObject best, long revision, int leg) {
        found = best;
        foundRevision = revision;
        foundLeg = leg;
        // For example, distance 2300 and seconds 20 give "2.3 kilometres, about 1 minutes away".
        // 20 / 60 rounds to 0, and max lifts it to 1. A missing name becomes "A stop".
        String words = best.optJSONObject("place").optString("name", "A stop") + ", "
            + String.format(Locale.CANADA, "%.1f", best.optDouble("distance") / 1000) + " kilometres, about "
            + Math.max(1, Math.round(best.optDouble("seconds") / 60)) + " minutes away"
            + (best.has("extraSeconds")
                ? ", adding " + Math.round(best.optDouble("extraSeconds") / 60) + " minutes to your drive."
                : ".");
        show(words);
        say(words);
        // A result that brings its own route is driven directly ("Go"). Otherwise it is sent as a
        // stop for the running drive.
        add.setText(best.has("route") ? "Go" : "Add stop");
        add.setVisibility(View.VISIBLE);
    }

    private void addFound() {
        // found is cleared after first use, so a second tap does nothing.
        if (found == null) return;
        add.setVisibility(View.GONE);
        JSONObject route = found.optJSONObject("route");
        if (route != null) startDrive(route);
        else command(new Intent().setAction("ADD_STOP")
            .putExtra("place", found.optJSONObject("place").toString())
            .putExtra("revision", foundRevision).putExtra("leg", foundLeg));
        found = null;
    }

    private void fetchPrayer(Location location) {
        // Set before the request, so even a failed fetch blocks another automatic try for a day.
        // Toggling reminders resets it.
        lastPrayer = System.currentTimeMillis();
        // The device's time-zone ID is sent to the server and also used to convert each returned
        // time.
        String zone = TimeZone.getDefault().getID();
        work.execute(() -> {
            try {
                JSONArray times = new ApiClient(this).call("prayer", point(location).put("zone", zone))
                    .getJSONArray("times");
                JSONArray schedule = new JSONArray();
                for (int i = 0; i < times.length(); i++) {
                    JSONObject time = times.getJSONObject(i);
                    schedule.put(new JSONObject().put("name", time.getString("name"))
                        .put("at", PrayerClock.epoch(time.getString("time"), zone, 0)));
                }
                getSharedPreferences("prayer", MODE_PRIVATE).edit()
                    .putString("schedule", new JSONObject().put("times", schedule).toString()).commit();
                // schedule() reads the timetable back from these preferences and replaces every
                // alarm.
                PrayerScheduler.schedule(this);
                main.post(() -> show("Prayer times updated"));
            } catch (Exception e) {
                main.post(() -> show("Prayer times unavailable: " + e.getMessage()));
            }
        });
    }

    private void prayerTime(String name) {
        // The pending reminder is cleared so onResume does not raise it again.
        getSharedPreferences("prayer", MODE_PRIVATE).edit().remove("pendingName").remove("pendingAt").apply();
        show(name + " prayer time");
        // Searches with category 4 whether or not a drive is running.
        search(4);
    }

    private File readyUpdate() {
        SharedPreferences updates = getSharedPreferences("updates", MODE_PRIVATE);
        File apk = new File(updates.getString("ready", ""));
        try {
            long installed = getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
            // The stored version must exceed the installed version code. For example, stored 12
            // and installed 11 returns the APK, while 11 and 11 return null.
            return apk.isFile() && updates.getLong("version", 0) > installed ? apk : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private void showInstall() {
        // The install button stays hidden while a drive is active.
        install.setVisibility(readyUpdate() != null && !NavigationService.active ? View.VISIBLE : View.GONE);
    }

    /** Hands the verified APK to Android's installer, which asks the user to confirm. */
    private void install() {
        File apk = readyUpdate();
        // Both conditions are checked again, because they may have changed since the button was
        // shown.
        if (apk == null || NavigationService.active) { showInstall(); return; }
        try {
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            int id = installer.createSession(
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = new FileInputStream(apk);
                        OutputStream out = session.openWrite("go-marty.apk", 0, apk.length())) {
                    byte[] buffer = new byte[32768]; int read;
                    while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                    // Flushes the written bytes to storage before the session is committed.
                    session.fsync(out);
                }
                // The result returns to this activity. SINGLE_TOP delivers it to the existing
                // instance through onNewIntent, and FLAG_MUTABLE lets the installer add its status
                // and confirmation extras.
                session.commit(PendingIntent.getActivity(this, 93,
                    new Intent(this, NativeActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
            show("Installing the update…");
        } catch (Exception e) {
            show("Could not install the update: " + e.getMessage());
        }
    }
}
