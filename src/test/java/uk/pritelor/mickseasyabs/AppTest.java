package uk.pritelor.mickseasyabs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.AndroidKeyStoreStandIn;
import stubs.HttpPatchStandIn;

/** Base of the tests that run the app from MainActivity against the stand-ins; test helper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    Application app;
    ServiceController<PlaybackService> serviceController;
    ActivityController<MainActivity> activityController;
    PlaybackService service;
    /** The media ids that the player took up, in order. */
    final List<String> played = new ArrayList<>();
    MainActivity activity;

    @Before
    public void hostSetUp() throws Exception {
        StandIns.startAll();
        AndroidKeyStoreStandIn.install();
        HttpPatchStandIn.install();
        app = RuntimeEnvironment.getApplication();
    }

    /** Robolectric does not create a bound service: the real one is built and its binder registered. */
    MainActivity launch() {
        serviceController = Robolectric.buildService(PlaybackService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                service.onBind(new Intent().setAction("local")));
        service.onGetSession(null).getPlayer().addListener(new Player.Listener() {
            @Override public void onMediaItemTransition(MediaItem item, int reason) {
                if (item != null) played.add(item.mediaId);
            }
        });
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        idle();
        return activity;
    }

    /** The registration gate, passed by test code alone. */
    void registered() {
        new RegistrationStore(app).state(AccessState.ACTIVE, "");
    }

    @After
    public void tearDown() {
        if (activityController != null && !activity.isDestroyed()) activityController.pause().stop().destroy();
        if (serviceController != null) serviceController.destroy();
        StandIns.stopAll();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background work runs meanwhile, playback stands still. */
    void waitFor(String what, BooleanSupplier condition) throws Exception {
        waitFor(what, condition, Duration.ZERO);
    }

    /** As waitFor, with the clock moving so that playback goes on. */
    void playUntil(String what, BooleanSupplier condition) throws Exception {
        waitFor(what, condition, Duration.ofMillis(20));
    }

    private void waitFor(String what, BooleanSupplier condition, Duration step) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what
                    + "; shown: " + shown());
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(10);
        }
    }

    void waitForText(String text) throws Exception {
        waitFor("\"" + text + "\"", () -> find(text) != null);
    }

    /** The view showing exactly the text, else the first that contains it. */
    TextView find(String text) {
        TextView partly = null;
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (!view.isShown() || !view.getText().toString().contains(text)) continue;
            if (view.getText().toString().equals(text)) return view;
            if (partly == null) partly = view;
        }
        return partly;
    }

    void click(String text) throws Exception {
        waitForText(text);
        press(find(text));
    }

    /** Clicks the last view showing the text: on the account screen, the Navidrome one. */
    void clickLast(String text) throws Exception {
        waitForText(text);
        TextView last = null;
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view.isShown() && view.getText().toString().contains(text)) last = view;
        }
        press(last);
    }

    private void press(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    void longClick(String text) throws Exception {
        waitForText(text);
        View view = find(text);
        while (!view.isLongClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performLongClick();
        idle();
    }

    /** Types into the first field whose hint is given. */
    void type(String hint, String value) {
        fields(hint).get(0).setText(value);
    }

    /** Types into the last field whose hint is given: on the account screen, the Navidrome one. */
    void typeLast(String hint, String value) {
        List<TextView> fields = fields(hint);
        fields.get(fields.size() - 1).setText(value);
    }

    private List<TextView> fields(String hint) {
        List<TextView> fields = new ArrayList<>();
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof EditText && view.isShown() && hint.contentEquals(view.getHint())) fields.add(view);
        }
        if (fields.isEmpty()) throw new AssertionError("no field " + hint);
        return fields;
    }

    /** The text shown first of the two, for order checks. */
    String firstOf(String one, String other) {
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view.isShown() && view.getText().toString().equals(one)) return one;
            if (view.isShown() && view.getText().toString().equals(other)) return other;
        }
        return null;
    }

    String shown() {
        StringBuilder result = new StringBuilder();
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view.isShown() && view.getText().length() > 0) result.append(view.getText()).append(" | ");
        }
        return result.toString();
    }

    private static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    void signInAbs() throws Exception {
        click("Konto");
        type("Server", StandIns.abs.url);
        type("Benutzer", "demo");
        type("Passwort", "demo");
        click("Anmelden");
        waitForText("Angemeldet als demo · " + StandIns.abs.url);
    }

    /** Signs in to ABS, starts the title from its list of the series section and waits for its sound. */
    void play(String list, String title) throws Exception {
        registered();
        launch();
        signInAbs();
        click("Serien");
        click(list);
        click(title);
        playUntil("playback", () -> !played.isEmpty() && service.position() > 0.5);
    }

    void signInNavidrome() throws Exception {
        click("Konto");
        waitForText("Musik und Radio");
        typeLast("Server", StandIns.navidrome.url);
        clickLast("Anmelden");
        waitForText("Angemeldet als demo · " + StandIns.navidrome.url);
    }
}
