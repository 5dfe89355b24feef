/*
 * Covers how progress uploads handle server errors and lost connections, and how the sleep timer
 * stops playback. The upload test runs ProgressUpload.flush three times over queued sync jobs with
 * callbacks that throw chosen HTTP errors or an IOException, then checks what stays pending and
 * the German status texts. The timer test plays a series title, advances the main looper past the
 * timer, and checks that no next title starts.
 */
package uk.pritelor.mickseasyabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PlaybackRulesTest extends AppTest {
    /**
     * Builds a queued progress job as flush reads it: an item id, a request path and a body with 5
     * of 10 seconds, that is half the title.
     */
    private static JSONObject job(String item, String path) throws Exception {
        return new JSONObject().put("itemId", item).put("path", path)
                .put("body", new JSONObject().put("currentTime", 5).put("duration", 10).put("progress", 0.5));
    }

    @Test
    public void keepsProgressOnASignInErrorAndSendsItLater() throws Exception {
        JSONArray queue = new JSONArray().put(job("a", "/api/session/1/sync")).put(job("b", "/api/session/2/sync"));
        ProgressUpload.Result refused = ProgressUpload.flush(queue, (method, path, body) -> {
            // A 401 keeps every job pending, so nothing is lost when the sign-in fails.
            throw new AbsApi.HttpError(401);
        });
        assertEquals(2, refused.pending.length());
        assertEquals("Fortschritt lokal gespeichert · ABS meldet HTTP 401", refused.statusFor("b"));

        List<String> sent = new ArrayList<>();
        ProgressUpload.Result later = ProgressUpload.flush(refused.pending, (method, path, body) -> {
            // A 404 on a session sync counts as a closed session, and the job is then sent again
            // as a progress PATCH for its item.
            if (path.startsWith("/api/session/1")) throw new AbsApi.HttpError(404);
            sent.add(method + " " + path);
        });
        assertEquals(0, later.pending.length());
        assertEquals("a closed session is written as progress", "PATCH /api/me/progress/a", sent.get(0));
        assertEquals("Fortschritt synchronisiert", later.statusFor("a"));

        // The original queue is flushed again, so both jobs are tried once more.
        ProgressUpload.Result partly = ProgressUpload.flush(queue, (method, path, body) -> {
            if (path.startsWith("/api/session/1")) throw new AbsApi.HttpError(422);
            if (path.startsWith("/api/session/2")) throw new IOException("offline");
        });
        assertEquals("another error keeps only its own item, then a lost connection keeps the rest", 2, partly.pending.length());
        // A lost connection sets an overall status, not just a status for one item.
        assertEquals("Fortschritt lokal gespeichert · Verbindung oder Anmeldung prüfen", partly.status);
    }

    @Test
    public void theSleepTimerStopsTheChainOfTitles() throws Exception {
        play("Die Sternfahrer", "Im Nebel");
        // Setting the timer to 1 and then idling the main looper for 61 seconds lets it run out,
        // so sleepRemaining reads zero.
        service.sleep(1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertFalse(service.onGetSession(null).getPlayer().getPlayWhenReady());
        assertEquals(0, service.sleepRemaining());
        // Playback is given two seconds of real time, in which a chained next title would have
        // started.
        playUntil("two seconds", this::waited);
        assertFalse("no next title", played.contains("itm-stern-3:0"));
        assertTrue(service.current.id.equals("itm-stern-2"));
    }

    /**
     * Start of the wait in wall-clock milliseconds, where 0 means it has not begun, and JUnit
     * gives each test its own instance.
     */
    private long since;

    private boolean waited() {
        if (since == 0) since = System.currentTimeMillis();
        return System.currentTimeMillis() - since > 2000;
    }
}
