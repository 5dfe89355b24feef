/*
 * Exercises the audiobook library screens end to end through the AppTest helpers, clicking German
 * labels and waiting for texts to appear. Four of the five tests call launch() and signInAbs()
 * before any click, and the other starts through play(). The tests cover the series, no-series,
 * new and author lists, the page cache on disk and its refresh, search, starting a title with its
 * list as the queue, and a title that stays locked without registration.
 */
package uk.pritelor.mickseasyabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class LibraryTest extends AppTest {
    @Test
    public void showsSeriesTheirTitlesAuthorsAndTheNewest() throws Exception {
        launch();
        signInAbs();
        click("Serien");
        waitForText("Die Sternfahrer");
        assertNotNull(find("3 Titel"));
        // The series card appends " · NEU" to a series that holds a title dated today, so finding
        // this exact text proves the series was marked new.
        assertNotNull("the series with a title of today is new", find("Die Sternfahrer  · NEU"));
        click("Waldgeschichten");
        waitForText("Der alte Fuchs");
        // The subtitle joins the series name, the episode number and the listened percentage, and
        // a title never played reads 0 %.
        assertNotNull(find("Waldgeschichten · Folge 1 · 0 %"));
        activity.onBackPressed();
        click("Ohne Serie");
        waitForText("Ein Sommer am See");
        // "Aufbruch" belongs to a series, so it must not appear in the list of titles without one.
        assertNull(find("Aufbruch"));
        click("Neu");
        waitForText("Heimkehr  · NEU");
        click("Autoren");
        click("Jonas Berg");
        waitForText("Die Eule");
        assertNull(find("Heimkehr"));
    }

    @Test
    public void showsAPageFromTheDiskCacheUntilItIsRefreshed() throws Exception {
        launch();
        signInAbs();
        click("Serien");
        waitForText("Die Sternfahrer");
        // The cache is opened with the same files directory and the same server-and-user key that
        // the app used, so it reads the very file the series screen just wrote.
        CatalogDiskCache cache = new CatalogDiskCache(app.getFilesDir(), StandIns.abs.url + "|demo");
        CatalogPage page = CatalogCodec.decode(cache.read("lib-books|series||0"));
        // Dropping the first series and writing the page back leaves a cached copy that differs
        // from the server, which shows which of the two the screen reads next.
        page.series.remove(0);
        cache.write("lib-books|series||0", CatalogCodec.encode(page));
        // Leaving for another tab and coming back reopens the series list without a refresh, so it
        // is filled from the edited cache.
        click("Musik");
        click("Serien");
        waitForText("Waldgeschichten");
        assertNull("shown from the cache", find("Die Sternfahrer"));
        // Only an explicit refresh asks the server again and brings the removed series back.
        click("Aktualisieren");
        waitForText("Die Sternfahrer");
    }

    @Test
    public void searchesTitlesAndSeries() throws Exception {
        launch();
        signInAbs();
        click("Suche");
        click("Suchen");
        waitForText("Bitte einen Suchbegriff eingeben.");
        type("Suchbegriff", "stern");
        click("Suchen");
        waitForText("Serie · 3 Titel");
        click("Die Sternfahrer");
        waitForText("Im Nebel");
        activity.onBackPressed();
        type("Suchbegriff", "Fuchs");
        click("Suchen");
        waitForText("Der alte Fuchs");
        assertNull(find("Die Eule"));
    }

    @Test
    public void tappingATitleStartsItWithItsListAsTheQueue() throws Exception {
        play("Die Sternfahrer", "Im Nebel");
        // The entries in played pair an item id with a suffix, so the third title turning up means
        // playback ran on through the queue built from the series list.
        playUntil("the next title of the list at the end", () -> played.contains("itm-stern-3:0"));
        assertEquals("itm-stern-2:0", played.get(0));
    }

    @Test
    public void aTitleStaysLockedWithoutRegistration() throws Exception {
        launch();
        signInAbs();
        click("Serien");
        click("Die Sternfahrer");
        click("Aufbruch");
        waitForText("Kostenlose Registrierung erforderlich");
        // With the locked notice shown, no title must have reached the playback service.
        assertNull(service.current);
    }
}
