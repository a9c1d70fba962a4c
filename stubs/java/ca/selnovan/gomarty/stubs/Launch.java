/*
 * Stand-in for the device that starts the app: README's start command runs this under
 * Robolectric. It does the host's part only: starts the stand-in servers with stubs/data.json
 * (its weather observed now), grants location and notifications, offers a Canadian English voice,
 * opens NativeActivity, feeds one GPS fix and prints what the screen shows.
 */
package ca.selnovan.gomarty.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.selnovan.gomarty.NativeActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json"))));
        JSONArray weather = data.getJSONArray("weather");
        for (int i = 0; i < weather.length(); i++) {
            weather.getJSONObject(i).put("observed_at", System.currentTimeMillis() / 1000);
        }
        Stubs.start(data);
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted outright here. On a device, location and notification
        // permissions are asked of the user at run time and may be refused.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        ShadowTextToSpeech.addLanguageAvailability(Locale.CANADA);
        NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).setup().get();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.6532); fix.setLongitude(-79.3832); fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // One fix is fed, once, whereas a device keeps sending fixes as it moves.
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("Go Marty · what the screen shows:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (!shown.isEmpty()) System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown);
        } else if (!(view instanceof ViewGroup)) {
            System.out.println("  [" + view.getClass().getSimpleName() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
