/*
 * Checks start-up: the library shows every section, asks for an ABS server while none is set,
 * starts PlaybackService, binds it once and unbinds when the activity is destroyed. A second test
 * checks the artwork placeholder's alpha over repeated draws.
 */
package uk.pritelor.mickseasyabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class StartTest extends AppTest {
    @Test
    public void opensOnTheLibraryWithItsSectionsAndStartsAndBindsThePlayer() throws Exception {
        launch();
        for (String section : new String[]{"Serien", "Musik", "Interpreten", "Gruppen", "Playlists", "Radio", "Konto",
                "Suche", "Aktualisieren", "App beenden"}) {
            assertNotNull(section, find(section));
        }
        waitForText("Bitte im Konto mit einem ABS-Server verbinden.");
        // getNextStartedService takes the earliest start request still queued, so the playback
        // service must be the first service started.
        assertEquals(PlaybackService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        activityController.pause().stop().destroy();
        assertEquals("unbound on close", 0, shadowOf(app).getBoundServiceConnections().size());
    }

    /**
     * Native graphics make Robolectric paint real pixels, so getPixel reads what the drawable
     * drew.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theArtworkPlaceholderKeepsItsAlphaWhenDrawnAgain() {
        View view = new View(app);
        try (NightArtwork artwork = new NightArtwork(app)) {
            // The artwork is closed right after bind, so the placeholder left on the view must
            // keep drawing afterwards.
            artwork.bind(view, R.drawable.night_library, .45f);
        }
        Drawable placeholder = view.getBackground();
        placeholder.setBounds(0, 0, 40, 40);
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        placeholder.draw(new Canvas(picture));
        picture.eraseColor(Color.TRANSPARENT);
        placeholder.draw(new Canvas(picture));
        assertEquals("opaque when drawn again", 0xff, Color.alpha(picture.getPixel(20, 20)));
        placeholder.setAlpha(0x80);
        picture.eraseColor(Color.TRANSPARENT);
        placeholder.draw(new Canvas(picture));
        // Alpha 0x80 is 128, and the delta 0x20 lets any value from 96 to 160 pass.
        assertEquals("half transparent", 0x80, Color.alpha(picture.getPixel(20, 20)), 0x20);
    }
}
