/*
 * Checks how UpdateJobService.check treats a published release. Before each test the stubs start
 * with empty data, and the updates host serves a temporary folder holding go-marty-2.apk. Each
 * test then rewrites latest.json and, where needed, the signing details the package manager shadow
 * reports, so one check after another reaches a later outcome. Refusals are read as the messages
 * of the exceptions check throws.
 */
package ca.selnovan.gomarty;

import static ca.selnovan.gomarty.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import ca.selnovan.gomarty.stubs.Stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobServiceTest {
    @Rule public TemporaryFolder releases = new TemporaryFolder();
    private final byte[] apk = "go-marty 2".getBytes(StandardCharsets.UTF_8);

    @Before public void publish() throws Exception {
        host(new JSONArray(), new JSONArray(), new JSONArray());
        // Stubs keeps releases in a static field, so pointing it at this test's folder replaces
        // the previous test's folder.
        Stubs.releases(releases.getRoot());
        Files.write(new File(releases.getRoot(), "go-marty-2.apk").toPath(), apk);
    }

    /**
     * The hash is taken of signed, not of the served file, so passing other bytes makes the
     * checksum disagree.
     */
    private void manifest(String packageName, long version, byte[] signed) throws Exception {
        Files.write(new File(releases.getRoot(), "latest.json").toPath(), new JSONObject()
            .put("packageName", packageName).put("versionCode", version)
            .put("sha256", sha(signed)).put("url", "https://updates.example/go-marty/releases/go-marty-2.apk")
            .toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String sha(byte[] data) throws Exception {
        File file = File.createTempFile("update", ".apk");
        Files.write(file.toPath(), data);
        return UpdateJobService.sha(file);
    }

    private static String refusal(Context context) {
        return assertThrows(Exception.class, () -> UpdateJobService.check(context)).getMessage();
    }

    @Test public void refusesWhatCannotBeTrusted() throws Exception {
        manifest("ca.selnovan.gomarty", 1, apk);
        assertEquals("Go Marty is up to date.", UpdateJobService.check(app()));
        // Each manifest below corrects one more field than the one before, so each check gets one
        // step further: package, then checksum, then identity.
        manifest("ca.selnovan.other", 2, apk);
        assertEquals("Update package mismatch.", refusal(app()));
        manifest("ca.selnovan.gomarty", 2, "another build".getBytes(StandardCharsets.UTF_8));
        assertEquals("Update checksum failed.", refusal(app()));
        manifest("ca.selnovan.gomarty", 2, apk);
        // signed() has not run in this test, so no archive signing details exist for the download.
        assertEquals("Update identity failed.", refusal(app()));
        // list() gives null for a missing folder, so this line also needs the updates folder to
        // exist.
        assertEquals(0, new File(app().getFilesDir(), "updates").list().length);
        // 32,769 zero bytes, one more than 32 KiB.
        Files.write(new File(releases.getRoot(), "latest.json").toPath(), new byte[32769]);
        assertEquals("Invalid update manifest.", refusal(app()));
        // latest.json is still invalid here, yet the wait message is expected, so check must
        // answer before it reads the manifest. The finally block resets the static flag even if
        // the assertion fails, keeping the flag out of later tests.
        NavigationService.active = true;
        try {
            assertEquals("Updates wait until your drive has ended.", UpdateJobService.check(app()));
        } finally {
            NavigationService.active = false;
        }
    }

    /** Marks the installed app and the downloaded APK as signed by these signers (the device's part). */
    static void signed(File file, long version, Signature installed, Signature payload) {
        // The archive info is keyed by absolute path, so check must look up this same path. It
        // carries the app's own package name and the given version.
        PackageInfo app = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        app.signingInfo = signing(installed);
        PackageInfo archive = new PackageInfo();
        archive.packageName = app().getPackageName();
        archive.setLongVersionCode(version);
        archive.signingInfo = signing(payload);
        shadowOf(app().getPackageManager()).setPackageArchiveInfo(file.getAbsolutePath(), archive);
    }

    private static SigningInfo signing(Signature signer) {
        // SigningInfo is made through Robolectric, and its signers are set on its shadow.
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[] {signer});
        return info;
    }

    @Test public void storesTheVerifiedUpdateAndSaysItIsReady() throws Exception {
        manifest("ca.selnovan.gomarty", 2, apk);
        File ready = new File(app().getFilesDir(), "updates/go-marty-2.apk");
        ready.getParentFile().mkdirs();
        // The file is placed in updates beforehand with the right bytes, at the path signed()
        // registers.
        Files.write(ready.toPath(), apk);
        signed(ready, 2, new Signature("0a0b"), new Signature("0c0d"));
        assertEquals("Update signing certificate is not trusted.", refusal(app()));
        // With the same signer on both sides, the check gets through to the ready state.
        signed(ready, 2, new Signature("0a0b"), new Signature("0a0b"));
        assertEquals("Update downloaded and verified. Android will ask you to confirm installation.",
            UpdateJobService.check(app()));
        assertEquals(ready.getAbsolutePath(),
            app().getSharedPreferences("updates", Context.MODE_PRIVATE).getString("ready", null));
        assertEquals("Go Marty update ready", shadowOf(shadowOf(app().getSystemService(NotificationManager.class))
            .getNotification(92)).getContentTitle());
    }
}
