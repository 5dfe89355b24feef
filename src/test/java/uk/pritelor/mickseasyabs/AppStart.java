package uk.pritelor.mickseasyabs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: opens the app from MainActivity in its Robolectric host against the
 * stand-ins of stubs/, signs in to both stand-in servers as a user does, shows the series and
 * leaves a picture of the screen in target/start-screen.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
public class AppStart extends AppTest {
    @Test
    public void start() throws Exception {
        launch();
        signInAbs();
        signInNavidrome();
        click("Serien");
        waitForText("Die Sternfahrer");
        playUntil("the covers", this::coversShown);
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream file = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        System.out.println("The app's first screen: target/start-screen.png");
    }

    private long coversSince;

    /** Gives the covers a moment and a half to arrive. */
    private boolean coversShown() {
        if (coversSince == 0) coversSince = System.currentTimeMillis();
        return System.currentTimeMillis() - coversSince > 1500;
    }
}
