/*
 * Seeds an installation id that the server does not know, starts the app and waits for the runtime
 * status. It then checks that the id was replaced by a new one starting with inst-, and that ready
 * and both module flags are off. The notice dialog must stay hidden until a heartbeat reports the
 * title screen.
 */
package org.zaldeno.narration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
  private static final String STALE = "inst-desconhecida-pelo-servidor";

  /**
   * An installation the server no longer knows gets 401: the app registers anew and retries once,
   * and the licence server then refuses it, which revokes the modules and queues the notice that
   * shows on the title screen.
   */
  @Test
  public void staleInstallationRegistersAgainAndTheRefusalIsShownOnTheTitleScreen() throws Exception {
    SharedPreferences values = RuntimeEnvironment.getApplication()
        .getSharedPreferences("jime_narration", Context.MODE_PRIVATE);
    // The id is written before Game starts the Activity, so the app's first request uses this
    // unknown id.
    values.edit().putString("installation", STALE).commit();
    Game game = new Game();
    assertTrue(game.await(() -> "Sem conexão com os módulos".equals(game.runtime().getString("status"))));
    String installation = values.getString("installation", "");
    assertNotEquals(STALE, installation);
    // The stored id is passed as the assertion message, so a failure shows what was actually
    // stored.
    assertTrue(installation, installation.startsWith("inst-"));
    JSONObject state = game.runtime();
    assertEquals(false, state.getBoolean("ready"));
    assertEquals(false, state.getBoolean("infernalEnabled"));
    assertEquals(false, state.getBoolean("officialNarrationEnabled"));
    // No notice is shown yet, because it waits for a heartbeat with titleScreen true.
    assertEquals(null, Game.dialog("Jornadas — Narração"));
    game.heartbeat("\"titleScreen\":true");
    // The heartbeat is rewritten with the current time on every await step, so the title-screen
    // state stays fresh until the dialog shows.
    assertTrue(game.await(() -> Game.dialog("Jornadas — Narração") != null));
    AlertDialog notice = Game.dialog("Jornadas — Narração");
    assertEquals("O servidor não autorizou este dispositivo.", Game.message(notice).toString());
  }
}
