/*
 * Runs turn-by-turn driving guidance as a foreground service. It loads a route JSON from app
 * storage, matches each GPS fix to the route polyline to track distance travelled, advances
 * through the route's maneuver steps and speaks staged turn prompts through text-to-speech. Each
 * state change goes through update, which publishes a JSON snapshot in the static latest field,
 * broadcasts it within the app and refreshes the ongoing notification. Rerouting, adding a stop
 * and polling road reports make network calls on one background executor and post their results
 * back to the main-thread handler, where routeRevision and currentLeg reveal whether the route
 * changed meanwhile.
 */
package ca.selnovan.gomarty;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavigationService extends Service
    implements LocationListener, TextToSpeech.OnInitListener {
  /**
   * Action of the broadcast sent by update; the intent is limited to this package and carries the
   * state JSON string as the "state" extra.
   */
  public static final String UPDATE = "ca.selnovan.gomarty.NAVIGATION";
  /**
   * Set after a route loads and the service goes foreground, cleared first in onDestroy; the
   * watchdog, speech, location handling and posted results check it and do nothing once the drive
   * ends.
   */
  public static volatile boolean active;
  /**
   * Last snapshot built by update, readable by other classes without waiting for a broadcast.
   */
  public static volatile JSONObject latest = new JSONObject();
  /**
   * Incremented by each loadRoute; stop and reroute requests capture it and compare it on return
   * to drop answers for a route that has since been replaced.
   */
  public static volatile long routeRevision;
  public static volatile JSONObject currentRoute;
  private LocationManager manager;
  private TextToSpeech tts;
  /**
   * Set while the police tone and warning play; speak drops all other speech until finishSpeech
   * sees the "police" utterance end.
   */
  private volatile boolean policeSpeaking = false;
  private AudioTrack activeCue;
  private boolean voiceReady;
  private boolean rerouting;
  private boolean muted;
  private boolean startupPending;
  /**
   * Set while the "route-start" announcement plays, so speak queues behind it instead of flushing
   * it.
   */
  private volatile boolean startupSpeaking;
  /**
   * Makes update include the full route once after a load; it is cleared as soon as that snapshot
   * is built.
   */
  private boolean routeChanged;
  private AudioManager audio;
  private AudioFocusRequest focus;
  private Location lastLocation;
  private JSONObject route;
  private JSONArray coordinates, stops;
  /**
   * cumulative[i] holds metres along the polyline from the first coordinate to coordinate i, so
   * cumulative[0] is 0.
   */
  private double[] cumulative;
  private final ArrayList<JSONObject> steps = new ArrayList<>();
  /**
   * Parallel to steps: the cumulative distance at the coordinate matched to each step's maneuver.
   */
  private final ArrayList<Double> stepProgress = new ArrayList<>();
  private double progress, lastAccuracy;
  /**
   * stage is the highest prompt level already spoken for the current step (-1 none, 0 far, 1 near,
   * 2 now), so each level is spoken at most once per step.
   */
  private int segment, stepIndex = 1, stage = -1, offRouteCount, currentLeg;
  private long lastFix, lastReroute, lastReports;
  private String instruction = "Waiting for an accurate GPS signal", reportStatus = "Connecting road reports";
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private final java.util.Set<String> spokenReports = new java.util.HashSet<>();
  private final Runnable arrived = this::stopSelf;
  private final Runnable watchdog = new Runnable() {
    public void run() {
      if (!active) return;
      // The watchdog re-posts itself every 5 s while active; with no accepted fix for 15 s it
      // shows the paused message but does not speak.
      if (lastFix == 0 || System.currentTimeMillis() - lastFix > 15000) {
        update("GPS signal lost — directions paused", null);
      }
      handler.postDelayed(this, 5000);
    }
  };

  public void onCreate() {
    super.onCreate();
    manager = (LocationManager) getSystemService(LOCATION_SERVICE);
    audio = (AudioManager) getSystemService(AUDIO_SERVICE);
    // Transient, duckable focus lets other audio lower rather than stop during prompts; focus
    // changes are ignored.
    focus =
        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
            .setOnAudioFocusChangeListener(change -> {})
            .build();
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
        .createNotificationChannel(
            new NotificationChannel(
                "navigation", "Driving directions", NotificationManager.IMPORTANCE_LOW));
    // Engine setup is asynchronous; onInit later decides voiceReady and retries the route
    // announcement.
    tts = new TextToSpeech(this, this);
  }

  /**
   * Tapping the notification opens NativeActivity, and "End drive" sends a STOP intent back to
   * this service; request codes 0 and 1 keep the two pending intents distinct.
   */
  private Notification notification(String text) {
    PendingIntent open =
        PendingIntent.getActivity(
            this,
            0,
            new Intent(this, NativeActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent stop =
        PendingIntent.getService(
            this,
            1,
            new Intent(this, NavigationService.class).setAction("STOP"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, "navigation")
        .setSmallIcon(R.drawable.go_marty_icon)
        .setContentTitle("Go Marty · Navigation active")
        .setContentText(text)
        .setContentIntent(open)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .addAction(new Notification.Action.Builder(null, "End drive", stop).build())
        .build();
  }

  public int onStartCommand(Intent intent, int flags, int startId) {
    // With no intent there is no command to act on, so the service stops.
    if (intent == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    String action = intent.getAction();
    if ("STOP".equals(action)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // The mute setting is reread from preferences on every command except STOP, so a MUTE intent
    // only signals that it changed.
    muted = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("muted", false);
    if ("MUTE".equals(action)) {
      // Muting cancels a pending start announcement and current speech; unmuting only refreshes
      // the published state.
      if (muted) {
        startupPending = false;
        tts.stop();
      }
      update(instruction, null);
      return START_NOT_STICKY;
    }
    if ("REPEAT".equals(action)) {
      // The instruction is repeated only when the last accepted fix is under 15 s old, the same
      // test update uses for gpsFresh.
      speak(
          lastFix > 0 && System.currentTimeMillis() - lastFix < 15000
              ? instruction
              : "GPS signal is unavailable. Directions are paused.");
      return START_NOT_STICKY;
    }
    if ("SAY".equals(action)) {
      speak(intent.getStringExtra("words"));
      return START_NOT_STICKY;
    }
    if ("ADD_STOP".equals(action)) {
      addStop(intent);
      return START_NOT_STICKY;
    }
    try {
      if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
          != PackageManager.PERMISSION_GRANTED) throw new Exception("Precise location permission is required.");
      // The route is loaded before going foreground, so a missing, oversized or malformed file
      // lands in the catch below and stops the service.
      try (FileInputStream in = openFileInput("active-route.json")) {
        loadRoute(new JSONObject(new String(Streams.read(in, 900001), StandardCharsets.UTF_8)));
      }
      startForeground(17, notification(instruction));
      active = true;
      // GPS fixes every second, plus network fixes every 2 s when that provider is on;
      // onLocationChanged rejects stale or inaccurate ones.
      manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
      if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0, this);
      }
      update("Route started. Acquiring accurate GPS for turn guidance…", null);
      // Removing before posting keeps a single watchdog loop if a start command reaches a running
      // service, and cancels a stop queued by an earlier arrival.
      handler.removeCallbacks(watchdog);
      handler.removeCallbacks(arrived);
      handler.post(watchdog);
      // Both this call and onInit try the announcement; whichever runs once the voice is ready
      // speaks it.
      startupPending = true;
      announceRouteStart();
    } catch (Exception e) {
      update("Navigation could not start: " + e.getMessage(), null);
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  /**
   * Handles ADD_STOP: the caller's revision and leg must match the live route, no reroute may be
   * running and a fix must be under 15 s old. NearbyStops.insert builds the new stop list, the
   * route is rebuilt on the executor from a copy of the last location, and the result is saved and
   * loaded on the main thread.
   */
  private void addStop(Intent intent) {
    if (!active || route == null) return;
    long revision = intent.getLongExtra("revision", -1);
    int leg = intent.getIntExtra("leg", -1);
    if (revision != routeRevision || leg != currentLeg || rerouting) {
      speak("Your route is changing. Please search for the stop again.");
      return;
    }
    if (lastLocation == null || System.currentTimeMillis() - lastFix > 15000) {
      speak("Waiting for accurate GPS. Please try adding the stop again.");
      return;
    }
    try {
      JSONObject place = new JSONObject(intent.getStringExtra("place"));
      JSONArray augmented = NearbyStops.insert(route, leg, place);
      Location current = new Location(lastLocation);
      // Setting rerouting blocks reroute and further stop requests until the answer is handled;
      // the result paths below clear it.
      rerouting = true;
      speak("Adding " + place.optString("name", "your stop") + ". Checking the updated route.");
      network.execute(() -> {
        try {
          JSONObject rebuilt = new NearbyStops(this).routeVia(current, augmented);
          handler.post(() -> {
            if (!active) return;
            // Rechecked on the main thread because a reroute may have loaded another route while
            // this request ran.
            if (revision != routeRevision || leg != currentLeg) {
              rerouting = false;
              speak("Your route changed while searching. Please try adding the stop again.");
              return;
            }
            try {
              java.io.File routeFile =
                  new java.io.File(getFilesDir(), "active-route.json");
              // A timestamped copy of the previous route file is kept before it is overwritten.
              if (routeFile.exists()) {
                java.nio.file.Files.copy(
                    routeFile.toPath(),
                    new java.io.File(
                            getFilesDir(), "active-route.json.backup-" + System.currentTimeMillis())
                        .toPath(),
                    java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
              }
              try (java.io.FileOutputStream out = openFileOutput("active-route.json", MODE_PRIVATE)) {
                out.write(rebuilt.toString().getBytes(StandardCharsets.UTF_8));
              }
              // loadRoute bumps routeRevision, resets progress and sets routeChanged, so the
              // update below sends the new route.
              loadRoute(rebuilt);
              rerouting = false;
              update("Stop added. Follow the updated route.", lastLocation);
              speak(
                  "Stop added. Heading to "
                      + place.optString("name", "your stop")
                      + ", then continuing to your remaining destinations.");
            } catch (Exception e) {
              rerouting = false;
              speak("Could not add the stop. Please check your route.");
            }
          });
        } catch (Exception e) {
          handler.post(
              () -> {
                rerouting = false;
                speak("Could not calculate the stop. Your current route is unchanged.");
              });
        }
      });
    } catch (Exception e) {
      speak("Could not add this stop. " + e.getMessage());
    }
  }

  /**
   * Resets guidance to the start of data. Steps from all legs are flattened in order, tagged with
   * their leg in "_leg" and matched to the nearest polyline coordinate, searching forward from the
   * previous step's match so steps stay in route order even where the road passes a place twice.
   * Coordinates are [longitude, latitude] pairs, hence index 1 is passed as latitude. Throws when
   * there are fewer than two coordinates or no steps.
   */
  private void loadRoute(JSONObject data) throws Exception {
    route = data;
    currentRoute = data;
    routeRevision++;
    routeChanged = true;
    coordinates = data.getJSONObject("geometry").getJSONArray("coordinates");
    stops = data.optJSONArray("_stops");
    if (coordinates.length() < 2) throw new Exception("Route has no usable geometry.");
    cumulative = new double[coordinates.length()];
    for (int i = 1; i < coordinates.length(); i++) {
      JSONArray a = coordinates.getJSONArray(i - 1), b = coordinates.getJSONArray(i);
      // Example: points 100 m and 250 m apart give cumulative values 0, 100 and 350.
      cumulative[i] = cumulative[i - 1] + NavigationMath.distance(a.getDouble(1), a.getDouble(0), b.getDouble(1), b.getDouble(0));
    }
    steps.clear();
    stepProgress.clear();
    JSONArray legs = data.getJSONArray("legs");
    int searchFrom = 0;
    for (int l = 0; l < legs.length(); l++) {
      JSONArray all = legs.getJSONObject(l).getJSONArray("steps");
      for (int i = 0; i < all.length(); i++) {
        JSONObject step = all.getJSONObject(i);
        step.put("_leg", l);
        JSONArray loc = step.getJSONObject("maneuver").getJSONArray("location");
        double best = Double.MAX_VALUE;
        int bestSegment = searchFrom;
        for (int s = searchFrom; s < coordinates.length(); s++) {
          JSONArray point = coordinates.getJSONArray(s);
          double d = NavigationMath.distance(loc.getDouble(1), loc.getDouble(0), point.getDouble(1), point.getDouble(0));
          if (d < best) {
            best = d;
            bestSegment = s;
          }
          // A coordinate within 1 m is taken as the maneuver point and ends the search.
          if (best < 1) break;
        }
        searchFrom = bestSegment;
        steps.add(step);
        stepProgress.add(cumulative[searchFrom]);
      }
    }
    if (steps.isEmpty()) throw new Exception("Route has no turn instructions.");
    progress = 0;
    segment = 0;
    // Guidance aims at step 1 first; a route with a single step uses step 0.
    stepIndex = Math.min(1, steps.size() - 1);
    stage = -1;
    currentLeg = 0;
    offRouteCount = 0;
  }

  /**
   * Sets Canadian English, a slightly slow rate and navigation audio attributes, then picks the
   * highest-quality English voice that works offline. voiceReady stays false when language data is
   * missing or unsupported, which keeps speak silent.
   */
  public void onInit(int status) {
    if (status != TextToSpeech.SUCCESS) return;
    int result = tts.setLanguage(Locale.CANADA);
    voiceReady = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
    tts.setSpeechRate(0.94f);
    tts.setAudioAttributes(
        new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build());
    java.util.Set<Voice> voices = tts.getVoices();
    if (voices != null) {
      Voice best = null;
      for (Voice voice : voices) {
        if (voice.getLocale().getLanguage().equals("en")
            && !voice.isNetworkConnectionRequired()
            && (best == null || voice.getQuality() > best.getQuality())) {
          best = voice;
        }
      }
      if (best != null) tts.setVoice(best);
    }
    // All four callbacks go through finishSpeech so the speaking flags and focus are released
    // however an utterance ends.
    tts.setOnUtteranceProgressListener(
        new UtteranceProgressListener() {
          public void onStart(String utteranceId) {
            Log.i("GoMartyVoice", "Speech started: " + utteranceId);
          }

          public void onDone(String utteranceId) {
            finishSpeech(utteranceId);
          }

          public void onError(String utteranceId) {
            finishSpeech(utteranceId);
            Log.w("GoMartyVoice", "Speech failed: " + utteranceId);
          }

          public void onStop(String utteranceId, boolean interrupted) {
            finishSpeech(utteranceId);
          }
        });
    // Retries the start announcement now that voiceReady is decided.
    handler.post(this::announceRouteStart);
  }

  private void finishSpeech(String utteranceId) {
    if ("route-start".equals(utteranceId)) startupSpeaking = false;
    if ("police".equals(utteranceId)) policeSpeaking = false;
    // Focus is released only when nothing is still speaking, so a queued prompt keeps it.
    if (!tts.isSpeaking()) audio.abandonAudioFocusRequest(focus);
  }

  /**
   * Speaks the last stop's name, minutes rounded with a minimum of 1, and kilometres: 1750 s and
   * 23400 m give "About 29 minutes, 23 kilometres". startupPending clears only when queuing
   * succeeds, so a failed attempt can be retried.
   */
  private void announceRouteStart() {
    if (!startupPending || !voiceReady || !active || muted || route == null) return;
    String destination = "your destination";
    if (stops != null && stops.length() > 0) {
      JSONObject last = stops.optJSONObject(stops.length() - 1);
      if (last != null) destination = last.optString("name", destination);
    }
    String words = "Starting your route to " + destination + ". About "
        + Math.max(1, Math.round(route.optDouble("duration") / 60.0)) + " minutes, "
        + Math.round(route.optDouble("distance") / 1000.0) + " kilometres. Let's go.";
    audio.requestAudioFocus(focus);
    startupSpeaking = true;
    int queued = tts.speak(words, TextToSpeech.QUEUE_FLUSH, null, "route-start");
    if (queued != TextToSpeech.SUCCESS) {
      startupSpeaking = false;
      Log.w("GoMartyVoice", "Route announcement could not be queued");
    } else {
      startupPending = false;
    }
  }

  /**
   * A new prompt flushes stale speech, except during the start announcement, when it queues behind
   * it; nothing is spoken while the police warning runs. Each utterance gets a distinct "marty-"
   * id, which finishSpeech treats as ordinary speech.
   */
  private void speak(String words) {
    if (policeSpeaking) return;
    if (!muted && voiceReady && active && words != null && !words.trim().isEmpty()) {
      audio.requestAudioFocus(focus);
      tts.speak(
          words,
          startupSpeaking ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH,
          null,
          "marty-" + System.currentTimeMillis());
    }
  }

  public void onLocationChanged(Location location) {
    if (!active || route == null) return;
    // Fixes older than 15 s or less accurate than 60 m are displayed but not used, and do not
    // refresh lastFix, so the watchdog can still report loss.
    if (System.currentTimeMillis() - location.getTime() > 15000 || location.getAccuracy() > 60) {
      update("Waiting for a more accurate GPS signal", location);
      return;
    }
    lastFix = System.currentTimeMillis();
    lastAccuracy = location.getAccuracy();
    lastLocation = new Location(location);
    try {
      int bestSegment = segment;
      double best = Double.MAX_VALUE;
      // Matching looks from three segments behind the last match up to 2.5 km past current
      // progress.
      for (int s = Math.max(0, segment - 3);
          s < coordinates.length() - 1 && cumulative[s] <= progress + 2500;
          s++) {
        JSONArray a = coordinates.getJSONArray(s), b = coordinates.getJSONArray(s + 1);
        double d =
            NavigationMath.segmentDistance(
                location.getLatitude(), location.getLongitude(), a.getDouble(1), a.getDouble(0), b.getDouble(1), b.getDouble(0));
        if (d < best) {
          best = d;
          bestSegment = s;
        }
      }
      // Off-route tolerance is 65 m or twice the reported accuracy, so 40 m accuracy allows 80 m.
      // Four misses in a row ask for a reroute, which reroute may still refuse.
      double threshold = Math.max(65, location.getAccuracy() * 2);
      if (best > threshold) {
        if (++offRouteCount >= 4) reroute(location);
        update("Off route — finding a safe route back", location);
        return;
      }
      offRouteCount = 0;
      JSONArray a = coordinates.getJSONArray(bestSegment), b = coordinates.getJSONArray(bestSegment + 1);
      double along = NavigationMath.distance(a.getDouble(1), a.getDouble(0), location.getLatitude(), location.getLongitude());
      // along is the distance from the segment start to the fix, capped at the segment end;
      // progress never decreases, so backward jitter cannot replay prompts.
      progress = Math.max(progress, Math.min(cumulative[bestSegment + 1], cumulative[bestSegment] + along));
      segment = bestSegment;
      // A step counts as passed 20 m beyond its maneuver point, and each advance resets stage so
      // the next step's prompts play; the final step is never passed.
      while (stepIndex < steps.size() - 1 && progress > stepProgress.get(stepIndex) + 20) {
        stepIndex++;
        stage = -1;
      }
      JSONObject step = steps.get(stepIndex), maneuver = step.getJSONObject("maneuver");
      currentLeg = step.optInt("_leg", 0);
      double distanceToTurn = Math.max(0, stepProgress.get(stepIndex) - progress);
      instruction =
          NavigationMath.instruction(
              maneuver.optString("type"), maneuver.optString("modifier"), step.optString("name"), maneuver.optInt("exit"));
      double speed = location.hasSpeed() ? location.getSpeed() : 10;
      // Levels scale with speed in m/s (10 when unknown): now within max(35, 3 s of travel), near
      // within max(180, 12 s), far within max(650, 25 s). At 20 m/s that is 60, 240 and 650 m, so
      // 200 m to the turn gives level 1. Only a level above stage is spoken, so jumping from far
      // to now speaks once.
      int target = distanceToTurn < Math.max(35, speed * 3) ? 2 : distanceToTurn < Math.max(180, speed * 12) ? 1 : distanceToTurn < Math.max(650, speed * 25) ? 0 : -1;
      if (target > stage) {
        stage = target;
        String prefix =
            target == 2 ? "Now, " : "In " + (Math.round(distanceToTurn / 10) * 10) + " metres, ";
        speak(prefix + instruction);
      }
      // Arrival needs the final step, under 45 m of polyline left and under 35 m to its maneuver
      // point.
      if (stepIndex == steps.size() - 1 && cumulative[cumulative.length - 1] - progress < 45 && distanceToTurn < 35) {
        speak("You have arrived. Thanks for driving with Go Marty.");
        update("You have arrived", location);
        // Fixes stop here so arrival is spoken once; a new drive restarts them and cancels the stop.
        manager.removeUpdates(this);
        // arrived calls stopSelf after 5 s, leaving time for the arrival message.
        handler.postDelayed(arrived, 5000);
        return;
      }
      // Distances of 1000 m or more show one decimal in kilometres (1540 becomes "1.5 km");
      // shorter ones are rounded to 10 m.
      update(
          (distanceToTurn >= 1000
                  ? String.format(Locale.CANADA, "%.1f km", distanceToTurn / 1000)
                  : (Math.round(distanceToTurn / 10) * 10) + " m")
              + " · "
              + instruction,
          location);
      // Reports are polled at most once per 30 s of accepted fixes.
      if (lastFix - lastReports > 30_000) {
        lastReports = lastFix;
        pollReports(location);
      }
    } catch (Exception e) {
      update("Route guidance unavailable — pull over to review the route", location);
    }
  }

  /**
   * Skips while a reroute or stop change runs, within 30 s of the last reroute, or without a stop
   * list. Requests a route from the current position through the remaining stops and attaches
   * those stops as "_stops", so after loadRoute resets currentLeg to 0 the leg indices match the
   * shortened list.
   */
  private void reroute(Location location) {
    if (rerouting || System.currentTimeMillis() - lastReroute < 30_000 || stops == null) return;
    rerouting = true;
    lastReroute = System.currentTimeMillis();
    speak("Recalculating your route.");
    JSONObject body = new JSONObject();
    JSONArray remaining = new JSONArray();
    // Captured on the main thread so the answer can be checked against the route then in use.
    long revision = routeRevision;
    try {
      JSONArray all = new JSONArray().put(new JSONArray().put(location.getLongitude()).put(location.getLatitude()));
      // Only stops from the current leg onward are sent, with the current position as the new
      // origin. They are read here, on the main thread, so they match the coordinates sent.
      for (int i = currentLeg; i < stops.length(); i++) {
        all.put(stops.getJSONObject(i).getJSONArray("point"));
        remaining.put(stops.get(i));
      }
      body.put("coordinates", all).put("alternatives", false);
    } catch (Exception ignored) {}
    network.execute(() -> {
      try {
        JSONObject data = new ApiClient(this).call("route", body);
        JSONObject newRoute = data.getJSONArray("routes").getJSONObject(0);
        newRoute.put("_stops", remaining);
        handler.post(() -> {
          // A route started while the request ran stays; the answer for the old one is dropped.
          if (revision == routeRevision) try {
            loadRoute(newRoute);
            speak("Your new route is ready.");
          } catch (Exception ignored) {}
          rerouting = false;
        });
      } catch (Exception e) {
        handler.post(() -> {
          rerouting = false;
          update("Rerouting unavailable. Stop safely to review your route.", location);
        });
      }
    });
  }

  /**
   * Fetches reports near the fix on the executor, then on the main thread checks each unexpired,
   * unspoken report against the next 1.8 km of polyline. One within 65 m of the route and 80 m to
   * 1.5 km ahead is announced and remembered; expires_at is in seconds, hence the factor of 1000.
   * The loop returns after the first announcement, so one report is spoken per poll.
   */
  private void pollReports(Location location) {
    network.execute(() -> {
      try {
        JSONObject request =
            new JSONObject().put("lat", location.getLatitude()).put("lon", location.getLongitude());
        JSONObject response = new ApiClient(this).call("reports", request);
        JSONArray reports = response.getJSONArray("reports");
        handler.post(
            () -> {
              reportStatus = "Community reports updated";
              try {
                for (int index = 0; index < reports.length(); index++) {
              JSONObject rep = reports.getJSONObject(index);
              String id = rep.getString("id");
              if (spokenReports.contains(id) || rep.getLong("expires_at") * 1000 < System.currentTimeMillis()) continue;
              double best = Double.MAX_VALUE, along = 0;
              // along is measured to the start of the nearest segment, relative to current
              // progress.
              for (int s = segment; s < coordinates.length() - 1 && cumulative[s] - progress < 1800; s++) {
                JSONArray a = coordinates.getJSONArray(s), b = coordinates.getJSONArray(s + 1);
                double d = NavigationMath.segmentDistance(rep.getDouble("lat"), rep.getDouble("lon"), a.getDouble(1), a.getDouble(0), b.getDouble(1), b.getDouble(0));
                if (d < best) {
                  best = d;
                  along = cumulative[s] - progress;
                }
              }
              if (best < 65 && along > 80 && along < 1500) {
                spokenReports.add(id);
                if (rep.getString("type").equals("police")) {
                  policeAlert();
                } else {
                  // Distance is rounded to 100 m: 640 becomes "about 600 metres".
                  speak(
                      "Community report: "
                          + rep.getString("type")
                          + " ahead, about "
                          + (Math.round(along / 100) * 100)
                          + " metres. This report is unverified.");
                }
                return;
              }
                }
              } catch (Exception ignored) {}
            });
      } catch (Exception e) {
        reportStatus = "Road reports unavailable";
      }
    });
  }

  /**
   * Cuts off current speech, plays a 0.4 s tone (9600 samples at 24 kHz), then after 430 ms speaks
   * the warning as "police". policeSpeaking stays set until finishSpeech sees that utterance end,
   * or is cleared here if the drive ended or was muted meanwhile.
   */
  private void policeAlert() {
    if (muted || !voiceReady || !active) return;
    policeSpeaking = true;
    tts.stop();
    audio.requestAudioFocus(focus);
    int rate = 24000, samples = 9600;
    // Warbling tone played before the spoken police warning.
    short[] tone = new short[samples];
    double phase = 0;
    for (int i = 0; i < samples; i++) {
      // Frequency swings between 500 and 1000 Hz four times a second; phase is accumulated so the
      // sweep has no jumps, and fade ramps in over 900 samples and out over 1200 at amplitude
      // 5000.
      double sweeps = Math.sin(2 * Math.PI * 4 * i / rate);
      double frequency = 750 + (250 * sweeps);
      phase += 2 * Math.PI * frequency / rate;
      double fade = Math.min(1, Math.min(i / 900.0, (samples - i) / 1_200.0));
      tone[i] = (short) (Math.sin(phase) * fade * 5000);
    }
    // Static mode needs the whole buffer, two bytes per 16-bit sample, written before play.
    AudioTrack track =
        new AudioTrack.Builder()
            .setAudioAttributes(
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
            .setAudioFormat(
                new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build())
            .setBufferSizeInBytes(tone.length * 2)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build();
    activeCue = track;
    track.write(tone, 0, tone.length);
    track.play();
    handler.postDelayed(
        () -> {
          if (activeCue != null) {
            activeCue.release();
            activeCue = null;
          }
          if (active && !muted) {
            tts.speak(
                "Police reported ahead. Please bring yourself to a legal speed.",
                TextToSpeech.QUEUE_FLUSH,
                null,
                "police");
          } else {
            policeSpeaking = false;
          }
        },
        430);
  }

  /**
   * remainingSeconds scales the route duration by the share of distance left: a 1200 s route at
   * 25% progress gives 900 s. JSON errors are ignored so a partial snapshot is still published.
   * The notification is refreshed only while active, with id 17 so it replaces the foreground one.
   */
  private void update(String text, Location location) {
    JSONObject state = new JSONObject();
    try {
      state
          .put("active", active)
          .put("currentLeg", currentLeg)
          .put("stepIndex", stepIndex)
          .put("instruction", text)
          .put("muted", muted)
          .put("reports", reportStatus)
          .put("gpsFresh", lastFix > 0 && System.currentTimeMillis() - lastFix < 15000)
          .put("accuracy", lastAccuracy);
      if (location != null) state.put("location", NativeActivity.locationJson(location));
      if (route != null) {
        // Math.max(1, total) keeps the fraction finite for a zero-length route.
        double total = cumulative[cumulative.length - 1];
        state
            .put("remainingMeters", Math.max(0, total - progress))
            .put("remainingSeconds", route.optDouble("duration") * (1 - Math.min(1, progress / Math.max(1, total))))
            .put("routeChanged", routeChanged);
        if (routeChanged) {
          state.put("route", route);
          routeChanged = false;
        }
      }
    } catch (Exception ignored) {}
    latest = state;
    sendBroadcast(new Intent(UPDATE).setPackage(getPackageName()).putExtra("state", state.toString()));
    if (active)
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
          .notify(17, notification(text));
  }

  /**
   * Called for either provider; location updates stay registered.
   */
  public void onProviderDisabled(String provider) {
    update("GPS disabled — directions paused", null);
  }

  /**
   * Clears active first so results still posted by executor tasks or speech callbacks return
   * early, then removes all handler work, including the watchdog and a pending stop. The final
   * update broadcasts "Drive ended" but skips the notification because active is false.
   */
  public void onDestroy() {
    active = false;
    handler.removeCallbacksAndMessages(null);
    if (activeCue != null) {
      activeCue.release();
      activeCue = null;
    }
    manager.removeUpdates(this);
    if (tts != null) {
      tts.stop();
      tts.shutdown();
    }
    audio.abandonAudioFocusRequest(focus);
    network.shutdownNow();
    update("Drive ended", null);
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  /**
   * Binding is not supported; the service is driven only by start intents.
   */
  public IBinder onBind(Intent intent) {
    return null;
  }
}
