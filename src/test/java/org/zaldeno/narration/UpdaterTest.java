package org.zaldeno.narration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
  /**
   * The stand-in offers an APK that is not signed like this app: it is found, downloaded and
   * checked against its size and SHA-256, and verifyPackage refuses it.
   */
  @Test
  public void offerIsDownloadedAndRefusedByTheSignatureCheck() throws Exception {
    Game game = new Game();
    game.heartbeat("\"titleScreen\":true");
    assertTrue(game.await(() -> {
      AlertDialog notice = Game.dialog("Jornadas — Narração");
      if (notice != null) notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      return Game.dialog("Nova versão de Jornadas") != null;
    }));
    AlertDialog offer = Game.dialog("Nova versão de Jornadas");
    assertTrue(Game.message(offer).toString(), Game.message(offer).toString().startsWith("A versão 1.0.1"));
    offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(game.await(() -> Game.dialog("Atualização não concluída") != null));
    assertEquals("O arquivo não corresponde à assinatura deste aplicativo.",
        Game.message(Game.dialog("Atualização não concluída")).toString());
    File folder = new File(game.activity.getCacheDir(), "jime-updates");
    assertFalse(new File(folder, "release.apk").exists());
    assertFalse(new File(folder, "release.apk.part").exists());
  }
}
