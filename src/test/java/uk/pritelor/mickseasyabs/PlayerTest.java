/*
 * Drives the player screen and the playback service together. One test covers play and pause,
 * seeking, chapter and skip steps, speed, sleep, finished marks, retry, next and previous title,
 * and stop. Another runs ABS through an Outage relay to show that progress queued during an outage
 * is uploaded once the server is back. A third destroys the activity and service to show the title
 * restored from preferences, and the last checks that the media session drives the same player.
 * The helpers read the server's progress through AbsApi and the pending upload queue straight from
 * the "player" preferences.
 */
package uk.pritelor.mickseasyabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.media3.common.Player;
import androidx.media3.session.MediaSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PlayerTest extends AppTest {
    private Player player() {
        return service.onGetSession(null).getPlayer();
    }

    /** The player screen's play/pause button. */
    private View toggle() {
        // The play/pause button is the second child of the row that holds the "− 15 s" button.
        return ((ViewGroup) find("− 15 s").getParent()).getChildAt(1);
    }

    /**
     * Presses the player screen's play/pause button while the player plays. Under Robolectric the
     * paced stream plays in bursts, so the press waits for one.
     */
    private void pressToggleWhilePlaying() throws Exception {
        View toggle = toggle();
        // A one-element array lets the listener record the press, which a lambda or inner class
        // could not do with a plain local.
        boolean[] pressed = {false};
        Player.Listener press = new Player.Listener() {
            @Override public void onIsPlayingChanged(boolean playing) {
                // The flag limits the listener to one press, because pausing and resuming would
                // fire it again.
                if (playing && !pressed[0]) {
                    pressed[0] = true;
                    toggle.performClick();
                }
            }
        };
        player().addListener(press);
        playUntil("a press while playing", () -> pressed[0]);
        // The listener is removed so later changes of the playing state do not press the button
        // again.
        player().removeListener(press);
    }

    private JSONObject serverProgress(String item) throws Exception {
        // Reads every progress entry from the server and returns the one for the item, or null
        // when the server has none for it.
        JSONArray progress = new AbsApi(app).mediaProgress();
        for (int i = 0; i < progress.length(); i++) {
            if (progress.getJSONObject(i).optString("libraryItemId").equals(item)) return progress.getJSONObject(i);
        }
        return null;
    }

    private int pending(String server) {
        try {
            // The queue of unsent uploads lives in the "player" preferences as one JSON object
            // keyed by server and user, and a missing queue counts as 0.
            JSONArray queued = new JSONObject(app.getSharedPreferences("player", 0).getString("pending", "{}"))
                    .optJSONArray(server + "|demo");
            return queued == null ? 0 : queued.length();
        } catch (org.json.JSONException error) {
            // A stored queue that does not parse fails the test instead of reading as empty.
            throw new AssertionError(error);
        }
    }

    @Test
    public void controlsThePlayingTitle() throws Exception {
        play("Die Sternfahrer", "Aufbruch");
        pressToggleWhilePlaying();
        assertFalse("paused", player().getPlayWhenReady());
        // The seek bar is the fifth child of the container two levels above the "Kapitel ▶"
        // button.
        SeekBar seek = (SeekBar) ((ViewGroup) find("Kapitel ▶").getParent().getParent()).getChildAt(4);
        seek.setProgress(950);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        // Progress 950 of the bar's 1000 maps to 9.5 s of this 10-second title.
        assertEquals("into the second track", 9.5, service.position(), 0.3);
        // From 9.5 s, chapter back goes to the start of the current chapter at 6 s, and a second
        // press reaches the chapter before it at 0.
        click("◀ Kapitel");
        assertEquals("back to the chapter's start", 6, service.position(), 0.3);
        click("◀ Kapitel");
        assertEquals(0, service.position(), 0.3);
        click("Kapitel ▶");
        assertEquals(6, service.position(), 0.3);
        click("− 15 s");
        // From 6 s, stepping back 15 s would reach −9 s, so the position stops at 0.
        assertEquals(0, service.position(), 0.3);
        click("+ 30 s");
        // From 0, stepping 30 s forward would pass the 10-second end, so it stops at 10.
        assertEquals("clamped to the end", 10, service.position(), 0.3);
        // Stepping back from 10 s lands on 0, which is the "0:00 / 0:10" waited for below.
        click("− 15 s");
        click("Tempo 1,0×");
        assertEquals(1.2f, service.speed(), 0.01f);
        click("Schlaf aus");
        assertTrue(service.sleepRemaining() > 14 * 60);
        waitFor("the times", () -> find("0:00 / 0:10") != null && find("Schlaf 1") != null);

        click("Als beendet markieren");
        waitForText("Als nicht beendet markieren");
        assertTrue(serverProgress("itm-stern-1").getBoolean("isFinished"));
        click("Als nicht beendet markieren");
        waitForText("Als beendet markieren");
        assertFalse(serverProgress("itm-stern-1").getBoolean("isFinished"));

        // The error is set directly on the service, as a broken stream would leave it.
        service.error = "Stream unterbrochen. Tippe auf Erneut versuchen.";
        playUntil("the retry button", () -> find("Erneut versuchen") != null);
        int before = played.size();
        click("Erneut versuchen");
        waitFor("the restart", () -> played.size() > before);
        assertEquals("", service.error);
        // A press on play/pause while the chosen title loads leaves that start alone.
        find("Titel ▶").performClick();
        toggle().performClick();
        waitFor("the next title", () -> played.contains("itm-stern-2:0"));
        click("◀ Titel");
        // A later start of the first title after the second title's first start shows that the
        // title before was played again.
        waitFor("the title before", () -> played.lastIndexOf("itm-stern-1:0") > played.indexOf("itm-stern-2:0"));
        click("Stopp");
        assertNull(service.current);
    }

    @Test
    public void progressReachesAbsAndWaitsWhileItIsDown() throws Exception {
        // The relay sits in front of the ABS server, so the outage affects only this test's
        // traffic, and its URL is also the key of the pending queue.
        try (Outage relay = new Outage(StandIns.abs.url)) {
            registered();
            launch();
            click("Konto");
            type("Server", relay.url);
            type("Benutzer", "demo");
            type("Passwort", "demo");
            click("Anmelden");
            waitForText("Angemeldet als demo");
            click("Serien");
            click("Ohne Serie");
            click("Ein Sommer am See");
            playUntil("playback", () -> !played.isEmpty() && service.position() > 0.5);
            // The relay is cut after playback has started, so the progress sent on stop cannot
            // reach the server.
            relay.down();
            double position = service.position();
            click("Stopp");
            // Stopping without a connection must leave the progress requests in the stored queue.
            playUntil("the requests kept", () -> pending(relay.url) > 0);
            relay.up();
            activity.onBackPressed();
            click("Briefe aus Lissabon");
            playUntil("playback", () -> played.size() == 2 && service.position() > 0.5);
            click("Stopp");
            // Starting and stopping a second title with the server back uploads the earlier queued
            // progress as well as its own.
            playUntil("the upload of both", () -> pending(relay.url) == 0);
            // The server receives the position that was playing when the relay was cut, within
            // half a second.
            assertEquals(position, serverProgress("itm-single-1").getDouble("currentTime"), 0.5);
            assertTrue(serverProgress("itm-single-2").getDouble("currentTime") > 0.5);
            click("Serien");
            click("Weiterhören");
            // Weiterhören lists the two titles started here, and a title never played stays out of
            // it.
            waitForText("Ein Sommer am See");
            assertNotNull(find("Briefe aus Lissabon"));
            assertNull(find("Der alte Fuchs"));
        }
    }

    @Test
    public void theRestoredTitleShowsAfterARestartAndPlaysFromItsPosition() throws Exception {
        play("Die Sternfahrer", "Aufbruch");
        // The activity and the service are both torn down, so the restored title can only come
        // from the saved preferences.
        activityController.pause().stop().destroy();
        serviceController.destroy();
        double saved = new JSONObject(app.getSharedPreferences("player", 0).getString("resumeState", "{}"))
                .getJSONObject("book").getJSONObject("userMediaProgress").getDouble("currentTime");
        assertTrue(saved > 0.5);

        played.clear();
        launch();
        waitForText("Aufbruch");
        // The bar shows the saved position in the Timeline format against the title's ten seconds.
        assertNotNull(find(Timeline.time(saved) + " / 0:10"));
        click("Abspielen");
        waitFor("the start", () -> !played.isEmpty());
        assertEquals("itm-stern-1:0", played.get(0));
        // Playback resumes near the saved position, not from the title's start.
        assertTrue(service.position() >= saved - 0.5);
    }

    @Test
    public void theMediaSessionControlsTheSamePlayerAndOpensTheApp() throws Exception {
        play("Ohne Serie", "Briefe aus Lissabon");
        MediaSession session = service.onGetSession(null);
        session.getPlayer().pause();
        // Pausing through the session's player updates the app's bar, so both share one player.
        playUntil("the paused bar", () -> find("Abspielen") != null);
        assertFalse(service.playing());
        session.getPlayer().play();
        playUntil("playback from the session", () -> service.position() > 1.5);
        // The session's activity intent opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(session.getSessionActivity()).getSavedIntent().getComponent().getClassName());
    }
}
