/*
 * Before each test, stores a timetable with Asr 1.5 s ahead and Maghrib an hour ahead in the
 * prayer preferences, and lets PrayerScheduler set alarms from it. The tests then fire those
 * alarms, or deliver hand-made intents straight to PrayerReceiver. They check notification 31, the
 * PRAYER_TIME broadcast, the reminder service that gets started, and the stored pendingName.
 */
package ca.selnovan.gomarty;

import static ca.selnovan.gomarty.TestSupport.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PrayerReminderTest {
    /**
     * Read once per test instance, so the stored times and the hand-made intents share one base.
     */
    private final long now = System.currentTimeMillis();
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before public void storeSchedule() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        alarms = shadowOf(app().getSystemService(AlarmManager.class));
        notifications = app().getSystemService(NotificationManager.class);
        // Granting POST_NOTIFICATIONS lets the receiver and service post their notifications.
        shadowOf(app()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        JSONArray times = new JSONArray()
            .put(new JSONObject().put("name", "Asr").put("at", now + 1_500))
            .put(new JSONObject().put("name", "Maghrib").put("at", now + 3_600_000));
        app().getSharedPreferences("prayer", Context.MODE_PRIVATE).edit().putBoolean("enabled", true)
            .putString("schedule", new JSONObject().put("times", times).toString()).commit();
        PrayerScheduler.schedule(app());
    }

    private void deliver(Intent intent) {
        // onReceive is called directly rather than through a broadcast, and the looper is then
        // drained so posted work runs.
        new PrayerReceiver().onReceive(app(), intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void dueAlarmRemindsOnce() throws Exception {
        assertEquals(2, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm asr = alarms.peekNextScheduledAlarm();
        // The earliest alarm is Asr's, 1.5 s ahead, within the window in which PrayerClock.due
        // accepts a time.
        alarms.fireAlarm(asr);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Asr prayer time",
            shadowOf(shadowOf(notifications).getNotification(31)).getContentTitle());
        assertEquals("Asr", shadowOf(app()).getBroadcastIntents().stream()
            .filter(i -> NativeActivity.PRAYER_TIME.equals(i.getAction())).findFirst().get().getStringExtra("name"));
        Intent alarm = shadowOf(app()).getNextStartedService();
        assertEquals(PrayerReminderService.class.getName(), alarm.getComponent().getClassName());
        PrayerReminderService reminder = Robolectric.buildService(PrayerReminderService.class, alarm)
            .create().startCommand(0, 1).get();
        assertEquals("Asr prayer time",
            shadowOf(shadowOf(reminder).getLastForegroundNotification()).getContentTitle());
        // After a simulated minute, the reminder service has stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(shadowOf(reminder).isStoppedBySelf());
        assertEquals("Asr", app().getSharedPreferences("prayer", Context.MODE_PRIVATE).getString("pendingName", null));
        notifications.cancelAll();
        // Sending the same alarm again after clearing the notifications posts nothing and starts
        // no service, so each time reminds only once.
        asr.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test public void untrustedOrEarlyAlarmsDoNothing() {
        // An Isha intent at Asr's time, and a Maghrib intent an hour early, both produce no
        // notification and no service start.
        deliver(new Intent("PRAYER").putExtra("name", "Isha").putExtra("at", now + 1_500));
        deliver(new Intent("PRAYER").putExtra("name", "Maghrib").putExtra("at", now + 3_600_000));
        assertEquals(0, shadowOf(notifications).size());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test public void bootSetsTheAlarmsAgain() {
        // Cancelling Asr's alarm leaves only Maghrib's; the boot broadcast sets both again and
        // posts the "Prayer reminders" notification.
        app().getSystemService(AlarmManager.class).cancel(alarms.peekNextScheduledAlarm().operation);
        assertEquals(1, alarms.getScheduledAlarms().size());
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals("Prayer reminders", shadowOf(shadowOf(notifications).getNotification(31)).getContentTitle());
    }
}
