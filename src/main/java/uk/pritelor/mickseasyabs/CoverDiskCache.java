/*
 * Caches cover image bytes as files named by a SHA-256 of the cache key, so repeated requests read
 * from disk instead of calling the loader. getOrLoad first compares a remembered server revision
 * with a ".revision" sidecar file and discards a stale image. It then serves the file if present;
 * otherwise it applies per-scope and per-key cooldowns and a minimum gap between downloads before
 * loading and storing. After each store, trim deletes least-recently-used images until the folder
 * fits the byte limit. revision and deferScope fill the in-memory maps that getOrLoad reads.
 */
package uk.pritelor.mickseasyabs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Festplattencache fuer Cover mit Revisionspruefung, Fehlersperre, Drosselung und LRU-Begrenzung. */
final class CoverDiskCache {
    interface Loader { byte[] load() throws Exception; }
    private final File dir;
    private final long limit;
    /**
     * Per-key retry deadline in epoch millis after a failed or empty load. It is only touched
     * inside synchronized methods, so a plain HashMap is used.
     */
    private final Map<String, Long> failed = new HashMap<>();
    /**
     * Per-scope deadline set by deferScope, which is not synchronized, hence the concurrent map.
     */
    private final Map<String, Long> blocked = new ConcurrentHashMap<>();
    private final Map<String, String> revisions = new ConcurrentHashMap<>();
    /**
     * System.nanoTime at the start of the last download, used to space downloads at least 500 ms
     * apart.
     */
    private long lastDownload;
    CoverDiskCache(File dir, long limit) { this.dir = dir; this.limit = limit; }
    /**
     * Length prefixes keep keys unambiguous: server "ab" with id "c" gives "2:ab1:c…", while
     * server "a" with id "bc" gives "1:a2:bc…".
     */
    static String key(String server, String id, String size) {
        return server.length() + ":" + server + id.length() + ":" + id + size.length() + ":" + size;
    }
    private File file(String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        // value & 0xff turns the signed byte into 0 to 255, so each byte gives exactly two hex
        // digits, 64 in total.
        for (byte value : hash) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return new File(dir, builder + ".jpg");
    }
    /**
     * Returns cached or freshly loaded bytes. It returns null while a cooldown applies or when the
     * loader returns nothing. Loader exceptions propagate after a one-minute cooldown is set.
     * Being synchronized, loads run one at a time, so the download gap holds across threads.
     */
    synchronized byte[] getOrLoad(String scope, String key, Loader loader) throws Exception {
        File file = file(key);
        String serverRevision = revisions.getOrDefault(key, "");
        File revision = new File(dir, file.getName() + ".revision");
        if (!serverRevision.isEmpty()) {
            String stored = "";
            try { if (revision.isFile()) stored = new String(read(revision), StandardCharsets.UTF_8); }
            catch (IOException ignored) { }
            // A different stored revision means the image on disk is outdated, so it is deleted
            // and any failure cooldown cleared to allow an immediate reload. With no stored
            // revision, the existing image is kept.
            if (!stored.isEmpty() && !stored.equals(serverRevision)) { file.delete(); failed.remove(key); }
            try {
                if (!stored.equals(serverRevision) && (dir.isDirectory() || dir.mkdirs()))
                    write(revision, serverRevision.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) { }
        }
        // Empty files and files over 4 MiB are not served and are reloaded.
        if (file.isFile() && file.length() > 0 && file.length() <= 4 * 1024 * 1024) {
            // Updating the modification time marks the file as recently used for trim.
            try { byte[] cached = read(file); file.setLastModified(System.currentTimeMillis()); return cached; }
            catch (IOException ignored) { }
        }
        long now = System.currentTimeMillis();
        if (blocked.getOrDefault(scope, 0L) > now || failed.getOrDefault(key, 0L) > now) return null;
        // Example: if the last download began 200 ms ago, wait is 300 ms; after 600 ms it is
        // negative and no sleep happens.
        long wait = 500 - (System.nanoTime() - lastDownload) / 1_000_000L;
        if (wait > 0) Thread.sleep(wait);
        lastDownload = System.nanoTime();
        byte[] data;
        try { data = loader.load(); }
        catch (Exception error) { failed.put(key, now + 60_000L); throw error; }
        if (data == null || data.length == 0) { failed.put(key, now + 60_000L); return null; }
        failed.remove(key);
        // Data over 4 MiB is returned but not stored, matching the read limit above.
        if (data.length <= 4 * 1024 * 1024 && (dir.isDirectory() || dir.mkdirs())) {
            // Writing a temp file and renaming it keeps a half-written image from being read as a
            // cover. If the rename fails, the file is written directly.
            File temp = new File(dir, file.getName() + ".tmp");
            try {
                try (FileOutputStream output = new FileOutputStream(temp)) { output.write(data); }
                if (!temp.renameTo(file)) { write(file, data); temp.delete(); }
                trim();
            } catch (IOException ignored) { temp.delete(); }
        }
        return data;
    }
    void revision(String key, String revision) {
        if (!revision.isEmpty()) revisions.put(key, revision);
    }
    void deferScope(String scope, long millis) {
        // Clamped to one minute to one hour; for example, 5_000 becomes 60_000.
        blocked.put(scope, System.currentTimeMillis() + Math.max(60_000L, Math.min(3_600_000L, millis)));
    }
    /**
     * The revision sidecar file is left in place.
     */
    synchronized void invalidate(String key) throws Exception { file(key).delete(); failed.remove(key); }
    private static byte[] read(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }
    private static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file)) { output.write(data); output.getFD().sync(); }
    }
    /**
     * Files are sorted by modification time, oldest first, so the least recently used covers go
     * first. Deletion stops once total is at or under limit, and each deleted image takes its
     * .revision file with it.
     */
    private void trim() {
        File[] files = dir.listFiles((folder, name) -> name.endsWith(".jpg"));
        if (files == null) return;
        long total = 0;
        for (File file : files) total += file.length();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (total <= limit) return;
            long length = file.length();
            if (file.delete()) { total -= length; new File(dir, file.getName() + ".revision").delete(); }
        }
    }
}
