/*
 * Turns prayer timetable entries into epoch milliseconds and checks whether a reminder is due.
 */
package ca.selnovan.gomarty;

final class PrayerClock {
    static final String[] NAMES = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"};

    /**
     * Rejects a timestamp whose offset differs from zoneId's offset at that instant, and any
     * correction beyond 60 minutes either way; -5 moves the time 300 seconds earlier.
     */
    static long epoch(String time, String zoneId, int adjustmentMinutes) {
        java.time.OffsetDateTime parsed = java.time.OffsetDateTime.parse(time);
        java.time.ZoneId zone = java.time.ZoneId.of(zoneId);
        if (!zone.getRules().getOffset(parsed.toInstant()).equals(parsed.getOffset())) {
            throw new IllegalArgumentException("Prayer timezone offset mismatch");
        }
        if (Math.abs(adjustmentMinutes) > 60) {
            throw new IllegalArgumentException("Prayer correction must be within 60 minutes");
        }
        return parsed.toInstant()
            .plusSeconds(adjustmentMinutes * 60L)
            .toEpochMilli();
    }

    static boolean due(long scheduledAt, long now) {
        // Due from two seconds before the scheduled time until fifteen minutes after it.
        return now >= scheduledAt - 2_000 && now - scheduledAt < 900_000;
    }
}
