/*
 * Runs the community flow from start to end: a heartbeat that reports the community as supported,
 * a refused sign-in and an accepted one, the staged pack plan and the game's reply to it, a
 * restart that reloads the stored session, and sign-out. Progress is read from Community's message
 * and session state and from the files under the app's community folder. The test writes
 * community/applied.json itself, taking the game's part.
 */
package org.zaldeno.narration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
  @Test
  public void signInSyncsThePlanKeepsTheSessionAcrossARestartAndSignsOut() throws Exception {
    Game game = new Game();
    game.heartbeat("\"communitySupported\":true,\"communitySafe\":true");
    // Waiting for the installation id lets registration finish before the first sign-in, and the
    // ten ticks of 100 ms let the steps after it settle.
    assertTrue(game.await(() -> game.activity.getSharedPreferences("jime_narration", Context.MODE_PRIVATE)
        .contains("installation")));
    game.ticks(10);

    // A user name made only of spaces is refused with a message.
    CommunityUI.submitFromGame("  ", "senha");
    assertTrue(game.await(() -> "Informe seu usuário e senha.".equals(Community.message())));
    CommunityUI.submitFromGame("leitora", "senha-errada");
    // The refused sign-in leaves no session and stages the empty collection.
    assertTrue(game.await(() -> game.read("community/staged.json").getInt("revision") == 0));
    assertFalse(Community.hasSession());
    assertFalse(new File(game.files, "community/session.dat").exists());

    // Signing in with the e-mail form of the account still yields accountName leitora, and the
    // staged plan reaches revision 1 with one pack.
    CommunityUI.submitFromGame("leitora@example.com", "senha-da-comunidade");
    File staged = new File(game.files, "community/staged.json");
    assertTrue(game.await(() -> game.read("community/staged.json").getInt("revision") == 1));
    JSONObject hint = game.read("community/staged.json");
    assertEquals("leitora", Community.accountName());
    assertEquals(1, hint.getJSONArray("packs").length());
    assertEquals("3c1f0e2a9b8d4c7e6f5a4b3c2d1e0f9a",
        hint.getJSONArray("packs").getJSONObject(0).getJSONObject("reference").getString("id"));
    JSONObject ui = game.read("jime-community-ui.json");
    assertTrue(ui.getBoolean("signedIn"));
    // Replying with the staged sequence and success true completes the sync, after which the
    // staged file is removed.
    game.write("community/applied.json", new JSONObject().put("sequence", hint.getLong("sequence"))
        .put("success", true).toString());
    assertTrue(game.await(() -> "Comunidade sincronizada · 1 conteúdo(s).".equals(Community.message())));
    assertFalse(staged.exists());

    // A restart loads the sealed session file again.
    assertTrue(game.await(() -> !Community.working()));
    // Clearing the in-memory token and user before calling start again means the session can only
    // come back from community/session.dat.
    Community.token = "";
    Community.user = "";
    Community.start(game.activity);
    assertTrue(game.await(() -> Community.hasSession() && !Community.working()
        && Community.message().startsWith("Comunidade sincronizada")));
    assertEquals("leitora", Community.accountName());

    // Signing out resets the staged plan to revision 0 and deletes session.dat.
    game.command("jime-ui-command.json", 1, "communityLogout", "");
    assertTrue(game.await(() -> Community.message().equals(
        "Você saiu da Comunidade. A coleção será retirada ao voltar ao menu.")));
    assertFalse(Community.hasSession());
    assertFalse(new File(game.files, "community/session.dat").exists());
    assertEquals(0, game.read("community/staged.json").getInt("revision"));
  }
}
