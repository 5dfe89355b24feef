/*
 * Caches radio station artwork per server, user and radio scope. A small metadata store records a
 * fingerprint and an image revision for each station. Image bytes are kept in a separate
 * CoverDiskCache limited to 32 MiB and keyed by scope, revision and station, so changing the
 * revision bypasses older bytes.
 */
package uk.pritelor.mickseasyabs;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Separate, bounded persistence for optional radio artwork. */
final class RadioArtworkCache {
  private final CatalogDiskCache metadata;
  private final CoverDiskCache images;
  private final String scope;

  RadioArtworkCache(File directory, String serverId, String userId) {
    scope = CoverDiskCache.key(serverId, userId, "radio");
    metadata = new CatalogDiskCache(new File(directory, "radio-art-v1"), scope);
    images = new CoverDiskCache(new File(directory, "radio-art-v1/images"), 32L * 1024L * 1024L);
  }

  /** Reuses an image revision until its fingerprint changes or a refresh is requested. */
  synchronized String revision(String stationId, String fingerprint, boolean refresh) throws JSONException {
    JSONObject saved = metadata.read(stationId);
    // An unchanged fingerprint keeps the saved revision, even one made by an earlier refresh. A
    // new fingerprint becomes the revision itself.
    String revision = saved != null && fingerprint.equals(saved.optString("fingerprint"))
        ? saved.optString("revision") : fingerprint;
    // The random suffix gives a new image key, so a refresh always loads fresh bytes.
    if (refresh) revision = fingerprint + "|" + UUID.randomUUID();
    // Metadata is written only when the revision actually changes.
    if (saved == null || !revision.equals(saved.optString("revision"))) {
      metadata.write(stationId, new JSONObject().put("fingerprint", fingerprint).put("revision", revision));
    }
    return revision;
  }

  synchronized String lastRevision(String stationId) {
    JSONObject saved = metadata.read(stationId);
    return saved == null ? "" : saved.optString("revision");
  }

  /**
   * Not synchronized. The cache and loader handle concurrent requests themselves.
   */
  byte[] image(String stationId, String revision, CoverDiskCache.Loader loader) throws Exception {
    return images.getOrLoad(scope, CoverDiskCache.key(scope, revision, stationId), loader);
  }

  void invalidate(String stationId, String revision) throws Exception {
    images.invalidate(CoverDiskCache.key(scope, revision, stationId));
  }
}
