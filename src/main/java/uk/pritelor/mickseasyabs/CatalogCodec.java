/*
 * Converts a CatalogPage to and from JSON with the keys series, books, authors, total and more.
 * Books pass through Book.snapshot and Book.from, and series groups through SeriesGroup's snapshot
 * and its JSON constructor. The queue list is not written, so a decoded page has an empty queue.
 */
package uk.pritelor.mickseasyabs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CatalogCodec {
  static JSONObject encode(CatalogPage page) throws JSONException {
    JSONArray series = new JSONArray();
    JSONArray books = new JSONArray();
    JSONArray authors = new JSONArray();
    for (SeriesGroup group : page.series) {
      series.put(group.snapshot());
    }
    for (Book book : page.books) {
      books.put(book.snapshot());
    }
    for (CatalogPage.Author author : page.authors) {
      // The author count is stored under numBooks, the key that decode reads back into count.
      authors.put(new JSONObject()
        .put("id", author.id)
        .put("name", author.name)
        .put("numBooks", author.count));
    }
    return new JSONObject()
      .put("series", series)
      .put("books", books)
      .put("authors", authors)
      .put("total", page.total)
      .put("more", page.more);
  }

  static CatalogPage decode(JSONObject json) {
    CatalogPage page = new CatalogPage();
    JSONArray series = json.optJSONArray("series");
    if (series != null) {
      for (int i = 0; i < series.length(); i++) {
        // Entries that are not JSON objects are skipped rather than failing the whole page.
        if (series.optJSONObject(i) != null) {
          page.series.add(new SeriesGroup(series.optJSONObject(i)));
        }
      }
    }
    JSONArray books = json.optJSONArray("books");
    if (books != null) {
      for (int i = 0; i < books.length(); i++) {
        if (books.optJSONObject(i) != null) {
          page.books.add(Book.from(books.optJSONObject(i)));
        }
      }
    }
    JSONArray authors = json.optJSONArray("authors");
    if (authors != null) {
      for (int i = 0; i < authors.length(); i++) {
        JSONObject author = authors.optJSONObject(i);
        if (author != null) {
          page.authors.add(new CatalogPage.Author(
            author.optString("id"), author.optString("name"), author.optInt("numBooks")));
        }
      }
    }
    // A missing total decodes as 0 and a missing more as false.
    page.total = json.optInt("total");
    page.more = json.optBoolean("more");
    return page;
  }
}
