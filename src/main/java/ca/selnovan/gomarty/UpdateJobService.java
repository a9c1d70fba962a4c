/*
 * Checks an HTTPS update manifest, downloads a newer APK into private storage, verifies it,
 * records its path and notifies the user. schedule registers a persisted job that runs every six
 * hours on an unmetered network with the battery not low. onStartJob runs check on a background
 * thread unless a drive is active. check can also be called directly: it returns a user-facing
 * message or throws an exception whose message explains the refusal. connect gates both addresses,
 * and sha and verifySignature check fresh downloads as well as an APK already on disk.
 */
package ca.selnovan.gomarty;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Checks this app's own update manifest on a normal, interruptible schedule. */
public class UpdateJobService extends JobService {
    /**
     * Scheduling again with this id replaces the existing job.
     */
    public static final int JOB = 714;

    public static void schedule(Context context) {
        ((JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE)).schedule(new JobInfo.Builder(
                JOB, new ComponentName(context, UpdateJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setRequiresBatteryNotLow(true).setPeriodic(6 * 60 * 60_000L).setPersisted(true)
                .build());
    }

    @Override public boolean onStartJob(JobParameters params) {
        // The work runs off the main thread; returning true keeps the job open until jobFinished.
        // Errors are swallowed, and passing false means a failed run is not retried before the
        // next period.
        new Thread(() -> {
            try { if (!NavigationService.active) check(this); }
            catch (Exception ignored) {}
            finally { jobFinished(params, false); }
        }, "GoMartyUpdates").start();
        return true;
    }
    @Override public boolean onStopJob(JobParameters params) { return true; }

    private static HttpsURLConnection connect(String value) throws Exception {
        URL url = new URL(value);
        // Only https to one fixed host and path prefix, with no user info and only the default or
        // 443 port, is accepted; this covers both the manifest address and the address the
        // manifest supplies.
        if (!url.getProtocol().equals("https") || !url.getHost().equals("updates.example") ||
                !url.getPath().startsWith("/go-marty/releases/") || url.getUserInfo() != null ||
                (url.getPort() != -1 && url.getPort() != 443))
            throw new IOException("Untrusted update address.");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // With redirects off, a redirect response is not 200 and is refused below, not followed to
        // an unchecked address.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000); connection.setReadTimeout(20_000);
        connection.setRequestProperty("User-Agent", "GoMarty/0.1 (+https://updates.example)");
        // Callers receive a connection only after a 200 response.
        if (connection.getResponseCode() != 200) { connection.disconnect(); throw new IOException("Update hosting is not available yet."); }
        return connection;
    }

    public static String check(Context context) throws Exception {
        if (NavigationService.active) return "Updates wait until your drive has ended.";
        HttpsURLConnection connection = connect("https://updates.example/go-marty/releases/latest.json");
        byte[] data;
        // Asks for 32769 bytes, one past the limit, so that a longer manifest shows up as an
        // over-limit length at the check below.
        try (InputStream in = connection.getInputStream()) { data = Streams.read(in, 32769); }
        finally { connection.disconnect(); }
        if (data.length > 32768) throw new IOException("Invalid update manifest.");
        JSONObject manifest = new JSONObject(new String(data, StandardCharsets.UTF_8));
        if (!manifest.getString("packageName").equals(context.getPackageName()))
            throw new IOException("Update package mismatch.");

        PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // Android P and later report a long version code; older releases report the int field.
        long installedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.getLongVersionCode() : installed.versionCode;
        long version = manifest.getLong("versionCode");
        // An equal or lower version means nothing to do; for example, installed 12 and manifest 12
        // gives up to date.
        if (version <= installedVersion) return "Go Marty is up to date.";
        String expected = manifest.getString("sha256");
        // Exactly 64 hex digits are required; case is ignored when comparing.
        if (!expected.matches("[a-fA-F0-9]{64}")) throw new IOException("Update checksum missing.");

        File folder = new File(context.getFilesDir(), "updates"); folder.mkdirs();
        // Naming by version lets a verified download be reused by later checks.
        File apk = new File(folder, "go-marty-" + version + ".apk");
        if (!apk.exists()) {
            // The timestamp keeps each attempt separate from the final name.
            File temporary = new File(folder, "go-marty-" + version + "-" +
                    System.currentTimeMillis() + ".download");
            // The temporary file is deleted whether the update is refused or already renamed.
            try {
                connection = connect(manifest.getString("url"));
                try (InputStream in = connection.getInputStream();
                        FileOutputStream out = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[32768]; long total = 0; int read;
                    while ((read = in.read(buffer)) != -1) {
                        total += read;
                        // The cap is 100 MiB (104,857,600 bytes), checked before each write.
                        if (total > 100L * 1024L * 1024L) throw new IOException("Update exceeds size limit.");
                        out.write(buffer, 0, read);
                    }
                } finally { connection.disconnect(); }
                // Hash, then identity and signature, then rename: the final name is reached only
                // after both checks pass.
                if (!sha(temporary).equalsIgnoreCase(expected)) throw new IOException("Update checksum failed.");
                verifySignature(context, temporary, version);
                if (!temporary.renameTo(apk)) throw new IOException("Could not prepare update.");
            } finally { temporary.delete(); }
        } else if (!sha(apk).equalsIgnoreCase(expected)) throw new IOException("Update checksum failed.");
        else verifySignature(context, apk, version);

        // Stores the path and version for the installer step; apply writes asynchronously.
        context.getSharedPreferences("updates", MODE_PRIVATE).edit()
                .putString("ready", apk.getAbsolutePath()).putLong("version", version).apply();
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(
                "updates", "App updates", NotificationManager.IMPORTANCE_DEFAULT));
        // Request code 92 with FLAG_UPDATE_CURRENT reuses one immutable PendingIntent that opens
        // the main activity.
        PendingIntent pending = PendingIntent.getActivity(context, 92,
                new Intent(context, NativeActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Below Android 13 no runtime permission is needed; otherwise the notice is posted only
        // when granted, while the file and preferences are prepared either way.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            manager.notify(92, new Notification.Builder(context, "updates")
                    .setSmallIcon(R.drawable.go_marty_icon).setContentTitle("Go Marty update ready")
                    .setContentText("Downloaded securely. Tap to finish installing while parked.")
                    .setContentIntent(pending).setAutoCancel(true).build());
        return "Update downloaded and verified. Android will ask you to confirm installation.";
    }

    /**
     * Hashes the file in 32 KiB chunks and returns 64 lowercase hex digits, two per digest byte.
     */
    static String sha(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768]; int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @SuppressWarnings("deprecation")
    static void verifySignature(Context context, File file, long expectedVersion) throws Exception {
        // Android P and later read signing certificates; older releases use the deprecated
        // signatures field.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo payload = context.getPackageManager()
                .getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo installed = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), flags);
        // A null result means the archive could not be parsed.
        if (payload == null || !context.getPackageName().equals(payload.packageName))
            throw new IOException("Update identity failed.");
        long payloadVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? payload.getLongVersionCode() : payload.versionCode;
        long installedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installed.getLongVersionCode() : installed.versionCode;
        // The APK's own version must match the manifest and exceed the installed version.
        if (payloadVersion != expectedVersion || payloadVersion <= installedVersion)
            throw new IOException("Update version is invalid.");
        Signature[] payloadSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? payload.signingInfo.getApkContentsSigners() : payload.signatures;
        Signature[] installedSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        // Signers must match in number and order, compared with Signature.equals.
        if (payloadSignatures == null || installedSignatures == null ||
                payloadSignatures.length != installedSignatures.length ||
                !Arrays.equals(payloadSignatures, installedSignatures))
            throw new IOException("Update signing certificate is not trusted.");
    }
}
