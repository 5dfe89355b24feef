/*
 * Checks the rules behind music grouping, album continuation and radio artwork revisions directly,
 * without driving the UI. MusicCollections builds collections from album and song JSON and orders
 * their members, ContinuationPlan picks the albums that follow the current one and skips titles
 * already queued, and RadioArtworkCache keeps an artwork revision on disk per station. Each test
 * feeds small hand-built inputs and checks the outcome.
 */
package uk.pritelor.mickseasyabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a song of the given album, and the id joins album, comment and grouping, so the two
     * "clash" songs with different groupings get distinct ids.
     */
    private static JSONObject song(String album, String comment, String grouping) throws Exception {
        JSONObject song = new JSONObject().put("id", album + comment + grouping).put("albumId", album);
        if (comment != null) song.put("comment", comment);
        if (grouping != null) song.put("grouping", grouping);
        return song;
    }

    @Test
    public void groupsAlbumsIntoCollectionsAndOrdersEditionsAsNumbers() throws Exception {
        JSONArray albums = new JSONArray();
        for (String id : new String[]{"a10", "a5", "a2", "solo", "clash"}) albums.put(new JSONObject().put("id", id).put("name", "Teil " + id));
        MusicCollections catalogue = new MusicCollections(albums);
        // The first three songs name one collection in three spellings that differ only in case
        // and spacing, while the two "clash" songs give their album two different groupings.
        catalogue.acceptSongs(new JSONArray()
                .put(song("a10", MusicCollections.COMMENT_PREFIX + "{\"collection\":\"Best  Of\",\"edition\":\"10\"}", null))
                .put(song("a2", MusicCollections.COMMENT_PREFIX + "{\"collection\":\"best of\",\"edition\":\"2\"}", null))
                .put(song("a5", null, "Best Of"))
                .put(song("clash", null, "Eins"))
                .put(song("clash", null, "Zwei")));
        JSONArray finished = catalogue.finish();
        JSONArray root = MusicCollections.root(finished);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < root.length(); i++) names.add(MusicCollections.title(root.getJSONObject(i)));
        // The three spellings merge into one collection named "Best Of", and the album with
        // clashing groupings is left on its own at the top level beside "solo".
        assertEquals(Arrays.asList("Best Of", "Teil clash", "Teil solo"), names);
        assertEquals(3, root.getJSONObject(0).getInt("count"));
        // The lookup uses yet another spelling, so member lookup ignores case as well.
        JSONArray members = MusicCollections.members(finished, "BEST OF");
        assertEquals("a2", members.getJSONObject(0).getString("id"));
        // Editions sort as numbers, so 2 comes before 10, where a text sort would have put "10"
        // first.
        assertEquals("a10", members.getJSONObject(1).getString("id"));
        assertEquals("without an edition after the numbered ones", "a5", members.getJSONObject(2).getString("id"));
    }

    @Test
    public void continuesWithTheNextAlbumsAndSkipsTitlesAlreadyQueued() throws Exception {
        ContinuationPlan plan = ContinuationPlan.music(Arrays.asList("A", "B", "A", "", "C"), "A", "scope");
        // From A, B, A, an empty id and C with A as the current album, the current album, the
        // repeated A and the empty id are dropped, which leaves B then C.
        assertEquals(Arrays.asList("B", "C"), plan.albums);
        Book queued = Book.from(new JSONObject().put("id", "b1"));
        Book fresh = Book.from(new JSONObject().put("id", "c1"));
        ContinuationPlan.Loader loader = new ContinuationPlan.Loader() {
            public List<Book> album(String album) {
                // Album B returns only a copy of the book already queued, and every other album
                // returns the fresh book twice.
                return album.equals("B") ? Arrays.asList(Book.from(queued.snapshot()))
                        : Arrays.asList(fresh, Book.from(fresh.snapshot()));
            }
            public CatalogPage series(String library, int page, String filter) { throw new AssertionError(); }
        };
        // The plan is rebuilt from its JSON before use, so the remaining albums survive that round
        // trip.
        ContinuationPlan restored = ContinuationPlan.from(plan.json());
        // B yields nothing new, so the load moves on to C in the same call, and C's duplicate copy
        // is dropped, which leaves one fresh book.
        List<Book> next = restored.load(Arrays.asList(queued), loader);
        assertEquals("an album of repeats is skipped within the same load", Arrays.asList(fresh), next);
        assertFalse(restored.hasNext());
        assertFalse("the last album has no continuation",
                ContinuationPlan.music(Arrays.asList("A", "B"), "B", "scope").hasNext());
    }

    @Test
    public void aRefreshGivesTheRadioArtworkANewRevisionThatIsKept() throws Exception {
        RadioArtworkCache cache = new RadioArtworkCache(folder.getRoot(), "server", "user");
        // Without a refresh, the same station and key give back the same revision on each call.
        String first = cache.revision("ra-1", "radio-v1|a.png|1", false);
        assertEquals(first, cache.revision("ra-1", "radio-v1|a.png|1", false));
        String refreshed = cache.revision("ra-1", "radio-v1|a.png|1", true);
        assertNotEquals(first, refreshed);
        // A new cache over the same folder, server and user reads the refreshed revision back, so
        // the revision is kept on disk.
        assertEquals("kept until the station changes", refreshed, new RadioArtworkCache(folder.getRoot(), "server", "user")
                .revision("ra-1", "radio-v1|a.png|1", false));
        // A changed station key is taken as the revision itself, and it becomes the station's last
        // revision.
        assertEquals("radio-v1|a.png|2", cache.revision("ra-1", "radio-v1|a.png|2", false));
        assertTrue(cache.lastRevision("ra-1").endsWith("|2"));
    }
}
