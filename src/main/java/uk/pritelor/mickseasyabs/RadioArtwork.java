package uk.pritelor.mickseasyabs;

import java.util.Locale;

import org.json.JSONObject;

/** Derives the cover art ID for a radio station row. */
final class RadioArtwork {
  /** Image file names are replaced by an ID derived from the station ID; empty means no cover. */
  static String coverId(JSONObject station) {
    String value = station.optString("coverArt", "").trim();
    if (value.isEmpty()) return "";
    String lower = value.toLowerCase(Locale.ROOT);
    // Matching on the lowercased value also catches ".PNG". Station "42" gives "ra-42". Any other
    // value is returned unchanged, in its original case.
    if (lower.matches(".*\\.(png|jpe?g|webp|gif|bmp|avif)$")) {
      String stationId = station.optString("id", "");
      return stationId.isEmpty() ? "" : "ra-" + stationId;
    }
    return value;
  }
}
