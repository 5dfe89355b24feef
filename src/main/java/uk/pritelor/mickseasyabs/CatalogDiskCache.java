/*
 * Stores catalog JSON on disk, one file per key, in a catalog-v2 folder. File names are built from
 * SHA-256 hashes of the server scope and the key, so different scopes get different names. read
 * and write are synchronized on the instance. write wraps data in a schema 1 envelope and then
 * trims the folder to at most 512 files and 64 MiB, removing the oldest first. Any read failure
 * returns null, and any write failure is dropped.
 */
package uk.pritelor.mickseasyabs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONObject;

final class CatalogDiskCache {
  /**
   * 64 MiB (67,108,864 bytes) limits both a single file and the total of the folder.
   */
  private static final long MAX_BYTES = 64L * 1024L * 1024L;

  private final File folder;
  private final String scope;

  CatalogDiskCache(File parent, String serverScope) {
    folder = new File(parent, "catalog-v2");
    folder.mkdirs();
    scope = hash(serverScope) + "-";
  }

  private static String hash(String value) {
    try {
      byte[] bytes = MessageDigest.getInstance("SHA-256")
        .digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder result = new StringBuilder();
      // Masking with 0xff keeps negative bytes as two hex digits, which gives 64 lowercase
      // characters.
      for (byte item : bytes) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
      return result.toString();
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  private File file(String key) {
    return new File(folder, scope + hash(key) + ".json");
  }

  synchronized JSONObject read(String key) {
    File file = file(key);
    if (!file.isFile() || file.length() > MAX_BYTES) return null;
    try (InputStream source = new FileInputStream(file);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8 * 1024];
      for (int count; (count = source.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
      JSONObject envelope = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
      // Files with any other schema are treated as absent.
      if (envelope.optInt("schema") != 1) return null;
      return envelope.optJSONObject("data");
    } catch (Exception error) {
      return null;
    }
  }

  synchronized void write(String key, JSONObject data) {
    File target = file(key);
    File temporary = new File(folder, target.getName() + ".tmp");
    try {
      byte[] payload = new JSONObject()
        .put("schema", 1)
        .put("savedAt", System.currentTimeMillis())
        .put("data", data)
        .toString()
        .getBytes(StandardCharsets.UTF_8);
      // An envelope over the limit is skipped entirely, since read would reject it anyway.
      if (payload.length > MAX_BYTES) return;

      // Write the temporary file first, then copy it over the target.
      try (FileOutputStream output = new FileOutputStream(temporary)) {
        output.write(payload);
        output.getFD().sync();
      }
      try (InputStream input = new FileInputStream(temporary);
           FileOutputStream output = new FileOutputStream(target)) {
        byte[] buffer = new byte[8 * 1024];
        for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
        output.getFD().sync();
      }
      temporary.delete();
      trim();
    } catch (Exception ignored) {
      temporary.delete();
    }
  }

  private void trim() {
    // Temporary files end in .json.tmp and are not counted, but files of every scope are.
    File[] files = folder.listFiles((directory, name) -> name.endsWith(".json"));
    if (files == null) return;
    Arrays.sort(files, Comparator.comparingLong(File::lastModified));
    long size = 0;
    for (File file : files) size += file.length();
    int count = files.length;
    for (File file : files) {
      // If 520 files stay within the size limit, the 8 least recently modified are removed. A file
      // that fails to delete is not subtracted, so the next one is tried.
      if (size <= MAX_BYTES && count <= 512) return;
      long length = file.length();
      if (file.delete()) {
        size -= length;
        count--;
      }
    }
  }
}
