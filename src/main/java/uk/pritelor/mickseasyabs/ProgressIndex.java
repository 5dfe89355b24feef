/*
 * Indexes progress rows by libraryItemId, keeping only rows with no episode id and a non-empty
 * item id. When an id repeats, the later row replaces the earlier one, and with() depends on this
 * to override a book's progress. The known flag decides whether books missing from the list count
 * as unstarted.
 */
package uk.pritelor.mickseasyabs;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View over Audiobookshelf's progress list, keyed by library item.
 *
 * <p>Rows that belong to a podcast episode are skipped.</p>
 */
final class ProgressIndex {
  final boolean known;
  private final Map<String, JSONObject> entries = new HashMap<>();

  ProgressIndex(JSONArray progress, boolean accountProgressKnown) {
    known = accountProgressKnown;
    for (int i = 0; i < progress.length(); i++) {
      JSONObject entry = progress.optJSONObject(i);
      if (entry == null) continue;
      if (entry.isNull("episodeId") || entry.optString("episodeId").isEmpty()) {
        String libraryItemId = entry.optString("libraryItemId");
        if (!libraryItemId.isEmpty()) entries.put(libraryItemId, entry);
      }
    }
  }

  void apply(Book book) {
    if (book.source != AudioSource.AUDIOBOOKSHELF) return;
    JSONObject entry = entries.get(book.id);
    // When account progress is unknown, only books that have a row are touched. When it is known,
    // every Audiobookshelf book is first reset to unstarted, so a missing row means position 0 and
    // not finished.
    if (!known) {
      if (entry != null) book.progress(entry);
      return;
    }
    book.position = 0;
    book.finished = false;
    book.progressKnown = true;
    if (entry != null) book.progress(entry);
  }

  void apply(Collection<Book> books) { for (Book book : books) apply(book); }

  /**
   * Rows come out in HashMap order, not input order, with one row per item.
   */
  JSONArray json() { JSONArray result = new JSONArray(); for (JSONObject entry : entries.values()) result.put(entry); return result; }

  /** Returns a new index in which the book's current progress replaces its previous entry. */
  ProgressIndex with(Book book) {
    try {
      // json() holds each id once, and the new row is appended last, so the constructor's put lets
      // it replace the book's old row.
      JSONArray next = json();
      next.put(new JSONObject().put("libraryItemId", book.id)
          .put("currentTime", book.position).put("isFinished", book.finished));
      return new ProgressIndex(next, known);
    } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
  }
}
