package uk.pritelor.mickseasyabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void opensOnTheLibraryWithItsSectionsAndStartsAndBindsThePlayer() throws Exception {
        launch();
        for (String section : new String[]{"Serien", "Musik", "Interpreten", "Gruppen", "Playlists", "Radio", "Konto",
                "Suche", "Aktualisieren", "App beenden"}) {
            assertNotNull(section, find(section));
        }
        waitForText("Bitte im Konto mit einem ABS-Server verbinden.");
        assertEquals(PlaybackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        activityController.pause().stop().destroy();
        assertEquals("unbound on close", 0, shadowOf(app).getBoundServiceConnections().size());
    }
}
