/*
 * Renames a playlist after trimming the requested name, and throws for an empty name, a vanished
 * old name or a name already taken.
 */
package uk.pritelor.mickseasyabs;

import org.json.JSONObject;

/** Playlist names address stored data, therefore edits must preserve uniqueness. */
final class PlaylistNames {
    static String rename(JSONObject playlists, String oldName, String requested) throws Exception {
        String name = requested.trim();
        if (name.isEmpty()) throw new Exception("Bitte einen Namen eingeben.");
        if (!playlists.has(oldName)) throw new Exception("Diese Playlist existiert nicht mehr.");
        // Requesting " Mix " for Mix trims to Mix and returns here without any change.
        if (oldName.equals(name)) return name;
        if (playlists.has(name)) throw new Exception("Diese Playlist existiert bereits.");
        playlists.put(name, playlists.getJSONArray(oldName));
        playlists.remove(oldName);
        return name;
    }
}
