/*
 * Walks one playlist through the German UI. Blank and duplicate names are refused, three series
 * titles are added and played, and a rename must carry the service's resume point. The titles are
 * then removed and the playlist deleted. Helpers and the fields played and service come from
 * AppTest.
 */
package uk.pritelor.mickseasyabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PlaylistTest extends AppTest {
    @Test
    public void createsFillsPlaysRenamesEmptiesAndDeletesAPlaylist() throws Exception {
        registered();
        launch();
        signInAbs();
        click("Playlists");
        click("Anlegen");
        waitForText("Bitte einen Namen eingeben.");
        type("Name der Playlist", "Krimi");
        click("Anlegen");
        waitForText("Krimi (0)");
        // The padded name counts as a duplicate of Krimi, so names are compared after trimming.
        type("Name der Playlist", " Krimi ");
        click("Anlegen");
        waitForText("Diese Playlist existiert bereits.");

        click("Serien");
        click("Die Sternfahrer");
        longClick("Aufbruch");
        click("+ Krimi");
        waitForText("1 zu „Krimi“ hinzugefügt.");
        longClick("Im Nebel");
        longClick("Heimkehr");
        // Aufbruch is already in Krimi. Three picked titles are reported, yet the playlist then
        // holds three, so a title already present is not stored twice.
        longClick("Aufbruch");
        click("+ Krimi");
        waitForText("3 zu „Krimi“ hinzugefügt.");

        click("Playlists");
        waitForText("Krimi (3)");
        click("Öffnen");
        click("Abspielen");
        waitFor("the first title", () -> !played.isEmpty());
        assertEquals("itm-stern-1:0", played.get(0));

        service.onGetSession(null).getPlayer().pause();
        click("Playlists");
        type("Name der Playlist", "Abend");
        click("Umbenennen");
        waitForText("Abend (3)");
        played.clear();
        service.adjacent(1);
        waitFor("the next title", () -> !played.isEmpty());
        service.stopPlayback();
        // After the rename and a step to the next title, stopping stores a resume point only under
        // Abend, and that point is not the first title.
        assertEquals("the service writes under the new name only", "", new PlaylistStore(app).resume("Krimi"));
        String resume = new PlaylistStore(app).resume("Abend");
        assertFalse(resume.equals("itm-stern-1"));
        idle();
        played.clear();
        click("Öffnen");
        click("Abspielen");
        waitFor("the title to resume", () -> !played.isEmpty());
        // Playing the playlist again starts from the saved title.
        assertEquals(resume + ":0", played.get(0));

        activity.onBackPressed();
        click("Entfernen");
        waitFor("one title less", () -> new PlaylistStore(app).books("Abend").size() == 2);
        longClick("Im Nebel");
        longClick("Heimkehr");
        click("Auswahl entfernen");
        waitForText("Noch keine Titel.");

        click("Playlists");
        click("Löschen");
        waitFor("no playlist", () -> find("Abend (0)") == null);
        // With the playlist gone, stepping forward starts no loading and keeps the current title.
        String playing = service.current.id;
        service.adjacent(1);
        assertFalse("the queue holds only the playing title", service.loading);
        assertEquals(playing, service.current.id);
        assertNull(find("Abend"));
    }
}
