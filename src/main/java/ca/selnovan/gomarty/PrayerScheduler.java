package ca.selnovan.gomarty;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/** Turns the stored prayer timetable into alarms for PrayerReceiver. */
final class PrayerScheduler {
    private PrayerScheduler() {}

    private static PendingIntent alarm(Context context, int slot, Intent intent, int flags) {
        // Every alarm intent is immutable, whatever flags the caller passes.
        return PendingIntent.getBroadcast(context, slot, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Cancels every alarm set before, then sets one per upcoming entry of "schedule" while
     * reminders are enabled. The extras are the values PrayerReceiver checks against the schedule.
     */
    static void schedule(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent base = new Intent(context, PrayerReceiver.class).setAction("PRAYER");
        PendingIntent old;
        // FLAG_NO_CREATE returns the existing PendingIntent or null. Intent matching ignores
        // extras, so base finds each slot's alarm. The loop stops at the first empty slot, which
        // works because slots are filled from 0 without gaps.
        for (int slot = 0; (old = alarm(context, slot, base, PendingIntent.FLAG_NO_CREATE)) != null; slot++) {
            alarms.cancel(old);
            // Cancelling the PendingIntent as well as the alarm makes FLAG_NO_CREATE return null
            // for that slot next time.
            old.cancel();
        }
        SharedPreferences preferences = context.getSharedPreferences("prayer", Context.MODE_PRIVATE);
        // With reminders off, the method only cancels.
        if (!preferences.getBoolean("enabled", false)) return;
        JSONArray times;
        try {
            // With no stored schedule, "{}" has no "times", so getJSONArray throws and nothing is
            // set.
            times = new JSONObject(preferences.getString("schedule", "{}")).getJSONArray("times");
        } catch (Exception e) {
            return;
        }
        long now = System.currentTimeMillis();
        int slot = 0;
        for (int i = 0; i < times.length(); i++) {
            JSONObject prayer = times.optJSONObject(i);
            long at = prayer == null ? 0 : prayer.optLong("at");
            // Past entries and non-object entries (at 0) are skipped, and slot advances only for
            // alarms that are set. With times at 09:00 (past), 13:00 and 17:00, slots 0 and 1 are
            // used.
            if (at <= now) continue;
            PendingIntent pending = alarm(context, slot++, new Intent(base)
                .putExtra("name", prayer.optString("name"))
                .putExtra("at", at), PendingIntent.FLAG_UPDATE_CURRENT);
            // Exact timing is used where allowed. Otherwise the alarm may fire somewhat late.
            if (exact(context)) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
            else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
        }
    }

    static void notification(Context context, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(
            "prayer", "Prayer reminders", NotificationManager.IMPORTANCE_HIGH));
        // Tapping opens the main screen. The fixed id 31 makes each reminder replace the previous
        // one.
        PendingIntent open = PendingIntent.getActivity(context, 31,
            new Intent(context, NativeActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // From API 33 posting needs the runtime permission; without it nothing is posted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(
            Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            manager.notify(31, new Notification.Builder(context, "prayer")
                .setSmallIcon(R.drawable.go_marty_icon).setContentTitle(title)
                .setContentText(text).setContentIntent(open).setAutoCancel(true).build());
    }

    static boolean exact(Context context) {
        // Before API 31 exact alarms need no permission, so true is returned without asking
        // AlarmManager.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
    }
}
