/*
 * Assigns albums to named collections with an optional edition, taken from markers on their songs,
 * and builds browsing views over them. A caller constructs the object with the album list, passes
 * one or more song arrays to acceptSongs, then calls finish. finish returns copies of the albums,
 * with micksCollection and micksEdition set where the songs agree. The static root folds tagged
 * albums into one group per collection name, ignoring case. members lists one collection's albums
 * ordered by edition and then by natural title order.
 */
package uk.pritelor.mickseasyabs;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MusicCollections {
    static final String COMMENT_PREFIX = "MicksMusicCollection:";

    /**
     * Holds album copies keyed by id in input order. names and editions keep the first value seen
     * per album, and conflicts marks albums whose songs disagreed.
     */
    private final LinkedHashMap<String, JSONObject> albums = new LinkedHashMap<>();
    private final Map<String, String> names = new HashMap<>();
    private final Map<String, String> editions = new HashMap<>();
    private final Set<String> conflicts = new HashSet<>();

    MusicCollections(JSONArray albums) throws JSONException {
        for (int index = 0; index < albums.length(); index++) {
            JSONObject album = albums.optJSONObject(index);
            // Albums without an id are dropped; a repeated id keeps its first position but takes
            // the later album's content.
            if (album != null && !album.optString("id").isEmpty()) {
                // Round-tripping through a string copies the album, so finish adds fields without
                // touching the caller's array.
                this.albums.put(album.getString("id"), new JSONObject(album.toString()));
            }
        }
    }

    /**
     * Trims the text and collapses whitespace runs, so "  Box   Set " becomes "Box Set".
     */
    private static String clean(String text) { return text.trim().replaceAll("\\s+", " "); }

    void acceptSongs(JSONArray songs) throws JSONException {
        for (int index = 0; index < songs.length(); index++) {
            JSONObject song = songs.optJSONObject(index);
            if (song == null) continue;
            // albumId is preferred over parent, and songs of albums not in the list are skipped.
            final String albumId = song.optString("albumId", song.optString("parent"));
            if (!albums.containsKey(albumId)) continue;
            final String comment = song.optString("comment");
            String name = "";
            String edition = "";
            // A comment made of the prefix followed by a JSON object supplies collection and
            // edition; malformed JSON is ignored and the lookup falls through to groupings.
            if (comment.startsWith(COMMENT_PREFIX)) {
                try {
                    JSONObject marker = new JSONObject(
                            comment.substring(COMMENT_PREFIX.length()));
                    name = clean(marker.optString("collection"));
                    edition = clean(marker.optString("edition"));
                } catch (JSONException ignored) { }
            }
            if (name.isEmpty()) {
                JSONArray groupings = song.optJSONArray("groupings");
                // Only a single grouping counts, so two or more groupings yield no name; the plain
                // grouping field is read only when the groupings array is absent.
                if (groupings != null && groupings.length() == 1) {
                    name = clean(groupings.optString(0));
                } else if (groupings == null) {
                    name = clean(song.optString("grouping"));
                }
            }
            if (name.isEmpty()) continue;
            // Names compare ignoring case, so "Box Set" and "box set" agree and the first spelling
            // is kept; editions must match exactly.
            if (names.containsKey(albumId) && !names.get(albumId).equalsIgnoreCase(name)) {
                conflicts.add(albumId);
            } else {
                names.put(albumId, name);
            }
            // A song without an edition never conflicts with one that has it.
            if (!edition.isEmpty()) {
                if (editions.containsKey(albumId) && !editions.get(albumId).equals(edition)) {
                    conflicts.add(albumId);
                } else {
                    editions.put(albumId, edition);
                }
            }
        }
    }

    JSONArray finish() throws JSONException {
        JSONArray result = new JSONArray();
        for (Map.Entry<String, JSONObject> entry : albums.entrySet()) {
            JSONObject album = entry.getValue();
            final String id = entry.getKey();
            // A conflicting album gets no collection fields at all, and an album without an
            // edition gets an empty micksEdition.
            if (!conflicts.contains(id) && names.containsKey(id)) {
                album.put("micksCollection", names.get(id))
                        .put("micksEdition", editions.getOrDefault(id, ""));
            }
            result.put(album);
        }
        return result;
    }

    static JSONArray root(JSONArray albums) throws JSONException {
        LinkedHashMap<String, JSONObject> collections = new LinkedHashMap<>();
        List<JSONObject> items = new ArrayList<>();
        for (int index = 0; index < albums.length(); index++) {
            JSONObject album = albums.getJSONObject(index);
            // Untagged albums pass through unchanged; tagged ones are counted into a group keyed
            // by the lowercased name, which is displayed in the first spelling seen.
            String name = clean(album.optString("micksCollection"));
            if (name.isEmpty()) {
                items.add(album);
            } else {
                String key = name.toLowerCase(Locale.ROOT);
                JSONObject group = collections.get(key);
                if (group == null) {
                    group = new JSONObject()
                            .put("micksGroup", true).put("name", name).put("id", key)
                            .put("count", 0).put("coverArt", album.optString("coverArt"));
                    collections.put(key, group);
                }
                group.put("count", group.getInt("count") + 1);
                // The group cover comes from the first of its albums that has one.
                if (group.optString("coverArt").isEmpty()) {
                    group.put("coverArt", album.optString("coverArt"));
                }
            }
        }
        // Groups and loose albums sort together by title, and a group's title is its name.
        items.addAll(collections.values());
        items.sort((left, right) -> naturalCompare(title(left), title(right)));
        return new JSONArray(items);
    }

    static JSONArray members(JSONArray albums, String collection) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (int index = 0; index < albums.length(); index++) {
            JSONObject album = albums.getJSONObject(index);
            // Matching ignores case and whitespace differences, as root does.
            if (clean(album.optString("micksCollection")).equalsIgnoreCase(clean(collection))) {
                result.add(album);
            }
        }
        // Numeric editions first, then natural title order
        result.sort((left, right) -> {
            BigDecimal a = null;
            BigDecimal b = null;
            // Editions compare as decimals with a comma accepted, so "1,5" sorts between "1" and
            // "2". Missing or non-numeric editions sort after all numeric ones, and equal editions
            // and those without a number fall back to title order.
            try {
                a = new BigDecimal(left.optString("micksEdition").replace(',', '.'));
            } catch (NumberFormatException ignored) { }
            try {
                b = new BigDecimal(right.optString("micksEdition").replace(',', '.'));
            } catch (NumberFormatException ignored) { }
            if (a != null && b != null && a.compareTo(b) != 0) return a.compareTo(b);
            // At most one edition parsed here, and the numeric one sorts first; editions "2", ""
            // and "1,5" order as "1,5", "2", then the one without a number.
            if ((a == null) != (b == null)) return a != null ? -1 : 1;
            return naturalCompare(title(left), title(right));
        });
        return new JSONArray(result);
    }

    static String title(JSONObject item) {
        // Falls back to title, then to "Album".
        return item.optString("name", item.optString("title", "Album"));
    }

    /**
     * Splits both lowercased strings into digit and non-digit runs and compares them pairwise, so
     * "Vol 10" sorts after "Vol 9". A digit run is compared as text when the other run is not
     * digits, and the string that runs out of parts first sorts first.
     */
    static int naturalCompare(String left, String right) {
        Matcher a = Pattern.compile("\\d+|\\D+").matcher(left.toLowerCase(Locale.ROOT));
        Matcher b = Pattern.compile("\\d+|\\D+").matcher(right.toLowerCase(Locale.ROOT));
        while (a.find()) {
            if (!b.find()) return 1;
            String first = a.group();
            String second = b.group();
            int compared = Character.isDigit(first.charAt(0)) && Character.isDigit(second.charAt(0))
                    ? new BigInteger(first).compareTo(new BigInteger(second))
                    : first.compareTo(second);
            if (compared != 0) return compared;
        }
        return b.find() ? -1 : 0;
    }
}
