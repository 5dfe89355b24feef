package uk.pritelor.mickseasyabs;

import static org.junit.Assert.*;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
  @Test public void boots() {
    PlaybackService s = Robolectric.buildService(PlaybackService.class, new Intent().setAction("local")).create().get();
    assertNotNull(s.onBind(new Intent().setAction("local")));
    s.onDestroy();
    Robolectric.buildActivity(MainActivity.class).setup();
  }
}
