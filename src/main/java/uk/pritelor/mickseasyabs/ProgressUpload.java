/*
 * Replays queued progress uploads in order through a Sender, using each entry's path and body. For
 * a few HTTP statuses it retries as a direct PATCH of the item's progress. It returns the entries
 * still pending, a per-item status text and an overall status.
 */
package uk.pritelor.mickseasyabs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProgressUpload {
  interface Sender { void send(String method, String path, JSONObject body) throws Exception; }
  static final class Result {
    final JSONArray pending; final String status; final Map<String, String> itemStatus;
    Result(JSONArray pending, String status, Map<String, String> itemStatus) { this.pending = pending; this.status = status; this.itemStatus = itemStatus; }
    String statusFor(String itemId) { return itemStatus.getOrDefault(itemId, ""); }
  }

  static Result flush(JSONArray queue, Sender sender) throws Exception {
    JSONArray pending = new JSONArray(); Map<String, String> itemStatus = new HashMap<>(); String lastError = "";
    for (int i = 0; i < queue.length(); i++) {
      // A queue element that is not an object throws straight out of flush, because this line is
      // outside the try.
      JSONObject item = queue.getJSONObject(i);
      String itemId = item.optString("itemId");
      try {
        try { sender.send("POST", item.getString("path"), item.getJSONObject("body")); }
        catch (AbsApi.HttpError remote) {
          // For these statuses, write the progress directly instead.
          if (itemId.isEmpty() || !(remote.status == 404 || remote.status == 410 || remote.status == 400 || remote.status == 500)) throw remote;
          JSONObject body = item.getJSONObject("body");
          // isFinished is derived from progress. Progress 1.0 gives true and 0.98 gives false. A
          // missing progress reads as NaN, which is also false.
          sender.send("PATCH", "/api/me/progress/" + AbsApi.segment(itemId), new JSONObject()
              .put("currentTime", body.optDouble("currentTime")).put("duration", body.optDouble("duration"))
              .put("progress", body.optDouble("progress")).put("isFinished", body.optDouble("progress") >= 1.0));
        }
        // A failure of the fallback PATCH falls through to the outer catch like any other error.
        itemStatus.put(itemId, "Fortschritt synchronisiert");
        // Earlier pending entries for the same item are superseded.
        JSONArray remaining = new JSONArray();
        // Earlier failed entries for this item are dropped once a later one succeeds. Entries with
        // an empty itemId never remove anything.
        for (int j = 0; j < pending.length(); j++) if (itemId.isEmpty() || !itemId.equals(pending.getJSONObject(j).optString("itemId"))) remaining.put(pending.get(j));
        pending = remaining;
      } catch (Exception error) {
        pending.put(item);
        boolean remote = error instanceof AbsApi.HttpError;
        // The text comes from the HTTP status if there is one, a connection hint for an
        // IOException, or a generic failure otherwise.
        lastError = remote ? "ABS meldet HTTP " + ((AbsApi.HttpError) error).status : error instanceof IOException ? "Verbindung oder Anmeldung prüfen" : "Übertragung fehlgeschlagen";
        itemStatus.put(itemId, "Fortschritt lokal gespeichert · " + lastError);
        // Connection and authorization failures keep the rest of the queue for later.
        if (!remote || ((AbsApi.HttpError) error).status == 401 || ((AbsApi.HttpError) error).status == 403) {
          for (int j = i + 1; j < queue.length(); j++) {
            JSONObject queued = queue.getJSONObject(j);
            pending.put(queued);
            itemStatus.put(queued.optString("itemId"), "Fortschritt lokal gespeichert · " + lastError);
          }
          break;
        }
      }
    }
    // The overall status names only the last error seen, even when several entries failed.
    return new Result(pending, pending.length() == 0 ? "Fortschritt synchronisiert" : "Fortschritt lokal gespeichert · " + lastError, itemStatus);
  }
}
