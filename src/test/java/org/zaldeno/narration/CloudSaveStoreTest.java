/*
 * Exercises CloudSaveStore against an in-memory map that the Transport lambda serves as the remote
 * store. A temporary folder holds the SavedGames slots and the marks file. Each test builds slot
 * folders containing SavedGameA and LogA.txt, runs sync with a Policy, and then inspects the
 * Result counters, conflicts and message, the PUT log and the files left on disk. The lambda
 * answers "/s" with a listing grouped by save GUID; every other path is read or written under the
 * key that follows its first three characters.
 */
package org.zaldeno.narration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CloudSaveStore's merge, conflict, policy and archive rules, through its Transport. */
@RunWith(RobolectricTestRunner.class)
public class CloudSaveStoreTest {
  private static final String GUID = "00112233445566778899aabbccddeeff";
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /** The remote store: "guid/name" to bytes; the listing's ts is the stored SavedGameA's Timestamp. */
  private final Map<String, byte[]> cloud = new LinkedHashMap<>();
  /**
   * The key of every PUT, in order, so a test can check what was uploaded and that SavedGameA came
   * last.
   */
  private final List<String> puts = new ArrayList<>();

  /**
   * The size limit is ignored here, so any stored body is returned whole.
   */
  private final CloudSaveStore.Transport transport = (method, path, body, limit) -> {
    if (path.equals("/s")) {
      JSONObject saves = new JSONObject();
      for (String key : cloud.keySet()) {
        String[] parts = key.split("/");
        JSONObject entry = saves.optJSONObject(parts[0]);
        // The first file seen for a GUID creates its entry with ts 0, and ts stays 0 unless that
        // GUID also has a SavedGameA.
        if (entry == null) saves.put(parts[0], entry = new JSONObject().put("ts", 0).put("arquivos", new JSONArray()));
        entry.getJSONArray("arquivos").put(parts[1]);
        if (parts[1].equals("SavedGameA"))
          entry.put("ts", new JSONObject(new String(cloud.get(key), StandardCharsets.UTF_8)).getLong("Timestamp"));
      }
      return new JSONObject().put("saves", saves).toString().getBytes(StandardCharsets.UTF_8);
    }
    // substring(3) drops the first three characters of the path, leaving a key such as
    // GUID/SavedGameA.
    String key = path.substring(3);
    if (method.equals("PUT")) {
      puts.add(key);
      cloud.put(key, body);
    }
    // A GET of a key that was never stored returns null, and a PUT returns the body it just
    // stored.
    return cloud.get(key);
  };

  private CloudSaveStore store(String account) throws Exception {
    // Every store shares the same folder, marks file and transport; only the account differs, and
    // the last lambda always returns true.
    return new CloudSaveStore(new File(folder.getRoot(), "SavedGames"), new File(folder.getRoot(), "meta/marks.json"),
        account, transport, () -> true);
  }

  private static byte[] save(long timestamp, String party) {
    JSONObject save = new JSONObject();
    try {
      // Only Timestamp and PartyName vary between saves; every array is left empty.
      save.put("SlotGUID", GUID).put("Timestamp", timestamp).put("CampaignId", 1).put("CurrentAdventureId", 1)
          .put("CampaignDifficulty", 0).put("AdventureData", new JSONObject()).put("GlobalVarData", new JSONObject())
          .put("PartyName", party);
      for (String name : new String[] {"HeroInfo", "ItemIds", "ProductIds", "CompletedAdventureIds",
          "AlternativeAdventureIds", "UsedEncounterIds", "UsedEncounterGroupIds", "UnlockedChainEncounterIds",
          "CurrentAdventureRules"})
        save.put(name, new JSONArray());
    } catch (Exception impossible) {
      // JSONObject.put declares JSONException, which these fixed keys and values do not raise.
      throw new AssertionError(impossible);
    }
    return save.toString().getBytes(StandardCharsets.UTF_8);
  }

