/*
 * Controls the activity window for the reading view: whether system bars are hidden and whether
 * the screen stays on. Both settings change on the UI thread and are held in fields, so bars can
 * reapply the fullscreen choice on resume; keep-awake is dropped on pause and both are reset on
 * destroy.
 */
package dev.ralberel.comic;

import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ComicReader")
public class ComicReaderPlugin extends Plugin {
  private boolean fullscreen;
  private boolean awake;

  private void bars() {
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
      getActivity().getWindow(),
      getActivity().getWindow().getDecorView()
    );
    // Swiping shows hidden bars temporarily instead of leaving fullscreen.
    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    if (fullscreen) controller.hide(WindowInsetsCompat.Type.systemBars());
    else controller.show(WindowInsetsCompat.Type.systemBars());
  }

  @PluginMethod
  public void getDisplayState(PluginCall call) {
    // Reads the flags on the UI thread, where setFullscreen and setKeepAwake write them.
    getActivity().runOnUiThread(() -> call.resolve(new JSObject().put("fullscreen", fullscreen)
      .put("keepAwake", awake)));
  }

  @PluginMethod
  public void setFullscreen(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // A missing enabled value counts as false.
      fullscreen = Boolean.TRUE.equals(call.getBoolean("enabled", false));
      bars();
      call.resolve(new JSObject().put("fullscreen", fullscreen));
    });
  }

  @PluginMethod
  public void setKeepAwake(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      awake = Boolean.TRUE.equals(call.getBoolean("enabled", false));
      if (awake) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      call.resolve(new JSObject().put("enabled", awake));
    });
  }

  @Override
  protected void handleOnResume() {
    // Reapplies the saved fullscreen choice on each resume.
    bars();
  }

  @Override
  protected void handleOnPause() {
    // Keep-awake is not restored on resume; the web layer must call setKeepAwake again.
    awake = false;
    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  protected void handleOnDestroy() {
    fullscreen = false;
    awake = false;
    bars();
    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }
}
