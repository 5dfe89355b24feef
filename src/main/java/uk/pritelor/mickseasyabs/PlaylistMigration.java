/*
 * Builds a new device playlist store, plus a map of key writes, from a snapshot of stored values;
 * it returns the writes rather than storing them. Catalog keys and playlist names are sorted, so
 * collision suffixes come out the same for the same input. Each migrated catalog gets a marker
 * write that makes the catalog skipped once that write is present in the values.
 */
package uk.pritelor.mickseasyabs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Merges old source-scoped playlist catalogs into the canonical device store. */
final class PlaylistMigration {
    static final String DEVICE_KEY = "device:playlists:v1";

    static Result merge(Map<String, ?> values) throws JSONException {
        Object rawDevice = values.get(DEVICE_KEY);
        Result result = new Result(new JSONObject(rawDevice instanceof String
                ? (String) rawDevice : "{}"));
        List<String> keys = new ArrayList<>(values.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            // Skips non-catalog keys, catalogs already marked as migrated, and values that are not
            // strings; the device key itself never starts with catalog:.
            if (!key.startsWith("catalog:") || values.containsKey("migrated:" + key)
                    || !(values.get(key) instanceof String)) continue;
            JSONObject playlists = new JSONObject((String) values.get(key));
            boolean navidrome = key.startsWith("catalog:navidrome|");
            List<String> names = new ArrayList<>();
            playlists.keys().forEachRemaining(names::add);
            Collections.sort(names);
            for (String name : names) {
                JSONArray source = playlists.getJSONArray(name);
                JSONArray migrated = new JSONArray();
                for (int i = 0; i < source.length(); i++) {
                    // Reparsing the item's text gives a separate JSONObject, so adding sourceScope
                    // leaves the parsed catalog untouched.
                    JSONObject item = new JSONObject(source.getJSONObject(i).toString());
                    // In catalogs without the navidrome flag, a blank sourceScope is filled with
                    // the key minus its prefix, so key catalog:foo gives foo.
                    if (!navidrome && item.optString("sourceScope").isEmpty())
                        item.put("sourceScope", key.substring("catalog:".length()));
                    migrated.put(item);
                }
                String target = name;
                // If "Mix" is taken, the navidrome flag picks "Mix (Musik)" or "Mix (ABS)". If
                // that is taken too, a counter from 2 is appended, as in "Mix (ABS) (2)".
                if (result.playlists.has(target))
                    target = name + (navidrome ? " (Musik)" : " (ABS)");
                String unique = target;
                for (int suffix = 2; result.playlists.has(unique); suffix++) unique = target + " (" + suffix + ")";
                result.playlists.put(unique, migrated);
                // Resume data moves with the playlist, keyed by the device key and the final
                // unique name.
                Object resume = values.get("resume:" + key + ":" + name);
                if (resume instanceof String)
                    result.writes.put("resume:" + DEVICE_KEY + ":" + unique, (String) resume);
            }
            result.writes.put("migrated:" + key, "1");
        }
        // The device store is always written, even when no catalog was migrated.
        result.writes.put(DEVICE_KEY, result.playlists.toString());
        return result;
    }

    static final class Result {
        final JSONObject playlists;
        final Map<String, String> writes = new LinkedHashMap<>();

        Result(JSONObject playlists) {
            this.playlists = playlists;
        }
    }
}
