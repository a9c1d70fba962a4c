/*
 * Sets up and drives the simulated device for the app's tests. host comes first, so the stub
 * servers hold the test's places, reports and weather. Fixes around LAT and LON then go in through
 * gps, and await idles the main looper until a condition holds. Speech is read back from
 * Robolectric's text-to-speech shadow, and ToneTrack counts the audio samples written.
 */
package ca.selnovan.gomarty;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import ca.selnovan.gomarty.stubs.Stubs;

import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The host's part for the tests: stand-in data, permissions, a voice, GPS fixes, waiting. */
final class TestSupport {
    /**
     * METRE is degrees of latitude per metre. 111,195 m is one degree on a sphere of radius
     * 6,371,000 m, the radius Stubs.metres uses, so distances built here measure the same there.
     * It holds for latitude only, because a degree of longitude is shorter by the cosine of the
     * latitude.
     */
    static final double LAT = 43.6532, LON = -79.3832, METRE = 1 / 111_195.0;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-ins with these places, reports and weather; grants location and a voice. */
    static void host(JSONArray places, JSONArray reports, JSONArray weather) throws Exception {
        Stubs.start(new JSONObject().put("places", places).put("reports", reports).put("weather", weather));
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        ShadowTextToSpeech.addLanguageAvailability(Locale.CANADA);
    }

    /** A fresh, accurate fix this many metres north of the start. */
    static Location north(double metres) {
        // For example, north(100) gives latitude 43.6532 + 100 / 111,195 ≈ 43.654099 at the same
        // longitude.
        return fix(LAT + metres * METRE, LON);
    }

    static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat); location.setLongitude(lon);
        location.setAccuracy(5); location.setTime(System.currentTimeMillis());
        return location;
    }

    static JSONObject stop(Location at) throws Exception {
        // The point is [longitude, latitude], the order Stubs.route reads (index 0 as longitude, 1
        // as latitude).
        return new JSONObject().put("point", new JSONArray().put(at.getLongitude()).put(at.getLatitude()));
    }

    /** An OSM-like element: tags as key, value pairs. */
    static JSONObject place(long id, Location at, String... tags) throws Exception {
        JSONObject map = new JSONObject();
        // Tags are read in pairs, and a repeated key keeps its last value.
        for (int i = 0; i < tags.length; i += 2) map.put(tags[i], tags[i + 1]);
        return new JSONObject().put("type", "node").put("id", id)
            .put("lat", at.getLatitude()).put("lon", at.getLongitude()).put("tags", map);
    }

    static void gps(Location location) {
        // Elapsed realtime is stamped at delivery rather than when the fix was built, so a fix
        // made earlier still carries the current clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location);
        // Idling runs the work the delivery posted to the main looper, so listeners have run by
        // the time gps returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws Exception {
        // This waits about ten seconds at most: 500 rounds with a 20 ms sleep. Checking after idle
        // lets the condition see posted work.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("Timed out");
    }

    static TextToSpeech voice() {
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    static List<String> spoken() {
        return shadowOf(voice()).getSpokenTextList();
    }

    /** The device's part of a static AudioTrack: it takes the samples written to it. */
    @Implements(AudioTrack.class)
    public static class ToneTrack extends ShadowAudioTrack {
        /**
         * A static count of shorts written by every ToneTrack; nothing here resets it.
         */
        static int written;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            written += size;
            return size;
        }
    }
}
