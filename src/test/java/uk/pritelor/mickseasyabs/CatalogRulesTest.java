/*
 * Checks catalog rules without the UI. Paging of series, titles and authors is tested against a
 * server process fed a generated library. A CatalogPage is sent through CatalogCodec and
 * CatalogDiskCache and back. ProgressIndex is shown overriding per-title progress. bigLibrary
 * writes library.json into the temporary folder, starts the server there and logs in with a
 * MemoryStore, so no session touches the device. stop closes that server after each test.
 */
package uk.pritelor.mickseasyabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogRulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set only by bigLibrary; it stays null in tests that start no server, hence the check in
     * stop.
     */
    private StandIns abs;

    /** The session of one test, kept in memory. */
    static final class MemoryStore implements SessionStore {
        /**
         * Starts as an empty object, so load before any save yields an empty session instead of
         * null; clear returns to the same state.
         */
        JSONObject saved = new JSONObject();
        @Override public JSONObject load() { return saved; }
        @Override public void save(JSONObject session) { saved = session; }
        @Override public void clear() { saved = new JSONObject(); }
    }

    @After
    public void stop() {
        if (abs != null) abs.close();
    }

    /** An ABS stand-in whose library holds 13 series, 40 titles without a series and 30 authors. */
    private AbsApi bigLibrary() throws Exception {
        // Every generated item shares this one audio file and this one cover.
        String audio = StandIns.sample("abs/audio/part-b.wav").getAbsolutePath();
        String cover = StandIns.sample("abs/covers/blue.png").getAbsolutePath();
        JSONObject library = new JSONObject()
                .put("users", new JSONArray().put(new JSONObject().put("id", "u").put("username", "demo").put("password", "demo")))
                .put("libraries", new JSONArray().put(new JSONObject().put("id", "lib").put("name", "Bücher")))
                .put("authors", new JSONArray()).put("series", new JSONArray()).put("items", new JSONArray());
        for (int i = 0; i < 30; i++) library.getJSONArray("authors").put(new JSONObject().put("id", "a" + i).put("name", "Autor " + i));
        for (int i = 0; i < 13; i++) library.getJSONArray("series").put(new JSONObject().put("id", "s" + i).put("name", "Serie " + i));
        // Items 0 to 12 each get their own series s0 to s12 at sequence 1, which leaves 40 titles
        // without a series. Authors cycle with i % 30, and addedAt rises by one millisecond per
        // item.
        for (int i = 0; i < 53; i++) {
            JSONObject item = new JSONObject().put("id", "i" + i).put("library", "lib").put("title", "Titel " + i)
                    .put("author", "a" + (i % 30)).put("addedAt", 1_700_000_000_000L + i).put("cover", cover)
                    .put("tracks", new JSONArray().put(audio));
            if (i < 13) item.put("series", "s" + i).put("sequence", "1");
            library.getJSONArray("items").put(item);
        }
        Files.write(new File(folder.getRoot(), "library.json").toPath(), library.toString().getBytes(StandardCharsets.UTF_8));
        // The server script reads the library.json just written to the folder root.
        abs = new StandIns("abs_server.py", folder.getRoot().getPath());
        AbsApi api = new AbsApi(new MemoryStore());
        api.login(abs.url, "demo", "demo");
        return api;
    }

    @Test
    public void pagesSeriesTitlesAndAuthorsUntilTheTotal() throws Exception {
        AbsApi api = bigLibrary();
        // Series come in pages of 12, so 13 series split into 12 + 1, and more turns false on the
        // last page.
        CatalogPage first = api.seriesPage("lib", 0), second = api.seriesPage("lib", 1);
        assertEquals(12, first.series.size());
        assertTrue(first.more);
        assertEquals(1, second.series.size());
        assertFalse(second.more);
        // The "singles" filter selects the 40 titles without a series. The first page is full and
        // the second holds 8 with no more after it, which puts BOOK_PAGE_SIZE at 40 - 8 = 32.
        CatalogPage singles = api.itemsPage("lib", 0, "singles", "");
        assertEquals(AbsApi.BOOK_PAGE_SIZE, singles.books.size());
        assertTrue(singles.more);
        assertFalse(api.itemsPage("lib", 1, "singles", "").more);
        assertEquals(8, api.itemsPage("lib", 1, "singles", "").books.size());
        CatalogPage authors = api.authorsPage("lib", 0), rest = api.authorsPage("lib", 1);
        // Authors come in pages of 24: 30 = 24 + 6.
        assertEquals("the whole list is paged here", 24, authors.authors.size());
        assertTrue(authors.more);
        assertEquals(6, rest.authors.size());
        assertFalse(rest.more);
    }

    @Test
    public void aCachedPageComesBackWithItsSeriesTitlesAuthorsAndPaging() throws Exception {
        CatalogPage page = new CatalogPage();
        // The books are listed with sequence 2 before sequence 1, to tell list order from series
        // order.
        page.series.add(new SeriesGroup(new JSONObject().put("id", "s").put("name", "Serie").put("books", new JSONArray()
                .put(new JSONObject().put("id", "b2").put("media", new JSONObject().put("metadata", new JSONObject()
                        .put("title", "Zwei").put("series", new JSONObject().put("name", "Serie").put("sequence", "2")))))
                .put(new JSONObject().put("id", "b1").put("media", new JSONObject().put("metadata", new JSONObject()
                        .put("title", "Eins").put("series", new JSONObject().put("name", "Serie").put("sequence", "1"))))))));
        Book book = Book.from(new JSONObject().put("id", "x").put("title", "Titel"));
        // The currentTime of 30 becomes the book's position, checked after decoding.
        book.progress(new JSONObject().put("currentTime", 30).put("isFinished", false));
        page.books.add(book);
        page.authors.add(new CatalogPage.Author("a", "Autorin", 3));
        page.total = 7;
        page.more = true;
        // The cache is scoped by the "server|user" string as well as the folder, so the read under
        // "other|user" below misses.
        CatalogDiskCache cache = new CatalogDiskCache(folder.getRoot(), "server|user");
        cache.write("key", CatalogCodec.encode(page));

        CatalogPage back = CatalogCodec.decode(cache.read("key"));
        // The cover comes from the first book as listed (b2), while books() returns them by
        // sequence, with "Eins" first.
        assertEquals("b2", back.series.get(0).coverItemId);
        assertEquals("Eins", back.series.get(0).books().get(0).title);
        assertEquals(30, back.books.get(0).position, 0);
        assertEquals("Autorin", back.authors.get(0).name);
        assertEquals(7, back.total);
        assertTrue(back.more);
        assertEquals("another server's cache misses", null, new CatalogDiskCache(folder.getRoot(), "other|user").read("key"));
    }

    @Test
    public void progressFromTheAccountOverridesTheListsAndFollowsAMark() throws Exception {
        // started has no progress of its own, and stale carries 50 of 100 from its list entry.
        Book started = Book.from(new JSONObject().put("id", "a").put("media", new JSONObject().put("duration", 100)));
        Book stale = Book.from(new JSONObject().put("id", "b").put("media", new JSONObject().put("duration", 100))
                .put("userMediaProgress", new JSONObject().put("currentTime", 50)));
        // Item a has a plain row at 25 and an episode row at 90; only the plain row counts, giving
        // 25 of 100, which is 25 percent.
        JSONArray progress = new JSONArray()
                .put(new JSONObject().put("libraryItemId", "a").put("currentTime", 25))
                .put(new JSONObject().put("libraryItemId", "a").put("episodeId", "e1").put("currentTime", 90));
        // true marks the list as complete, so a title missing from it, such as b, is reset to
        // unstarted.
        ProgressIndex known = new ProgressIndex(progress, true);
        known.apply(java.util.Arrays.asList(started, stale));
        assertEquals("episode rows are skipped", 25, started.percent());
        assertEquals("absent from a known list counts as unstarted", 0, stale.percent());

        Book other = Book.from(new JSONObject().put("id", "b").put("media", new JSONObject().put("duration", 100))
                .put("userMediaProgress", new JSONObject().put("currentTime", 50)));
        // With false, b's own 50 of 100 is kept, which is 50 percent.
        new ProgressIndex(progress, false).apply(other);
        assertEquals("an unknown list leaves other titles alone", 50, other.percent());

        started.finished = true;
        // with derives an index that carries started's finished mark, so a fresh Book with id a
        // reads 100 percent.
        ProgressIndex marked = known.with(started);
        Book again = Book.from(new JSONObject().put("id", "a").put("media", new JSONObject().put("duration", 100)));
        marked.apply(again);
        assertEquals(100, again.percent());
    }
}