  private File slot(int number, byte[] savedGameA) throws Exception {
    File directory = new File(folder.getRoot(), "SavedGames/" + number);
    directory.mkdirs();
    Files.write(new File(directory, "SavedGameA").toPath(), savedGameA);
    // Every slot also gets a LogA.txt, which is why one uploaded campaign makes two PUTs.
    Files.write(new File(directory, "LogA.txt").toPath(), "registro".getBytes(StandardCharsets.UTF_8));
    return directory;
  }

  @Test
  public void claimedCampaignUploadsPrimaryLastThenStaysInStep() throws Exception {
    slot(0, save(100, "Sociedade"));
    CloudSaveStore store = store("viajante");
    store.claimAll();
    CloudSaveStore.Result first = store.sync(new CloudSaveStore.Policy(), true);
    assertEquals(1, first.uploaded);
    // One campaign counts as a single upload but makes two PUTs, with LogA.txt sent before
    // SavedGameA.
    assertEquals(List.of(GUID + "/LogA.txt", GUID + "/SavedGameA"), puts);
    // With nothing changed on either side, the second sync sends nothing and puts stays at two.
    CloudSaveStore.Result second = store.sync(new CloudSaveStore.Policy(), true);
    assertEquals("Sincronizado: 0 enviada(s), 0 recebida(s).", second.message());
    assertEquals(2, puts.size());

    slot(0, save(120, "Sociedade adiante"));
    cloud.put(GUID + "/SavedGameA", save(150, "Outro aparelho"));
    // Since the last sync the local Timestamp moved from 100 to 120 and the cloud's from 100 to
    // 150, so the GUID is listed in conflicts.
    CloudSaveStore.Result both = store.sync(new CloudSaveStore.Policy(), true);
    assertEquals(List.of(GUID), new ArrayList<>(both.conflicts));
    assertTrue(both.message().startsWith("1 campanha(s) com alterações nos dois dispositivos."));
  }

  @Test
  public void neverSyncedSlotPairsOnlyWithAnIdenticalCloudCopy() throws Exception {
    slot(0, save(100, "Sociedade"));
    // Same GUID and Timestamp but a different PartyName: the copies differ, so a slot that was
    // never synced reports a conflict.
    cloud.put(GUID + "/SavedGameA", save(100, "Outro grupo"));
    CloudSaveStore store = store("viajante");
    store.claimAll();
    assertEquals(List.of(GUID), new ArrayList<>(store.sync(new CloudSaveStore.Policy(), true).conflicts));
    cloud.put(GUID + "/SavedGameA", save(100, "Sociedade"));
    // Once the cloud copy is byte-identical, the slot pairs and loadMarks records the cloud
    // Timestamp of 100 without any upload.
    assertTrue(store.sync(new CloudSaveStore.Policy(), true).conflicts.isEmpty());
    assertEquals(100, store.loadMarks().get(GUID).remoteTimestamp);
    assertTrue(puts.isEmpty());
  }

  @Test
  public void downloadWaitsForAReadyPolicyAndAnotherAccountsSlotIsArchived() throws Exception {
    cloud.put(GUID + "/SavedGameA", save(100, "Sociedade"));
    CloudSaveStore store = store("viajante");
    CloudSaveStore.Policy policy = new CloudSaveStore.Policy();
    // A new Policy is not ready, so a campaign that exists only in the cloud is listed as
    // incompatible and nothing is downloaded.
    assertEquals(List.of(GUID), new ArrayList<>(store.sync(policy, true).incompatible));
    policy.ready = true;
    // Once ready is set, the same campaign is downloaded into slot 0 and carries the cloud copy's
    // PartyName.
    assertEquals(1, store.sync(policy, true).downloaded);
    assertEquals("Sociedade", new JSONObject(new String(Files.readAllBytes(
        new File(folder.getRoot(), "SavedGames/0/SavedGameA").toPath()), StandardCharsets.UTF_8)).getString("PartyName"));

    cloud.clear();
    // With the cloud emptied, a store for a different account archives the slot left by the
    // earlier account. Slot 0 leaves SavedGames, and one entry appears in SavedGames_guardados.
    assertEquals(1, store("andarilho").sync(policy, true).archived);
    assertFalse(new File(folder.getRoot(), "SavedGames/0").exists());
    assertEquals(1, new File(folder.getRoot(), "SavedGames_guardados").list().length);
  }
}
