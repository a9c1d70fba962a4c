/*
 * Runs a foreground service for a prayer alarm. An "ALARM" start posts a high-importance
 * notification with a Stop action, plays the default alarm tone, and schedules the service to stop
 * itself after 60 seconds. Any other start, including the Stop action's "STOP" intent or a null
 * restart intent, stops the service. onDestroy cancels the timer, silences the tone and removes
 * the notification.
 */
package ca.selnovan.gomarty;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/** The foreground prayer alarm: a notification with Stop and the alarm tone, for a minute at most. */
public class PrayerReminderService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Ringtone tone;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The Stop button's "STOP" intent and a null intent both end the service here.
        if (intent == null || !"ALARM".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
            new NotificationChannel("prayer-alarm", "Prayer alarm", NotificationManager.IMPORTANCE_HIGH));
        PendingIntent stop = PendingIntent.getService(this, 2,
            new Intent(this, PrayerReminderService.class).setAction("STOP"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Notification id 33 is reused, so a second alarm replaces the first notification.
        startForeground(33, new Notification.Builder(this, "prayer-alarm")
            .setSmallIcon(R.drawable.go_marty_icon)
            .setContentTitle(intent.getStringExtra("name") + " prayer time")
            .setContentText("If driving, pull over safely before praying.")
            .addAction(new Notification.Action.Builder(null, "Stop", stop).build())
            .build());
        // A tone that already exists is left as it is, so a repeat alarm within the minute does
        // not start a second one. A null ringtone just means silence.
        if (tone == null) {
            tone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            if (tone != null) tone.play();
        }
        // Clearing the old timer means each ALARM start gives a fresh 60 seconds.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::stopSelf, 60_000);
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (tone != null) tone.stop();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
