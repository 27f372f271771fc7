/*
 * Starts the game through the Game helper under Robolectric and checks the runtime JSON: a
 * loopback URL prefix ending in a 32-hex-digit path segment, a paused flag that follows pause and
 * resume, and a low-memory counter that rises by one for each onLowMemory call.
 */
package org.zaldeno.narration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startWritesTheLoopbackPrefixAndFollowsTheLifecycle() throws Exception {
    Game game = new Game();
    JSONObject state = game.runtime();
    assertTrue(state.getString("prefix"), state.getString("prefix").matches("http://127\\.0\\.0\\.1:[0-9]+/[0-9a-f]{32}/"));
    assertEquals(false, state.getBoolean("paused"));
    game.controller.pause();
    assertTrue(game.runtime().getBoolean("paused"));
    game.controller.resume();
    assertEquals(false, game.runtime().getBoolean("paused"));
    long cleared = game.runtime().getLong("lowMemorySequence");
    game.activity.onLowMemory();
    assertEquals(cleared + 1, game.runtime().getLong("lowMemorySequence"));
    File artwork = new File(game.files, "mod-ui/modulo_narracao.jpg");
    // Polls until jime-library.json's image0 entry holds the artwork's absolute path under the
    // files directory.
    assertTrue(game.await(() -> artwork.getAbsolutePath().equals(game.read("jime-library.json").getString("image0"))));
    assertTrue(artwork.isFile());
  }
}
