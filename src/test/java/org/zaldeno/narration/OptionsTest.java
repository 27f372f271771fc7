/*
 * Sends a module toggle and a narration setting through jime-ui-command.json while the licence is
 * refused, and checks that neither is stored or applied. A heartbeat then reveals the Infernal
 * options button, and the test toggles the dialog's first box and checks the runtime file and the
 * preferences.
 */
package org.zaldeno.narration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
  /**
   * Module and narration settings from jime-ui-command.json are refused behind the refused
   * licence; the Infernal options dialog, which needs no licence, stores its choice.
   */
  @Test
  public void settingsWaitForTheLicenceAndTheOptionsDialogStoresItsChoice() throws Exception {
    Game game = new Game();
    assertTrue(game.await(() -> "Sem conexão com os módulos".equals(game.runtime().getString("status"))));
    // The two commands carry sequences 1 and 2, with six ticks after each, so both are read in
    // turn.
    game.command("jime-ui-command.json", 1, "toggleModule", "infernal");
    game.ticks(6);
    game.command("jime-ui-command.json", 2, "narrationFrequency", "uma");
    game.ticks(6);
    assertFalse(game.activity.getSharedPreferences("jime_modules", Context.MODE_PRIVATE).contains("infernal"));
    assertFalse(game.runtime().getBoolean("infernalEnabled"));
    assertFalse(game.runtime().getBoolean("narrationOnce"));

    game.heartbeat("\"infernalCampaign\":true,\"infernalSupported\":true,\"optionsScreen\":true");
    View content = game.activity.findViewById(android.R.id.content);
    // While find returns null the condition throws, which await treats as not yet, so the wait
    // lasts until the button exists and is visible.
    assertTrue(game.await(() -> Game.find(content, Button.class, "Opções Infernal").getVisibility() == View.VISIBLE));
    Game.find(content, Button.class, "Opções Infernal").performClick();
    AlertDialog options = Game.dialog("Opções Infernal");
    assertNotNull(options);
    // Before the click hideLife is true, its stored default.
    assertTrue(game.runtime().getBoolean("hideLife"));
    // Laid out, the list shows each box as stored (both checked by default); the click unchecks.
    options.getListView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    options.getListView().layout(0, 0, 480, 800);
    Shadows.shadowOf(options).clickOnItem(0);
    ShadowLooper.idleMainLooper();
    // After the click both the runtime file and the jime_modules preferences show hideLife false,
    // and hideTests stays true. Because getBoolean defaults to true here, false proves the key was
    // written.
    assertFalse(game.runtime().getBoolean("hideLife"));
    assertTrue(game.runtime().getBoolean("hideTests"));
    assertEquals(false, game.activity.getSharedPreferences("jime_modules", Context.MODE_PRIVATE)
        .getBoolean("hideLife", true));
  }
}
