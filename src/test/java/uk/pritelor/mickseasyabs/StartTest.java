package uk.pritelor.mickseasyabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void opensOnTheLibraryWithItsSectionsAndTheBoundService() throws Exception {
        launch();
        for (String section : new String[]{"Serien", "Musik", "Interpreten", "Gruppen", "Playlists", "Radio", "Konto",
                "Suche", "Aktualisieren", "App beenden"}) {
            assertNotNull(section, find(section));
        }
        waitForText("Bitte im Konto mit einem ABS-Server verbinden.");
        assertTrue(activity.getWindow().getDecorView().isShown());
        assertEquals(service, service.onGetSession(null) == null ? null : service);
    }
}
