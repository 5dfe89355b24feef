/*
 * Talks JSON over HTTP to a management server for activation, status checks and the update
 * manifest, and downloads and verifies an update APK. Every server call goes through request,
 * which posts the JSON body when one is given and sends a plain GET otherwise. It refuses
 * redirects, caps the reply at 2 MiB and turns error codes other than 403 into IOExceptions.
 * update hands the parsed manifest and the root to UpdateRelease.parse. download then fetches
 * release.url into a part file, checks its size and SHA-256 against the release, and only then
 * writes update.apk.
 */
package uk.pritelor.mickseasyabs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.function.IntConsumer;

import org.json.JSONObject;

final class ManagementClient {
    static final String DEMO = "https://audiobooks.dev/audiobookshelf";
    static final String PROJECT = "https://www.project.example/easy-player/";
    static final String ROOT = "https://updates.example/audio_android";
    private final String root;

    /** The system property "management.root" points the app at another management server. */
    ManagementClient() { this(System.getProperty("management.root", ROOT)); }

    ManagementClient(String root) {
        // Strips any run of trailing slashes so that root plus a path that starts with a slash has
        // exactly one slash between them; a root ending in "abs//" ends in "abs".
        this.root = root.replaceAll("/+$", "");
    }

    JSONObject activate(String name, String email, String installationId, String version)
            throws Exception {
        final String trimmedName = name.trim();
        final String trimmedEmail = email.trim();
        // Both checks use the trimmed values, and those trimmed values are what gets sent, so
        // surrounding spaces never reach the server; a name must have 2 to 120 characters
        // inclusive.
        if (trimmedName.length() < 2 || trimmedName.length() > 120)
            throw new IOException("Bitte einen Namen mit 2 bis 120 Zeichen eingeben.");
        if (trimmedEmail.length() > 254
                || !trimmedEmail.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))
            throw new IOException("Bitte eine gültige E-Mail-Adresse eingeben.");
        return request("/activate.php", new JSONObject()
                .put("name", trimmedName)
                .put("email", trimmedEmail)
                .put("installationId", installationId)
                .put("version", version)
                .put("product", "MicksEasyPlayerAndroid")
                .put("platform", "android")
                .put("privacyVersion", "2026-10-04")
                .put("registrationConfirmed", true));
    }

    /**
     * The token is sent under the key "code"; a 403 reply is returned as JSON instead of thrown,
     * so the caller must inspect it.
     */
    JSONObject status(String installationId, String token) throws Exception {
        return request("/status.php", new JSONObject()
                .put("installationId", installationId)
                .put("code", token));
    }

    /**
     * A null body makes request send a GET.
     */
    UpdateRelease update() throws Exception {
        return UpdateRelease.parse(request("/android/manifest.json", null), root);
    }

    private JSONObject request(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(root + path).openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(15000);
        // Because redirects are not followed, a 3xx reply reaches the check below and fails
        // instead of being followed to another location.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache, no-store");
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "MicksEasyPlayer-Android");
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try {
            final int code = connection.getResponseCode();
            if (code >= 300 && code < 400) {
                throw new IOException("Unerwartete Umleitung des Verwaltungsservers.");
            }
            // The error stream can be null, which the next line turns into an IOException carrying
            // the status code.
            InputStream stream = code >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw new IOException("Verwaltungsserver nicht erreichbar (" + code + ").");
            try (stream; ByteArrayOutputStream read = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int value;
                while ((value = stream.read(buffer)) != -1) {
                    // The limit is checked before each chunk is written, so a body of exactly
                    // 2097152 bytes is accepted and one more byte fails.
                    if (read.size() + value > 2097152) {
                        throw new IOException("Serverantwort zu groß.");
                    }
                    read.write(buffer, 0, value);
                }
                // A body that is not a JSON object throws JSONException here, for error codes too.
                JSONObject json = new JSONObject(
                        new String(read.toByteArray(), StandardCharsets.UTF_8));
                // 403 responses carry a regular JSON body that the caller evaluates
                if (code >= 400 && code != 403) {
                    throw new IOException(json.optString("message", "Serverfehler " + code));
                }
                return json;
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Any earlier update.apk in the directory is overwritten, and progress receives whole
     * percentages of release.size, reported at most every 200 ms.
     */
    File download(UpdateRelease release, File directory, IntConsumer progress) throws Exception {
        directory.mkdirs();
        final File part = new File(directory, "update.apk.part");
        final File apk = new File(directory, "update.apk");
        HttpURLConnection connection = (HttpURLConnection) new URL(release.url).openConnection();
        // Redirects are refused here as well, so release.url must serve the file directly, and any
        // status other than 200 fails.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache, no-store");
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", "MicksEasyPlayer-Android");
        // On any failure both files are deleted and the error rethrown, so no partial or
        // unverified APK is left behind.
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("APK konnte nicht heruntergeladen werden.");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0; long since = 0;
            try (InputStream stream = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384]; int read;
                while ((read = stream.read(buffer)) != -1) {
                    // Checking the interrupt flag for each chunk lets a caller cancel by
                    // interrupting the downloading thread.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("Download abgebrochen.");
                    }
                    total += read;
                    // Reading stops as soon as the total passes the announced size or 100 MiB;
                    // with size 5000, the read that brings the total to 5001 throws.
                    if (total > release.size || total > 100L * 1024 * 1024) {
                        throw new IOException("APK-Größe stimmt nicht.");
                    }
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    long now = System.currentTimeMillis();
                    // since starts at 0, so the first chunk always reports; 2500 of 10000 bytes
                    // reports 25.
                    if (now - since > 200) { progress.accept((int) (total * 100 / release.size)); since = now; }
                }
                output.getFD().sync();
            }
            StringBuilder hex = new StringBuilder();
            // Each digest byte becomes two lowercase hex digits, and masking with 255 stops
            // negative bytes from sign-extending.
            for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 255));
            // A short download passes the in-loop check, so the exact length is compared here
            // together with the hash, which may be in either letter case.
            if (total != release.size || !hex.toString().equalsIgnoreCase(release.sha256)) {
                throw new IOException("Integritätsprüfung fehlgeschlagen: Der Download passt nicht zur Updatebeschreibung. Bitte das Update später erneut prüfen; auf dem Updateserver müssen APK und manifest.json aus demselben Paket liegen.");
            }
            // The verified part file is copied, not renamed, into update.apk and synced before the
            // part file is deleted.
            try (FileInputStream input = new FileInputStream(part);
                 FileOutputStream output = new FileOutputStream(apk)) {
                byte[] buffer = new byte[16384]; int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                output.getFD().sync();
            }
            part.delete();
            return apk;
        } catch (Exception error) { part.delete(); apk.delete(); throw error; }
        finally { connection.disconnect(); }
    }
}
