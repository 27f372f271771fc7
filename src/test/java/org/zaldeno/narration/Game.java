package org.zaldeno.narration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.zaldeno.narration.stubs.AndroidKeyStoreProvider;
import org.zaldeno.narration.stubs.GameServer;

/**
 * Plays the game's part for the tests: starts the launcher Activity against the game-server
 * stand-in, writes and reads the JSON files in the app's files directory and drives the main
 * looper. A heartbeat set with heartbeat() is rewritten with the current time on every step.
 */
final class Game {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final File files;
  private String heartbeat;

  Game() throws Exception {
    GameServer.ensureRunning();
    AndroidKeyStoreProvider.install();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    files = activity.getFilesDir();
  }

  void write(String name, String text) throws Exception {
    File file = new File(files, name), temporary = new File(files, name + ".part");
    file.getParentFile().mkdirs();
    Files.write(temporary.toPath(), text.getBytes(StandardCharsets.UTF_8));
    temporary.renameTo(file);
  }

  JSONObject read(String name) throws Exception {
    return new JSONObject(new String(Files.readAllBytes(new File(files, name).toPath()), StandardCharsets.UTF_8));
  }

  JSONObject runtime() throws Exception {
    return read("jime-runtime.json");
  }

  /** Fields of jime-heartbeat.json, without "time", which each step fills in. */
  void heartbeat(String fields) {
    heartbeat = fields;
  }

  void command(String file, long sequence, String action, String module) throws Exception {
    write(file, new JSONObject().put("sequence", sequence).put("action", action).put("module", module).toString());
  }

  static long now() {
    return System.currentTimeMillis() / 1000L;
  }

  /** Drives the main looper until the condition holds or 20 s have passed. */
  boolean await(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 20000L;
    while (System.currentTimeMillis() < end) {
      if (heartbeat != null) write("jime-heartbeat.json", "{" + heartbeat + ",\"time\":" + now() + "}");
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
      try {
        if (condition.call()) return true;
      } catch (Exception notYet) {
        // A file not written yet reads as not yet.
      }
      Thread.sleep(50);
    }
    return false;
  }

  /** Drives the main looper for that many ticks of 100 ms. */
  void ticks(int count) throws Exception {
    int[] done = {0};
    await(() -> ++done[0] >= count);
  }

  /** The latest dialog when it is showing with this title, else null. */
  static AlertDialog dialog(String title) {
    Dialog latest = ShadowDialog.getLatestDialog();
    if (!(latest instanceof AlertDialog) || !latest.isShowing()) return null;
    CharSequence shown = org.robolectric.Shadows.shadowOf((AlertDialog) latest).getTitle();
    return shown != null && title.equals(shown.toString()) ? (AlertDialog) latest : null;
  }

  static CharSequence message(AlertDialog dialog) {
    return org.robolectric.Shadows.shadowOf(dialog).getMessage();
  }

  /** The first view of the type under root, or with that text when text is not null. */
  static <T extends View> T find(View root, Class<T> type, String text) {
    if (type.isInstance(root) && (text == null
        || root instanceof android.widget.TextView && text.equals(((android.widget.TextView) root).getText().toString()))) {
      return type.cast(root);
    }
    if (root instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
        T found = find(((ViewGroup) root).getChildAt(index), type, text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
