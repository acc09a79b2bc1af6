/*
 * Checks how the ComicReader plugin changes the activity window. setFullscreen hides or shows the
 * system bars, setKeepAwake sets or clears FLAG_KEEP_SCREEN_ON, and getDisplayState reports both.
 * The lifecycle test drives pause, resume and destroy through ComicExample's controller, to show
 * what each step does to that state.
 */
package dev.ralberel.comic;

import static dev.ralberel.comic.ComicExample.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowInsets;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComicReaderTest {
  @Before
  public void launch() throws Exception {
    ComicExample.launch();
  }

  private static boolean barsShown() {
    int bars = WindowInsets.Type.systemBars();
    // True only when every system bar type is requested visible.
    return (ComicExample.activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars) == bars;
  }

  private static boolean keptAwake() {
    return (ComicExample.activity.getWindow().getAttributes().flags
      & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  private static String state() throws Exception {
    return call("ComicReader", "getDisplayState", "{}").get("data").toString();
  }

  @Test
  public void fullscreenHidesAndShowsTheSystemBars() throws Exception {
    assertEquals("{\"fullscreen\":true}", call("ComicReader", "setFullscreen", "{enabled:true}").get("data").toString());
    assertFalse(barsShown());
    assertEquals("{\"fullscreen\":true,\"keepAwake\":false}", state());
    // Options with no enabled key turn fullscreen off.
    call("ComicReader", "setFullscreen", "{}");
    assertTrue(barsShown());
  }

  @Test
  public void keepAwakeSetsAndClearsTheWindowFlag() throws Exception {
    assertEquals("{\"enabled\":true}", call("ComicReader", "setKeepAwake", "{enabled:true}").get("data").toString());
    assertTrue(keptAwake());
    assertEquals("{\"fullscreen\":false,\"keepAwake\":true}", state());
    call("ComicReader", "setKeepAwake", "{enabled:false}");
    assertFalse(keptAwake());
  }

  @Test
  public void pauseDropsKeepAwakeResumeHidesTheBarsAgainAndDestroyResets() throws Exception {
    call("ComicReader", "setFullscreen", "{enabled:true}");
    call("ComicReader", "setKeepAwake", "{enabled:true}");
    // Pausing clears the keep-awake flag, and getDisplayState then reports keepAwake false.
    ComicExample.controller.pause();
    assertFalse(keptAwake());
    // Shows the bars by hand, so that resume has something to hide again.
    ComicExample.activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
    ComicExample.controller.resume();
    assertFalse(barsShown());
    assertEquals("{\"fullscreen\":true,\"keepAwake\":false}", state());
    call("ComicReader", "setKeepAwake", "{enabled:true}");
    // Destroying the activity shows the bars and clears the keep-awake flag that was set again
    // just before.
    ComicExample.controller.pause().stop().destroy();
    assertTrue(barsShown());
    assertFalse(keptAwake());
  }
}
