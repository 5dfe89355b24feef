/*
 * Keeps named playlists as one JSON object in SharedPreferences, mapping each playlist name to an
 * array of book snapshots. The object is held in memory as data; every change edits it and then
 * writes it back under key. A resume entry per playlist sits under its own preference key,
 * "resume:" + key + ":" + name, which rename and delete move or drop alongside the playlist.
 * Playlist names are case-sensitive keys, but names() sorts them without regard to case.
 */
package uk.pritelor.mickseasyabs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlaylistStore {
  private final SharedPreferences prefs;
  private final String key;
  private JSONObject data;

  PlaylistStore(Context context) {
    this(context.getSharedPreferences("playlists", Context.MODE_PRIVATE));
  }

  PlaylistStore(SharedPreferences preferences) {
    this(preferences, PlaylistMigration.DEVICE_KEY);
    try {
      // The merge result's writes are committed synchronously, and data is replaced only after the
      // commit succeeds. If storing fails, the instance keeps the playlists it read in the
      // two-argument constructor.
      PlaylistMigration.Result migrated = PlaylistMigration.merge(prefs.getAll());
      SharedPreferences.Editor writes = prefs.edit();
      for (Map.Entry<String, String> entry : migrated.writes.entrySet()) {
        writes.putString(entry.getKey(), entry.getValue());
      }
      if (!writes.commit()) {
        throw new IllegalStateException("Playlists konnten nicht übernommen werden.");
      }
      data = migrated.playlists;
    } catch (JSONException invalid) {
      throw new IllegalStateException("Bestehende Playlists konnten nicht gelesen werden; Originaldaten bleiben erhalten.", invalid);
    }
  }

  PlaylistStore(Context context, AbsApi api) { this(context); }

  PlaylistStore(Context context, NavidromeApi api) { this(context); }

  /**
   * A missing or unparsable value starts from an empty object. This constructor does not run the
   * migration.
   */
  PlaylistStore(SharedPreferences preferences, String storeKey) {
    prefs = preferences;
    key = storeKey;
    try { data = new JSONObject(prefs.getString(key, "{}")); }
    catch (JSONException invalid) { data = new JSONObject(); }
  }

  List<String> names() {
    List<String> names = new ArrayList<>();
    data.keys().forEachRemaining(names::add);
    names.sort(String.CASE_INSENSITIVE_ORDER);
    return names;
  }

  List<Book> books(String name) {
    List<Book> result = new ArrayList<>();
    JSONArray array = data.optJSONArray(name);
    // An unknown playlist gives an empty list rather than an error. Entries that are not JSON
    // objects are skipped.
    if (array == null) return result;
    for (int i = 0; i < array.length(); i++) {
      JSONObject book = array.optJSONObject(i);
      if (book != null) result.add(Book.from(book));
    }
    return result;
  }

  void create(String name) throws Exception {
    if (name.trim().isEmpty()) throw new Exception("Bitte einen Namen eingeben.");
    if (data.has(name.trim())) throw new Exception("Diese Playlist existiert bereits.");
    // The trimmed name is both checked and stored, so " Krimi " is saved as "Krimi". The duplicate
    // check uses exact case.
    data.put(name.trim(), new JSONArray());
    save();
  }

  void add(String playlist, Book book) throws Exception {
    addAll(playlist, Collections.singletonList(book));
  }

  void addAll(String playlist, Collection<Book> selected) throws Exception {
    JSONArray books = data.optJSONArray(playlist);
    if (books == null) throw new Exception("Diese Playlist existiert nicht mehr.");
    Set<String> existing = new HashSet<>();
    for (int i = 0; i < books.length(); i++) {
      JSONObject book = books.optJSONObject(i);
      if (book != null) existing.add(book.optString("id"));
    }
    // The existing set also catches repeats within selected. With stored id a and selected a, b,
    // b, only one b is appended. The playlist is saved even when nothing was added.
    for (Book book : selected) if (existing.add(book.id)) books.put(book.snapshot());
    data.put(playlist, books);
    save();
  }

  void removeAll(String playlist, Collection<String> ids) throws Exception {
    Set<String> removed = new HashSet<>(ids);
    JSONArray books = data.optJSONArray(playlist);
    if (books == null) throw new Exception("Diese Playlist existiert nicht mehr.");
    JSONArray filtered = new JSONArray();
    for (int i = 0; i < books.length(); i++) {
      JSONObject book = books.optJSONObject(i);
      // Entries that are not objects are dropped as well.
      if (book != null && !removed.contains(book.optString("id"))) filtered.put(book);
    }
    data.put(playlist, filtered);
    save();
  }

  void remove(String playlist, String id) throws Exception {
    if (data.optJSONArray(playlist) == null) throw new Exception("Diese Playlist existiert nicht mehr.");
    JSONArray filtered = new JSONArray();
    // Each kept entry is rebuilt through Book.from and written back as book.raw. Non-object
    // entries disappear here too.
    for (Book book : books(playlist)) if (!book.id.equals(id)) filtered.put(book.raw);
    data.put(playlist, filtered);
    save();
  }

  String rename(String oldName, String newName) throws Exception {
    String safe = PlaylistNames.rename(data, oldName, newName);
    // If the returned name is unchanged, the method returns before anything is persisted.
    if (safe.equals(oldName)) return safe;
    String oldPosition = "resume:" + key + ":" + oldName;
    String newPosition = "resume:" + key + ":" + safe;
    SharedPreferences.Editor editor = prefs.edit().putString(key, data.toString()).remove(oldPosition);
    // The resume value follows the new name. If there is none, a stale value under the new name is
    // cleared so it cannot be inherited.
    if (prefs.contains(oldPosition)) editor.putString(newPosition, prefs.getString(oldPosition, ""));
    else editor.remove(newPosition);
    editor.apply();
    return safe;
  }

  void delete(String name) {
    data.remove(name);
    save();
    prefs.edit().remove("resume:" + key + ":" + name).apply();
  }
  String resume(String name) { return prefs.getString("resume:" + key + ":" + name, ""); }
  String playbackKey(String name) { return key + ":" + name; }
  /**
   * apply writes asynchronously, so a failed disk write is not reported to callers.
   */
  private void save() { prefs.edit().putString(key, data.toString()).apply(); }
}
