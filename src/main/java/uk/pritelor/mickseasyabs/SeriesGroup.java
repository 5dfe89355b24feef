/*
 * Wraps a series JSON object. Its items come from "books", or else from "libraryItems". count
 * prefers numBooks, and addedAt is the newest of the series date and every item's newest date. The
 * cover item is the item with the highest sequence.
 */
package uk.pritelor.mickseasyabs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SeriesGroup {
  final String id, name, coverItemId; final int count; final long addedAt; private final JSONArray items;
  SeriesGroup(JSONObject json) {
    id = json.optString("id"); name = json.optString("name", "Unbenannte Serie"); JSONArray source = json.optJSONArray("books");
    if (source == null) source = json.optJSONArray("libraryItems"); items = source == null ? new JSONArray() : source;
    count = json.optInt("numBooks", items.length()); long newest = json.optLong("addedAt", 0);
    for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (item != null) newest = Math.max(newest, AbsDates.newestAddedAt(item)); }
    addedAt = newest; coverItemId = latestEpisodeId();
  }
  private String latestEpisodeId() {
    String newest = "", fallback = ""; double highest = -Double.MAX_VALUE;
    // Items with a null or empty id are never chosen. The last item that has an id is the fallback
    // when none has a usable sequence.
    for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (item == null || item.isNull("id")) continue;
      String id = item.optString("id"); if (id.isEmpty()) continue; fallback = id;
      // A sequence that maps to Double.MAX_VALUE is not a candidate. Because of >=, ties go to the
      // later item.
      double sequence = Timeline.sequence(Book.sequenceFor(item, this.id, name)); if (sequence < Double.MAX_VALUE && sequence >= highest) { highest = sequence; newest = id; }
    }
    return newest.isEmpty() ? fallback : newest;
  }
  /**
   * Books pass through books(), so items without an id are left out while numBooks keeps the
   * original count.
   */
  JSONObject snapshot() throws JSONException { JSONArray books = new JSONArray(); for (Book book : books()) books.put(book.snapshot()); return new JSONObject().put("id", id).put("name", name).put("numBooks", count).put("addedAt", addedAt).put("books", books); }
  /**
   * Each book takes this series' name and sequence. The sort is stable, so equal sequences keep
   * their JSON order.
   */
  List<Book> books() { List<Book> result = new ArrayList<>(); for (int i = 0; i < items.length(); i++) { JSONObject raw = items.optJSONObject(i); if (raw != null) { Book book = Book.from(raw); if (!book.id.isEmpty()) { book.series = name; book.sequence = Book.sequenceFor(raw, id, name); result.add(book); } } } result.sort(Comparator.comparingDouble(value -> Timeline.sequence(value.sequence))); return result; }
}
