/*
 * Handles reminder alarms and other broadcasts, but only while reminders are enabled in the
 * "prayer" preferences. Any action other than PRAYER reschedules through PrayerScheduler and asks
 * the user to open the app for fresh times. A PRAYER alarm acts only if its name and time match
 * the stored schedule and PrayerClock.due accepts it. Each scheduled time then fires once, posting
 * a notification and an in-app broadcast, and starting the reminder service when
 * PrayerScheduler.exact allows.
 */
package ca.selnovan.gomarty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrayerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = context.getSharedPreferences(
            "prayer",
            Context.MODE_PRIVATE
        );
        if (!preferences.getBoolean("enabled", false)) return;
        if (!"PRAYER".equals(intent.getAction())) {
            PrayerScheduler.schedule(context);
            PrayerScheduler.notification(
                context,
                "Prayer reminders",
                "Open Go Marty to refresh your GPS location and prayer timetable."
            );
            return;
        }

        String name = intent.getStringExtra("name");
        long scheduled = intent.getLongExtra("at", 0);
        // An alarm counts only if some stored entry has the same name and the same at value; a
        // missing name or an unreadable schedule leaves it unmatched.
        boolean trusted = false;
        try {
            JSONArray prayers = new JSONObject(
                preferences.getString("schedule", "{}")
            ).getJSONArray("times");
            for (int i = 0; i < prayers.length(); i++) {
                JSONObject prayer = prayers.getJSONObject(i);
                if (prayer.getString("name").equals(name)
                    && prayer.getLong("at") == scheduled) trusted = true;
            }
        } catch (Exception ignored) {}
        if (!trusted || !PrayerClock.due(scheduled, System.currentTimeMillis())) return;

        boolean enabled = preferences.getBoolean("enable_" + name, true);
        // played_ holds the last scheduled time handled for this prayer, so a repeated alarm for
        // the same time does nothing; it is written before notifying.
        long played = preferences.getLong("played_" + name, 0);
        if (enabled && played < scheduled) {
            preferences.edit()
                .putLong("played_" + name, scheduled)
                .putString("pendingName", name)
                .putLong("pendingAt", scheduled)
                .apply();
            PrayerScheduler.notification(
                context,
                name + " prayer time",
                "If driving, pull over safely before praying. Tap to find a nearby prayer stop."
            );
            context.sendBroadcast(new Intent("ca.selnovan.gomarty.PRAYER_TIME")
                .setPackage(context.getPackageName())
                .putExtra("name", name));
            if (PrayerScheduler.exact(context)) {
                try {
                    context.startForegroundService(new Intent(context, PrayerReminderService.class)
                        .setAction("ALARM")
                        .putExtra("name", name));
                } catch (Exception ignored) {}
            }
        }
    }
}
