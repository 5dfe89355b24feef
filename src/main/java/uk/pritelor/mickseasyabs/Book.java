/*
 * Models one playable item whose source is an AudioSource value, built by from out of item JSON
 * with several fallback keys per field. snapshot writes a reduced JSON in the shape from reads, so
 * title, author, series, sequence, duration, the source fields, addedAt and progress survive a
 * round trip, while chapters come back empty. The other methods derive display values: a percent,
 * a subtitle for each source, the artwork id and a 24-hour new flag.
 */
package uk.pritelor.mickseasyabs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Book {
  String id;
  String title;
  String author;
  String series;
  String sequence;
  AudioSource source = AudioSource.AUDIOBOOKSHELF;
  String sourceId = "";
  String sourceScope = "";
  String coverId = "";
  String album = "";
  double duration;
  double position;
  boolean finished;
  boolean progressKnown;
  long addedAt;
  JSONArray chapters;
  JSONObject raw;

  static Book from(JSONObject item) {
    Book book = new Book();
    book.raw = item;
    book.source = AudioSource.parse(item.optString("audioSource", "AUDIOBOOKSHELF"));
    book.sourceId = item.optString("sourceId");
    book.sourceScope = item.optString("sourceScope");
    book.coverId = item.optString("coverId");
    book.album = item.optString("album");
    JSONObject media = item.optJSONObject("media");
    if (media == null) media = new JSONObject();
    JSONObject metadata = media.optJSONObject("metadata");
    if (metadata == null) metadata = new JSONObject();
    book.addedAt = AbsDates.newestAddedAt(item);
    book.id = item.optString("id");
    book.title = metadata.optString("title", item.optString("title", book.id));
    book.author = metadata.optString("authorName", metadata.optString("author", ""));
    // The names in an authors array are joined only when authorName and author are both absent or
    // empty, so two entries give "A, B".
    if (book.author.isEmpty() && metadata.optJSONArray("authors") != null) {
      JSONArray authors = metadata.optJSONArray("authors");
      for (int i = 0; i < authors.length(); i++) {
        JSONObject author = authors.optJSONObject(i);
        if (author != null) book.author += (book.author.isEmpty() ? "" : ", ") + author.optString("name");
      }
    }
    JSONArray series = metadata.optJSONArray("series");
    // An empty series array yields a null first entry, so the seriesName fallback applies just as
    // when no series data exists.
    JSONObject series0 = series != null ? series.optJSONObject(0) : metadata.optJSONObject("series");
    book.series = series0 == null ? metadata.optString("seriesName", item.optString("seriesName")) : series0.optString("name");
    book.sequence = sequenceFor(item, "", book.series);
    // Duration must be set before progress runs below, because a fractional progress value is
    // multiplied by it.
    book.duration = media.optDouble("duration", 0);
    book.chapters = media.optJSONArray("chapters");
    if (book.chapters == null) book.chapters = new JSONArray();
    JSONObject progress = item.optJSONObject("userMediaProgress");
    if (progress == null) progress = item.optJSONObject("mediaProgress");
    if (progress != null) book.progress(progress);
    return book;
  }

  void progress(JSONObject progress) {
    progressKnown = true;
    // Prefers currentTime. Otherwise a 0 to 1 progress fraction is scaled, so 0.25 of a duration
    // of 3600 gives 900.
    position = progress.optDouble("currentTime", progress.optDouble("progress", 0) * duration);
    finished = progress.optBoolean("isFinished", false);
  }

  static String sequenceFor(JSONObject book, String seriesId, String seriesName) {
    String sequence = book.optString("seriesSequence", book.optString("sequence", ""));
    // Lookup order is top-level seriesSequence, then sequence, then a single series object, then
    // the matching array entry, then metadata seriesSequence, and "" if none of them is found.
    if (!sequence.isEmpty()) return sequence;
    JSONObject media = book.optJSONObject("media");
    JSONObject metadata = media == null ? null : media.optJSONObject("metadata");
    if (metadata == null) return "";
    JSONArray series = metadata.optJSONArray("series");
    JSONObject single = metadata.optJSONObject("series");
    if (single != null) return single.optString("sequence");
    if (series != null) {
      for (int i = 0; i < series.length(); i++) {
        JSONObject value = series.optJSONObject(i);
        // An id match counts only for a non-empty seriesId, a name match always counts, and the
        // first matching entry wins.
        if (value != null && (!seriesId.isEmpty() && seriesId.equals(value.optString("id"))
          || seriesName.equals(value.optString("name")))) return value.optString("sequence");
      }
    }
    return metadata.optString("seriesSequence", "");
  }

  JSONObject snapshot() {
    try {
      JSONObject book = new JSONObject();
      book.put("id", id);
      book.put("media", new JSONObject()
        .put("duration", duration)
        .put("metadata", new JSONObject()
          .put("title", title)
          .put("authorName", author)
          .put("seriesName", series)));
      book.put("audioSource", source.name());
      book.put("sourceId", sourceId);
      book.put("sourceScope", sourceScope);
      book.put("coverId", coverId);
      book.put("album", album);
      book.put("addedAt", addedAt);
      book.put("seriesSequence", sequence);
      // Unknown progress is written as JSON null, which from skips, so progressKnown stays false
      // after a round trip.
      book.put("userMediaProgress", progressKnown ? new JSONObject()
        .put("currentTime", position).put("isFinished", finished) : JSONObject.NULL);
      return book;
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }

  boolean music() {
    return source == AudioSource.NAVIDROME;
  }

  boolean radio() {
    return source == AudioSource.WEBRADIO;
  }

  boolean external() {
    return music() || radio();
  }

  String artworkId() {
    return external() ? coverId : id;
  }

  int percent() {
    if (finished) return 100;
    if (duration <= 0) return 0;
    // Capped at 99 so that only the finished flag shows 100: 3599 of 3600 gives 99, and a position
    // past the end also stays at 99.
    return Math.min(99, (int) (position * 100 / duration));
  }

  String subtitle() {
    if (radio()) return "Webradio · Live";
    if (music()) {
      return author + (album.isEmpty() ? "" : " · " + album);
    }
    if (series.isEmpty()) return author;
    return series + (sequence.isEmpty() ? "" : " · Folge " + sequence);
  }

  boolean isNew(long now) {
    return isNew(addedAt, now);
  }

  static boolean isNew(long addedAt, long now) {
    // New means added within the last 24 hours (86,400,000 ms) and not in the future, and 0 means
    // unknown and is never new. An item added 1 hour ago is new, but one added exactly 24 hours
    // ago is not.
    return addedAt > 0 && addedAt <= now && now - addedAt < 24L * 60L * 60L * 1000L;
  }
}
