/*
 * Registers UpdateProvider under its authority and writes the same bytes to release.apk and
 * release.apk.part in the cache's jime-updates folder. Through the ContentResolver it checks that
 * only release.apk can be opened, and only for reading.
 */
package org.zaldeno.narration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
  @Test
  public void providerOpensOnlyTheDownloadedRelease() throws Exception {
    Robolectric.setupContentProvider(UpdateProvider.class, "org.zaldeno.narration.updates");
    Context context = RuntimeEnvironment.getApplication();
    File folder = new File(context.getCacheDir(), "jime-updates");
    folder.mkdirs();
    // A few bytes are enough, since the provider never parses the file.
    byte[] apk = {'P', 'K', 3, 4, 1, 2, 3};
    Files.write(new File(folder, "release.apk").toPath(), apk);
    // The .part file has the same content, so its refusal can only come from its name.
    Files.write(new File(folder, "release.apk.part").toPath(), apk);
    ContentResolver resolver = context.getContentResolver();
    try (InputStream input = resolver.openInputStream(Uri.parse("content://org.zaldeno.narration.updates/release.apk"))) {
      assertArrayEquals(apk, input.readAllBytes());
    }
    // The relative path is refused as well, because the provider compares the URI path exactly
    // with /release.apk.
    for (String other : new String[] {"release.apk.part", "../jime-updates/release.apk", "outro.apk"}) {
      try {
        resolver.openInputStream(Uri.parse("content://org.zaldeno.narration.updates/" + other)).close();
        fail(other);
      } catch (FileNotFoundException refused) {
        // Only release.apk is served.
      }
    }
    try {
      // openOutputStream asks for a write mode, which openFile refuses.
      resolver.openOutputStream(Uri.parse("content://org.zaldeno.narration.updates/release.apk")).close();
      fail("written");
    } catch (FileNotFoundException refused) {
      // Read-only.
    }
  }
}
