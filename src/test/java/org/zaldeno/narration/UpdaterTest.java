/*
 * Drives the updater end to end under Robolectric, starting from a title-screen heartbeat. The
 * test clicks through the notice, offer and failure dialogs, then checks the install Intent and
 * the downloaded file. The package manager shadow is changed between the two attempts, so only the
 * retry sees matching signers.
 */
package org.zaldeno.narration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
  /**
   * The stand-in's offer is found and downloaded; unsigned like this app, verifyPackage refuses it.
   * Retried once it carries this app's signer, it passes (package, signature, ABI and the version in
   * its assets) and goes to the installer through the app's own provider.
   */
  @Test
  public void offerIsRefusedUnsignedThenVerifiedAndHandedToTheInstaller() throws Exception {
    Game game = new Game();
    // The heartbeat fragment marks the title screen, and the test then waits for the update offer.
    game.heartbeat("\"titleScreen\":true");
    assertTrue(game.await(() -> {
      AlertDialog notice = Game.dialog("Jornadas — Narração");
      // Any notice dialog that shows up first is accepted on each poll until the offer dialog
      // exists.
      if (notice != null) notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      return Game.dialog("Nova versão de Jornadas") != null;
    }));
    AlertDialog offer = Game.dialog("Nova versão de Jornadas");
    // The message names the offered version, so it must begin with 1.0.1.
    assertTrue(Game.message(offer).toString(), Game.message(offer).toString().startsWith("A versão 1.0.1"));
    offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(game.await(() -> Game.dialog("Atualização não concluída") != null));
    AlertDialog failed = Game.dialog("Atualização não concluída");
    assertEquals("O arquivo não corresponde à assinatura deste aplicativo.", Game.message(failed).toString());
    // Updater downloads into its Application's cache.
    File folder = new File(game.activity.getApplicationContext().getCacheDir(), "jime-updates");
    // A refused download leaves neither the finished file nor its .part file in jime-updates.
    assertFalse(new File(folder, "release.apk").exists());
    assertFalse(new File(folder, "release.apk.part").exists());

    // Robolectric reads no APK signatures, so the package manager is told the signer that a signed
    // build carries.
    ShadowPackageManager packages = Shadows.shadowOf(game.activity.getPackageManager());
    // The same Signature array is given to the installed app and to both download paths, so the
    // signers match.
    Signature[] signer = {new Signature(new byte[] {1, 2, 3, 4})};
    packages.getInternalMutablePackageInfo(game.activity.getPackageName()).signatures = signer;
    // Registered under the .part name as well as the final name, so a check made on either path
    // finds this package and signer.
    for (String name : new String[] {"release.apk.part", "release.apk"}) {
      PackageInfo candidate = new PackageInfo();
      candidate.packageName = game.activity.getPackageName();
      candidate.signatures = signer;
      packages.setPackageArchiveInfo(new File(folder, name).getAbsolutePath(), candidate);
    }
    packages.setCanRequestPackageInstalls(true);
    failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    assertTrue(game.await(() -> Shadows.shadowOf(game.activity).peekNextStartedActivity() != null));
    Intent install = Shadows.shadowOf(game.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    // The APK goes out through the app's content provider authority, not as a file path, and the
    // installer is granted read permission on it.
    assertEquals(Uri.parse("content://org.zaldeno.narration.updates/release.apk"), install.getData());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // A byte-for-byte match with target/update.apk shows that the retry downloaded the whole file
    // again.
    assertArrayEquals(Files.readAllBytes(new File("target/update.apk").toPath()),
        Files.readAllBytes(new File(folder, "release.apk").toPath()));
  }
}
