/*
 * Writes a play command while the licence is refused and checks that nothing plays. It then probes
 * the loopback address given by the runtime file's prefix with valid and invalid requests and
 * checks each HTTP status.
 */
package org.zaldeno.narration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NarrationTest {
  @Test
  public void playStopsAtTheRefusedLicenceAndTheLoopbackServesNothing() throws Exception {
    Game game = new Game();
    assertTrue(game.await(() -> "Sem conexão com os módulos".equals(game.runtime().getString("status"))));
    game.write("jime-command.json", new JSONObject().put("sequence", 1).put("action", "play")
        .put("name", "abertura").put("volume", 1.0).toString());
    // Six ticks of 100 ms give the command time to be read before the state is checked.
    game.ticks(6);
    JSONObject state = game.runtime();
    assertEquals(false, state.getBoolean("audioPlaying"));
    assertEquals("", state.getString("audioName"));
    String prefix = state.getString("prefix");
    // Behind the licence nothing is fetched; outside the prefix or without .ogg is refused first.
    assertEquals(503, status(prefix + "abertura.ogg", "GET"));
    // The regex replaces the final 32-hex-digit segment of the prefix with "outro", so the request
    // falls outside the prefix and gets 403.
    assertEquals(403, status(prefix.replaceAll("/[0-9a-f]{32}/$", "/outro/") + "abertura.ogg", "GET"));
    assertEquals(404, status(prefix + "abertura.txt", "GET"));
    // POST is refused with 405 even for a valid name.
    assertEquals(405, status(prefix + "abertura.ogg", "POST"));
  }

  /**
   * Returns only the status code; disconnect in finally releases the connection even when
   * getResponseCode throws.
   */
  private static int status(String address, String method) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
    connection.setRequestMethod(method);
    try {
      return connection.getResponseCode();
    } finally {
      connection.disconnect();
    }
  }
}
