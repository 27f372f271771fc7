/*
 * Writes an Infernal count prompt with request 7 and the current time, answers it through the
 * dialog's NumberPicker, and checks the answer written to jime-modules-command.json.
 */
package org.zaldeno.narration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PromptTest {
  @Test
  public void countPromptIsAnsweredIntoTheModulesCommand() throws Exception {
    Game game = new Game();
    game.write("jime-infernal-prompt.json", new JSONObject().put("request", 7).put("time", Game.now())
        .put("kind", "count").put("text", "Teste de [b]\uf463[/b] [ff0000]agora[-]").toString());
    assertTrue(game.await(() -> Game.dialog("Quantos sucessos você conseguiu?") != null));
    AlertDialog prompt = Game.dialog("Quantos sucessos você conseguiu?");
    assertNotNull(Game.find(prompt.getWindow().getDecorView(), TextView.class, "Teste de força agora"));
    // Setting the picker directly skips scrolling; the positive button then sends the value 3.
    Game.find(prompt.getWindow().getDecorView(), NumberPicker.class, null).setValue(3);
    prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    JSONObject answer = game.read("jime-modules-command.json");
    assertEquals("testResult", answer.getString("action"));
    // The answer repeats the prompt's request number, 7, which ties it to that prompt.
    assertEquals(7, answer.getLong("request"));
    assertEquals(3, answer.getInt("value"));
  }
}
