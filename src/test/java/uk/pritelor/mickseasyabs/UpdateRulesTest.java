/*
 * Tests the update and access rules below the UI. UpdateRelease.parse refuses manifests whose APK
 * address or fields break its rules, and AccessState turns a management answer into a state.
 * ManagementClient fetches a real APK from the management server script and must delete it when
 * its hash or size disagrees with the manifest. Only the download test starts a server; stop ends
 * it after each test.
 */
package uk.pritelor.mickseasyabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private StandIns management;

    @After
    public void stop() {
        if (management != null) management.close();
    }

    /**
     * A valid manifest that each case below changes in one field: sha256 is 64 hex digits, size is
     * above 0 and schema is 1.
     */
    private static JSONObject manifest(String apkUrl) throws Exception {
        return new JSONObject().put("schema", 1).put("versionCode", 33).put("versionName", "0.4.15")
                .put("apkUrl", apkUrl).put("sha256", "ab".repeat(32)).put("size", 10);
    }

    /**
     * Gives an empty string when parse accepts and the error message otherwise, so each case is
     * one string comparison against the manifest location below.
     */
    private static String refusal(JSONObject manifest) {
        try {
            UpdateRelease.parse(manifest, "https://updates.example/audio_android");
            return "";
        } catch (Exception error) {
            return error.getMessage();
        }
    }

    @Test
    public void acceptsOnlyApksBesideTheManifestOnTheUpdateServer() throws Exception {
        String server = "https://updates.example/audio_android/android/";
        assertEquals("", refusal(manifest(server + "p.apk")));
        String foreign = "Die APK-Adresse gehört nicht zum Updateserver.";
        // Refused in turn: another host, plain http, dot segments leaving the path, a
        // percent-encoded dot, a query string and a name not ending in .apk.
        assertEquals(foreign, refusal(manifest("https://evil.example/audio_android/android/p.apk")));
        assertEquals(foreign, refusal(manifest("http://updates.example/audio_android/android/p.apk")));
        assertEquals(foreign, refusal(manifest(server + "../../p.apk")));
        assertEquals(foreign, refusal(manifest(server + "p%2e.apk")));
        assertEquals(foreign, refusal(manifest(server + "p.apk?x=1")));
        assertEquals(foreign, refusal(manifest(server + "p.zip")));
        // Broken fields get a general message, separate from the address one.
        assertEquals("Ungültige Updateinformation.", refusal(manifest(server + "p.apk").put("sha256", "xyz")));
        assertEquals("Ungültige Updateinformation.", refusal(manifest(server + "p.apk").put("schema", 2)));
        assertEquals("Ungültige Updateinformation.", refusal(manifest(server + "p.apk").put("size", 0)));
    }

    @Test
    public void blocksWinOverAFailedAnswerAndOnlyActiveAllows() throws Exception {
        // A hard block counts even when success is false.
        assertEquals(AccessState.HARD, AccessState.from(new JSONObject().put("success", false).put("hardBlocked", true), "active"));
        assertEquals(AccessState.SOFT, AccessState.from(new JSONObject().put("state", "soft_blocked"), "active"));
        // Without any block flag, a failed answer returns the state passed in, while a successful
        // one with no state gives INACTIVE.
        assertEquals("a failed answer keeps the state", "active", AccessState.from(new JSONObject().put("success", false), "active"));
        assertEquals(AccessState.SOFT, AccessState.from(new JSONObject().put("success", true).put("blocked", true), "active"));
        assertEquals(AccessState.INACTIVE, AccessState.from(new JSONObject().put("success", true), "active"));
        assertTrue(AccessState.allowed(AccessState.ACTIVE));
        assertFalse(AccessState.allowed(AccessState.SOFT));
    }

    @Test
    public void aDownloadThatDoesNotMatchItsManifestIsThrownAway() throws Exception {
        File android = folder.newFolder("android");
        // Serves a copy of the sample APK as version 33 from a fresh folder, so the server script
        // reads only this test's data.
        byte[] apk = Files.readAllBytes(StandIns.sample("management/android/player-0.4.15.apk").toPath());
        Files.write(new File(android, "player.apk").toPath(), apk);
        Files.writeString(new File(android, "version.json").toPath(), "{\"apk\":\"player.apk\",\"versionCode\":33,\"versionName\":\"0.4.15\"}");
        management = new StandIns("management_server.py", folder.getRoot().getPath());
        ManagementClient client = new ManagementClient(management.url);
        UpdateRelease release = client.update();
        // Version 33 must be above this build's VERSION_CODE.
        assertTrue(release.newerThan(BuildConfig.VERSION_CODE));
        File target = folder.newFolder("updates");
        List<Integer> progress = new ArrayList<>();
        File saved = client.download(release, target, progress::add);
        assertEquals(apk.length, saved.length());
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));

        JSONObject manifest = new JSONObject().put("schema", 1).put("versionCode", 33).put("versionName", "0.4.15")
                .put("apkUrl", release.url).put("size", apk.length);
        String wrongSum = "Integritätsprüfung fehlgeschlagen";
        // BigInteger with signum 1 reads the digest as positive, and %064x pads it to 64 hex
        // digits, so a digest that starts with zero bytes keeps its width.
        String sum = String.format("%064x", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
        // Two mismatches, a wrong hash and the right hash with a size one above the file, must
        // both fail the integrity check and leave neither update.apk nor its .part file.
        for (JSONObject wrong : new JSONObject[]{new JSONObject(manifest.toString()).put("sha256", "00".repeat(32)),
                new JSONObject(manifest.toString()).put("sha256", sum).put("size", apk.length + 1)}) {
            try {
                client.download(UpdateRelease.parse(wrong, management.url), target, value -> { });
                throw new AssertionError("accepted a download that does not match");
            } catch (java.io.IOException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().startsWith(wrongSum));
            }
            assertFalse(new File(target, "update.apk").exists());
            assertFalse(new File(target, "update.apk.part").exists());
        }
        try {
            // A declared size one below the file gives its own message instead, so a download
            // longer than announced is caught apart from the hash check.
            client.download(UpdateRelease.parse(new JSONObject(manifest.toString()).put("sha256", sum)
                    .put("size", apk.length - 1), management.url), target, value -> { });
            throw new AssertionError("accepted a download over its size");
        } catch (java.io.IOException expected) {
            assertEquals("APK-Größe stimmt nicht.", expected.getMessage());
        }
    }
}
