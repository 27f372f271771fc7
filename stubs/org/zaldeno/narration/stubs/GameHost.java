/*
 * Stand-in for the game's Android host: starts the launcher Activity under Robolectric, against
 * the running game-server stand-in, and keeps it running with its main looper driven. It prints
 * the app's files directory, where the game's JSON files go (jime-heartbeat.json,
 * jime-command.json, jime-ui-command.json, ...), then each new jime-runtime.json and each dialog
 * that the app shows. It does the host's part and no more: the game's part is played by writing
 * those files. Start it with
 *   mvn test -Dtest=GameHost
 */
package org.zaldeno.narration.stubs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.zaldeno.narration.MainActivity;

@RunWith(RobolectricTestRunner.class)
public final class GameHost {
  @Test
  public void run() throws Exception {
    AndroidKeyStoreProvider.install();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    File files = activity.getFilesDir(), runtime = new File(files, "jime-runtime.json");
    System.out.println("Files directory: " + files);
    String shown = "";
    Dialog seen = null;
    while (!activity.isFinishing()) {
      // The main looper's clock moves on with real time, so the app's posted ticks run.
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
      if (runtime.isFile()) {
        String state = new String(Files.readAllBytes(runtime.toPath()), StandardCharsets.UTF_8);
        if (!state.equals(shown)) System.out.println("jime-runtime.json: " + (shown = state));
      }
      Dialog dialog = ShadowDialog.getLatestDialog();
      if (dialog != null && dialog != seen && dialog.isShowing()) {
        seen = dialog;
        TextView message = dialog.findViewById(android.R.id.message);
        System.out.println("Dialog: " + (dialog instanceof AlertDialog
            ? org.robolectric.Shadows.shadowOf((AlertDialog) dialog).getTitle() : "")
            + (message == null ? "" : " — " + message.getText()));
      }
      Thread.sleep(100);
    }
  }
}
