/*
 * Finds the newest addedAt timestamp of a library item by comparing the item's own value with each
 * episode's and with recentEpisode's under media. Missing fields count as 0, so an item with none
 * of them yields 0.
 */
package uk.pritelor.mickseasyabs;

import org.json.JSONArray;
import org.json.JSONObject;

final class AbsDates {
  static long newestAddedAt(JSONObject item) {
    long result = item.optLong("addedAt", 0L);
    JSONObject media = item.optJSONObject("media");
    if (media == null) {
      return result;
    }
    JSONArray episodes = media.optJSONArray("episodes");
    if (episodes != null) {
      for (int i = 0; i < episodes.length(); i++) {
        JSONObject episode = episodes.optJSONObject(i);
        if (episode != null) {
          result = Math.max(result, episode.optLong("addedAt", 0L));
        }
      }
    }
    JSONObject recent = media.optJSONObject("recentEpisode");
    if (recent != null) {
      result = Math.max(result, recent.optLong("addedAt", 0L));
    }
    return result;
  }
}
