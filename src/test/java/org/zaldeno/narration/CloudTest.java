/*
 * Drives the cloud account panel, opened from the communityCloud command, while the server refuses
 * the licence. It opens the sign-in form, submits a bad user name and then a wrong password, then
 * signs in correctly and checks that no token is kept. Last, it writes a save event and checks
 * that the event is recorded in the variants file, removed from CloudSaves.pendingSaves and
 * handled with no sync running.
 */
package org.zaldeno.narration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
  private static final String GUID = "0123456789abcdef0123456789abcdef";

  /**
   * The panel opens from the community UI; a bad user name and a wrong password are refused; with
   * the licence refused a correct sign-in is not kept and a save event is consumed without a sync.
   */
  @Test
  public void panelSignInAndSaveEventStayBehindTheRefusedLicence() throws Exception {
    Game game = new Game();
    assertTrue(game.await(() -> "Sem conexão com os módulos".equals(game.runtime().getString("status"))));
    game.command("jime-ui-command.json", 1, "communityCloud", "");
    assertTrue(game.await(() -> Game.dialog("Minha conta") != null));
    AlertDialog panel = Game.dialog("Minha conta");
    // A signed-out panel lists exactly these three items, and item 0 opens the sign-in form.
    assertArrayEquals(new CharSequence[] {"Entrar", "Criar conta", "Abrir o site"}, Shadows.shadowOf(panel).getItems());
    Shadows.shadowOf(panel).clickOnItem(0);

    // "AB" is refused with a status message, and the sign-in form is still showing afterwards, as
    // the next signIn call requires.
    signIn("AB", "senha");
    assertEquals("Informe seu usuário e sua senha.", CloudSaves.status);
    signIn("viajante", "senha-errada");
    // A wrong password comes back as a Minha conta dialog carrying the error text; pressing its
    // positive button returns to the sign-in form.
    assertTrue(game.await(() -> Game.dialog("Minha conta") != null));
    assertEquals("Não foi possível entrar. Confira usuário e senha.", Game.message(Game.dialog("Minha conta")).toString());
    Game.dialog("Minha conta").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();

    signIn("viajante", "senha-da-nuvem");
    // Waiting on an empty worker task gives the queued sign-in time to finish before the
    // preferences are checked.
    CloudSaves.worker.submit(() -> { }).get();
    // Even with the right password no token is kept, because the licence is refused.
    assertFalse(game.activity.getSharedPreferences("jime_cloud_account", Context.MODE_PRIVATE).contains("token"));

    // The save event carries sequence 1, the GUID, slot index 0, campaign 900 and the variant
    // demo.
    game.write("jime-cloud-save.json", new JSONObject().put("sequence", 1).put("guid", GUID).put("index", 0)
        .put("campaignId", 900).put("variant", "demo").toString());
    // The variant is recorded under the GUID in jime-sociedade-variants.json even though no sync
    // follows.
    assertTrue(game.await(() -> "demo".equals(game.read("jime-sociedade-variants.json").optString(GUID))));
    assertTrue(CloudSaves.pendingSaves.isEmpty());
    assertFalse(CloudSaves.syncing);
  }

  /** Fills the showing sign-in form and presses its button. */
  private static void signIn(String user, String password) {
    AlertDialog form = Game.dialog("Entrar na minha conta");
    assertNotNull(form);
    // The user field is the first EditText under the decor view, and the password field is taken
    // as the second child of the user field's parent, so the form's layout must keep that order.
    EditText name = Game.find(form.getWindow().getDecorView(), EditText.class, null);
    name.setText(user);
    ((EditText) ((android.view.ViewGroup) name.getParent()).getChildAt(1)).setText(password);
    form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
  }
}
