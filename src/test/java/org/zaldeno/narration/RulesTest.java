/*
 * Unit cases for the helpers the jobs use, each called directly: WireCipher, ApkAbi,
 * CommunityPacks, SociedadeVariantRegistry with CloudSaveStore's readers, NarrationPolicy and
 * Modules.readable. Files live in a temporary folder, and zip builds APK-like archives and pack
 * archives in memory before writing them there.
 */
package org.zaldeno.narration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on, one group of related cases each. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  private static final String PACK_ID = "3c1f0e2a9b8d4c7e6f5a4b3c2d1e0f9a";
  private static final String GUID = "0123456789abcdef0123456789abcdef";
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void wireCipherRoundTripsAndDependsOnTokenAndRole() throws Exception {
    byte[] plain = "OggS e um pouco mais de quarenta bytes de audio narrado".getBytes(StandardCharsets.UTF_8);
    byte[] data = plain.clone();
    // decode changes the array in place, and its result depends on both the token and the file
    // name.
    WireCipher.decode(data, "inst-token", "abertura.ogg");
    assertFalse(java.util.Arrays.equals(plain, data));
    byte[] other = plain.clone();
    WireCipher.decode(other, "inst-token", "outro.ogg");
    assertFalse(java.util.Arrays.equals(data, other));
    // Running decode again with the same token and name restores the plain bytes, so one call
    // serves to both encode and decode.
    WireCipher.decode(data, "inst-token", "abertura.ogg");
    assertArrayEquals(plain, data);
    try {
      // A null token is reported as an IOException.
      WireCipher.decode(data, null, "abertura.ogg");
      fail("no installation");
    } catch (IOException required) {
      // The cipher needs the installation token.
    }
  }

  @Test
  public void apkAbiNeedsEveryNativeLibraryForOneSupportedAbi() throws Exception {
    // All four libraries must be present under a single ABI folder.
    String[] libraries = {"libmain.so", "libunity.so", "libil2cpp.so", "libjime_native.so"};
    File complete = zip("complete.apk", "lib/arm64-v8a/", libraries, 4);
    // One ABI in the device list matching the APK's lib folder is enough.
    assertTrue(ApkAbi.compatible(complete, new String[] {"x86_64", "arm64-v8a"}));
    assertFalse(ApkAbi.compatible(complete, new String[] {"armeabi-v7a"}));
    // A null ABI list is never compatible.
    assertFalse(ApkAbi.compatible(complete, null));
    assertFalse(ApkAbi.compatible(zip("partial.apk", "lib/arm64-v8a/", new String[] {"libmain.so", "libunity.so"}, 4),
        new String[] {"arm64-v8a"}));
    // Zero-byte entries fail even though every library name is present.
    assertFalse(ApkAbi.compatible(zip("empty.apk", "lib/arm64-v8a/", libraries, 0), new String[] {"arm64-v8a"}));
  }

  @Test
  public void communityPackIsRefusedWhenDamagedOrOfAnotherVersion() throws Exception {
    // A size of -1 puts the sample pack.json from the stubs/data/packs folder into the archive.
    byte[] pack = Files.readAllBytes(zip("pack.zip", "", new String[] {"pack.json"}, -1).toPath());
    JSONObject reference = new JSONObject().put("id", PACK_ID).put("version", 1);
    // Reply pairs the bytes with the expected hash; when they match, parse returns a document
    // whose Id is the pack id.
    assertEquals(PACK_ID, CommunityPacks.parse(reference, new CommunityPacks.Reply(pack, CommunityPacks.sha(pack)))
        .document.getString("Id"));
    byte[] damaged = pack.clone();
    // Flipping one bit in the middle makes the hash differ, so parse reports the pack as arriving
    // incomplete.
    damaged[damaged.length / 2] ^= 1;
    refused("A criação chegou incompleta. Sincronize novamente.", reference,
        new CommunityPacks.Reply(damaged, CommunityPacks.sha(pack)));
    // Version 2 is requested while the archive comes from the version 1 folder, which is refused
    // with a message of its own.
    refused("A versão da criação não corresponde à escolhida.", new JSONObject().put("id", PACK_ID).put("version", 2),
        new CommunityPacks.Reply(pack, CommunityPacks.sha(pack)));
  }

  @Test
  public void variantRegistryKeepsTheFirstVariantOfEachCampaign() throws Exception {
    File registry = folder.newFile("variants.json");
    // newFile creates the file, and deleting it again makes record start with no registry at all.
    registry.delete();
    // The first variant recorded for a GUID returns true.
    assertTrue(SociedadeVariantRegistry.record(registry, GUID, 900, "demo"));
    // The same GUID with another variant returns false and keeps demo.
    assertFalse(SociedadeVariantRegistry.record(registry, GUID, 900, "completa"));
    // A different GUID with campaign 901 also returns false.
    assertFalse(SociedadeVariantRegistry.record(registry, GUID.replace('0', 'f'), 901, "demo"));
    // A value that is not a GUID is refused.
    assertFalse(SociedadeVariantRegistry.record(registry, "GUID", 900, "demo"));
    // Read back with a 65535-byte limit, the registry still maps the GUID to demo.
    assertEquals("demo", CloudSaveStore.object(CloudSaveStore.read(registry, 65535)).getString(GUID));
    // An entry whose key is not a GUID makes the whole file invalid, so record throws IOException
    // rather than adding to it.
    Files.write(registry.toPath(), "{\"x\":\"demo\"}".getBytes(StandardCharsets.UTF_8));
    try {
      SociedadeVariantRegistry.record(registry, GUID, 900, "demo");
      fail("corrupt registry");
    } catch (IOException corrupt) {
      // A registry with an invalid entry is not extended.
    }
  }

  @Test
  public void narrationPolicyPlaysOnceForEachSlotAndFollowsTheTextOptions() throws Exception {
    // The policy gets its own preferences and a new folder, so no earlier history applies.
    NarrationPolicy.start(RuntimeEnvironment.getApplication().getSharedPreferences("policy", Context.MODE_PRIVATE),
        folder.newFolder("narrados"));
    assertTrue(NarrationPolicy.allowed("Persy__Cena1", "slot1"));
    // After setFrequency("uma"), a narration started in slot1 is no longer allowed there but is
    // still allowed in slot2.
    NarrationPolicy.setFrequency("uma");
    NarrationPolicy.started("Persy__Cena1", "slot1", NarrationPolicy.generation());
    assertFalse(NarrationPolicy.allowed("Persy__Cena1", "slot1"));
    assertTrue(NarrationPolicy.allowed("Persy__Cena1", "slot2"));
    // A numbered slot that gains a save id carries what was heard over to it.
    NarrationPolicy.observeSlot("slot1");
    NarrationPolicy.observeSlot(GUID);
    assertFalse(NarrationPolicy.allowed("Persy__Cena1", GUID));
    // A slot never seen, here nenhum, still allows the narration.
    assertTrue(NarrationPolicy.allowed("Persy__Cena1", "nenhum"));
    // setGame(false) blocks Flavia__SdA_Gen_Texto but not Flavia__Cena2, and setHistory(false)
    // then blocks Flavia__Cena2 as well.
    NarrationPolicy.setGame(false);
    assertFalse(NarrationPolicy.permitsType("Flavia__SdA_Gen_Texto"));
    assertTrue(NarrationPolicy.permitsType("Flavia__Cena2"));
    NarrationPolicy.setHistory(false);
    assertFalse(NarrationPolicy.permitsType("Flavia__Cena2"));
  }

  @Test
  public void readableReplacesIconsAndStripsMarkup() {
    // The tags [b], [i], a colour tag and [-] are removed, and each icon character becomes a word.
    assertEquals("Teste de força e astúcia: 2 sucesso", Modules.readable(
        "[b]Teste de \uf463[/b] e [i]\uf472[/i]: [ff8800]2 \uf46b[-]"));
    // An unknown tag such as [x] is kept as text.
    assertEquals("[x] fica", Modules.readable("[x] fica"));
  }

  /**
   * fail throws an AssertionError, which is not an IOException, so it escapes the catch; only an
   * IOException with exactly this message passes.
   */
  private void refused(String message, JSONObject reference, CommunityPacks.Reply reply) throws Exception {
    try {
      CommunityPacks.parse(reference, reply);
      fail(message);
    } catch (IOException refused) {
      assertEquals(message, refused.getMessage());
    }
  }

  /**
   * A zip of the given entries under prefix, each size bytes long, or with the stand-in's pack.json
   * when size is -1.
   */
  private File zip(String name, String prefix, String[] entries, int size) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (String entry : entries) {
        zip.putNextEntry(new ZipEntry(prefix + entry));
        // Every entry gets the same content: either the pack.json bytes or size zero bytes.
        zip.write(size < 0 ? Files.readAllBytes(new File("stubs/data/packs/" + PACK_ID + "/1/pack.json").toPath())
            : new byte[size]);
      }
    }
    // The archive stays in memory until the stream closes, and is then written whole to the
    // temporary folder.
    File file = folder.newFile(name);
    Files.write(file.toPath(), bytes.toByteArray());
    return file;
  }
}
