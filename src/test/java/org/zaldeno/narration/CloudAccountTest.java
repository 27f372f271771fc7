/*
 * Signs in at the cloud server directly through Bridge.cloudRequest, stores the returned token in
 * the jime_cloud_account preferences and restarts CloudSaves, so the account panel opens in its
 * signed-in state. The test then picks the panel's fourth item, confirms in the follow-up dialog
 * and waits for the CloudSaves worker. Last, it checks the status text, that the token was
 * removed, and that the server now answers the old token with 401.
 */
package org.zaldeno.narration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {
  /** A stored account shows the signed-in panel, and signing out ends its session at the server. */
  @Test
  public void signedInPanelSignsOutAndEndsTheSession() throws Exception {
    Game game = new Game();
    // Waiting for this runtime status lets the start-up work settle before the account is set up.
    assertTrue(game.await(() -> "Sem conexão com os módulos".equals(game.runtime().getString("status"))));
    byte[] reply = Bridge.cloudRequest("POST", "/api/entrar", new JSONObject().put("usuario", "viajante")
        .put("senha", "senha-da-nuvem").put("tipo", "android").toString().getBytes(StandardCharsets.UTF_8), "", 65536);
    String token = new JSONObject(new String(reply, StandardCharsets.UTF_8)).getString("token");
    SharedPreferences account = game.activity.getSharedPreferences("jime_cloud_account", Context.MODE_PRIVATE);
    // commit() writes the preferences synchronously, so they are in place when CloudSaves.start
    // runs on the next line.
    account.edit().putString("user", "viajante").putString("token", token).commit();
    CloudSaves.start(game.activity);

    game.command("jime-ui-command.json", 1, "cloudAccount", "");
    assertTrue(game.await(() -> Game.dialog("Minha conta") != null));
    AlertDialog panel = Game.dialog("Minha conta");
    assertNotNull(Game.find(panel.getWindow().getDecorView(), TextView.class,
        "Conta conectada: viajante. Aguardando o menu inicial."));
    assertEquals("Sair da conta", Shadows.shadowOf(panel).getItems()[3].toString());
    Shadows.shadowOf(panel).clickOnItem(3);
    ShadowLooper.idleMainLooper();
    Game.dialog("Sair da conta?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    // Waiting with get() on an empty task gives the sign-out work queued on CloudSaves.worker time
    // to finish before the status is read.
    CloudSaves.worker.submit(() -> { }).get();
    assertEquals("Você saiu da conta.", CloudSaves.status);
    assertFalse(account.contains("token"));
    try {
      // A second sign-out with the old token must fail with HttpFailure code 401. That shows the
      // session was ended at the server and not only forgotten on the device.
      Bridge.cloudRequest("POST", "/api/sair", null, token, 65536);
      fail("session still open");
    } catch (Bridge.HttpFailure ended) {
      assertEquals(401, ended.code);
    }
  }
}
