/*
 * Drives the music side of the app against the Navidrome server behind StandIns: sign in and out
 * with a failed attempt, album lists in two sort orders, collections and artists, search, and web
 * radio. Playback tests call registered() first and then check the order of played entries, which
 * carry a "navidrome:" prefix. The radio test also reaches into RadioArtworkCache with the app's
 * own directory, server and user to see that a refresh stores a new artwork revision.
 */
package uk.pritelor.mickseasyabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ScrollView;
import android.view.View;

import org.junit.Test;

public class MusicTest extends AppTest {
    @Test
    public void signsInAndOutOfNavidromeAndShowsItsErrors() throws Exception {
        launch();
        click("Konto");
        // Before any sign-in the Navidrome server field is prefilled with the default server.
        assertNotNull(find(NavidromeApi.DEFAULT_SERVER));
        // The account screen holds more than one Server and Passwort field, and the Navidrome ones
        // come after the ABS ones.
        typeLast("Server", StandIns.navidrome.url);
        typeLast("Passwort", "falsch");
        clickLast("Anmelden");
        waitForText("Navidrome-Anmeldung fehlgeschlagen. Zugangsdaten prüfen.");
        signInNavidrome();
        click("Abmelden");
        waitForText(NavidromeApi.DEFAULT_SERVER);
        // Signing out must also drop the stored credentials, which a fresh NavidromeApi on the
        // same app reads back.
        assertTrue(!new NavidromeApi(app).authenticated());
    }

    @Test
    public void showsAlbumsAndPlaysASongWithItsAlbumThenTheNextAlbum() throws Exception {
        registered();
        launch();
        signInNavidrome();
        click("Musik");
        waitForText("Sommer");
        assertEquals("newest first", "Sommer", firstOf("Sommer", "Winter"));
        click("A–Z");
        waitForText("Abendrot");
        assertEquals("Abendrot", firstOf("Abendrot", "Sommer"));
        click("Abendrot");
        click("Dämmerung");
        // Picking a song queues its album, and the first song of the next album in the list shows
        // that playback carried on past the album's end.
        playUntil("the next album of the list", () -> played.contains("navidrome:sng-morgen-1"));
        assertEquals("navidrome:sng-abend-1", played.get(0));
    }

    @Test
    public void showsCollectionsInEditionOrderAndArtists() throws Exception {
        launch();
        signInNavidrome();
        click("Gruppen");
        waitForText("2 Alben · Gruppe");
        assertNotNull(find("Morgenlicht"));
        // An album that belongs to a collection is shown only inside it, not on the top level
        // beside the collection.
        assertNull("members stand only in their collection", find("Winter"));
        click("Jahreszeiten");
        waitForText("Winter");
        // Inside a collection the albums follow their edition numbers, not their names or dates.
        assertEquals("edition 1 first", "Sommer", firstOf("Sommer", "Winter"));
        click("Interpreten");
        click("Kiesel");
        waitForText("Winter");
        assertNull(find("Morgenlicht"));
    }

    @Test
    public void searchFindsAlbumsAndSongs() throws Exception {
        launch();
        signInNavidrome();
        click("Suche");
        type("Suchbegriff", "Morgen");
        click("Suchen");
        waitForText("Erster Strahl");
        assertNotNull(find("Morgenlicht"));
        assertNull(find("Frost"));
    }

    @Test
    public void listsRadioOnItsBackdropPlaysAStationAndRefreshes() throws Exception {
        registered();
        launch();
        signInNavidrome();
        click("Radio");
        waitForText("Welle Eins");
        // Nachtfunk is listed above Welle Eins, so stations are not listed in the order of these
        // names.
        assertEquals("Nachtfunk", firstOf("Nachtfunk", "Welle Eins"));
        View list = find("Nachtfunk");
        while (!(list instanceof ScrollView)) list = (View) list.getParent();
        assertTrue(list.getBackground() instanceof RadioBackdropDrawable);
        click("Welle Eins");
        waitFor("the station", () -> service.current != null && service.current.radio());
        assertEquals("Webradio · Live", service.current.subtitle());
        // The station's cover id is its radio artwork id, which is also the key used with
        // RadioArtworkCache below.
        assertEquals("ra-st-welle", service.current.coverId);
        activity.onBackPressed();
        RadioArtworkCache cache = new RadioArtworkCache(app.getFilesDir(), StandIns.navidrome.url, "demo");
        // The revision is taken before the refresh, so a changed value afterwards proves the
        // refresh stored a new one.
        String revision = cache.lastRevision("ra-st-welle");
        click("Aktualisieren");
        waitFor("a new artwork revision", () -> !cache.lastRevision("ra-st-welle").equals(revision));
    }
}
