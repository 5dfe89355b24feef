/*
 * Checks the playlist rules on the "playlists" preferences: PlaylistStore keeps titles unique,
 * moves the resume entry with a rename and refuses a name that is taken. PlaylistMigration.merge
 * folds playlists from old per-catalog keys into one set, renames clashes by source and records
 * its writes. The merge test feeds those writes back and merges again to show that a second run
 * changes nothing.
 */
package uk.pritelor.mickseasyabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * The preferences come from Robolectric's application, so stores created in the test read and
     * write the same data.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("playlists", 0);

    private static Book book(String id) throws Exception {
        return Book.from(new JSONObject().put("id", id).put("title", id));
    }

    @Test
    public void keepsEachTitleOnceAndMovesTheResumeEntryWithARename() throws Exception {
        PlaylistStore store = new PlaylistStore(prefs);
        store.create("Krimi");
        store.add("Krimi", book("a"));
        // Adding "a" again and "b" twice keeps only one entry per id, so the playlist holds 2
        // titles.
        store.addAll("Krimi", Arrays.asList(book("a"), book("b"), book("b")));
        assertEquals(2, store.books("Krimi").size());
        prefs.edit().putString("resume:" + store.playbackKey("Krimi"), "b").apply();
        // The new name is trimmed before use, and rename returns the name it stored.
        assertEquals("Abend", store.rename("Krimi", " Abend "));
        assertEquals("b", store.resume("Abend"));
        // After the rename the old name no longer has a resume entry, so it reads as empty.
        assertEquals("", store.resume("Krimi"));
        store.create("Morgen");
        try {
            store.rename("Morgen", "Abend");
            throw new AssertionError("a taken name is refused");
        } catch (Exception expected) {
            // Renaming onto a name that exists is refused with the German message.
            assertEquals("Diese Playlist existiert bereits.", expected.getMessage());
        }
        store.removeAll("Abend", Arrays.asList("a", "b"));
        // A fresh store on the same preferences sees the removal, so the change was written to
        // them.
        assertEquals(0, new PlaylistStore(prefs).books("Abend").size());
    }

    @Test
    public void mergesOldCatalogsAndNamesTheClashes() throws Exception {
        Map<String, Object> old = new HashMap<>();
        // The same name "Mix" appears in the device playlists and in three catalogs, so the merge
        // has to tell them apart.
        old.put(PlaylistMigration.DEVICE_KEY, new JSONObject().put("Mix", new JSONArray()).toString());
        old.put("catalog:abs|lena", new JSONObject().put("Mix", new JSONArray().put(new JSONObject().put("id", "a"))).toString());
        old.put("catalog:navidrome|x", new JSONObject().put("Mix", new JSONArray().put(new JSONObject().put("id", "n"))).toString());
        old.put("catalog:zz", new JSONObject().put("Mix", new JSONArray()).toString());
        old.put("resume:catalog:abs|lena:Mix", "a");
        PlaylistMigration.Result result = PlaylistMigration.merge(old);
        // A clashing ABS playlist gets an " (ABS)" suffix, and each entry keeps its catalog as
        // sourceScope.
        assertEquals("abs|lena", result.playlists.getJSONArray("Mix (ABS)").getJSONObject(0).getString("sourceScope"));
        assertFalse("music keeps its own scopes", result.playlists.getJSONArray("Mix (Musik)").getJSONObject(0).has("sourceScope"));
        // A further clash on a name that is already suffixed gets a " (2)" counter.
        assertEquals(new JSONArray().toString(), result.playlists.getJSONArray("Mix (ABS) (2)").toString());
        // The old resume entry for the ABS catalog moves to the key of the merged playlist under
        // its new name.
        assertEquals("a", result.writes.get("resume:device:playlists:v1:Mix (ABS)"));
        // Each merged catalog is marked as migrated, so a later run can skip it.
        assertEquals("1", result.writes.get("migrated:catalog:abs|lena"));

        // Feeding the writes back gives the merge its own markers, so the second run must leave
        // the playlists exactly as the first did.
        old.putAll(result.writes);
        assertEquals("a second run adds nothing", result.playlists.toString(),
                PlaylistMigration.merge(old).playlists.toString());
    }
}
