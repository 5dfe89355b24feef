/*
 * Builds an update description from JSON, and parse either returns a release that passed every
 * check or throws. Missing fields read as 0 or empty and fail validation.
 */
package uk.pritelor.mickseasyabs;

import java.io.IOException;
import java.net.URI;

import org.json.JSONObject;

final class UpdateRelease {
    final int code;
    final String version;
    final String url;
    final String sha256;
    final String notes;
    final long size;

    private UpdateRelease(JSONObject json) {
        code = json.optInt("versionCode");
        version = json.optString("versionName");
        url = json.optString("apkUrl");
        sha256 = json.optString("sha256");
        notes = json.optString("notes");
        size = json.optLong("size");
    }

    static UpdateRelease parse(JSONObject json, String serverUrl) throws Exception {
        UpdateRelease release = new UpdateRelease(json);
        URI server = new URI(serverUrl);
        URI apk = new URI(release.url);
        boolean valid = json.optInt("schema") == 1
                && release.code > 0
                && !release.version.isEmpty()
                && release.sha256.matches("[a-fA-F0-9]{64}");
        // The size cap is 100 MiB (104,857,600 bytes). Metadata faults reach the generic message
        // at the end, and address faults get the specific one.
        if (valid && release.size > 0 && release.size <= 100L * 1024 * 1024) {
            boolean sameServer = server.getScheme().equals(apk.getScheme())
                    && server.getHost().equals(apk.getHost())
                    && server.getPort() == apk.getPort()
                    && apk.getUserInfo() == null
                    && apk.getFragment() == null
                    && apk.getQuery() == null
                    && !apk.getRawPath().contains("%")
                    && apk.getPath().endsWith(".apk")
                    && apk.normalize().getPath().startsWith(server.getPath() + "/android/");
            if (!sameServer) throw new IOException("Die APK-Adresse geh\u00f6rt nicht zum Updateserver.");
            return release;
        }
        throw new IOException("Ungültige Updateinformation.");
    }

    /**
     * Only a strictly higher code counts, so an equal code is not newer.
     */
    boolean newerThan(int installedCode) { return code > installedCode; }
}
