/*
 * Keeps numbered save-slot directories on disk in step with a remote store reached through
 * Transport, and records for each campaign GUID which account owns it and what was last synced, in
 * a JSON metadata file. sync() loads those marks, scans the local slots and lists the remote
 * saves. For each campaign it then uploads, downloads, skips or reports a conflict by comparing
 * the local content digest with the mark and the remote timestamp with the recorded one. Downloads
 * are validated by inspect(), written to a staging directory and swapped in by apply(), and any
 * slot they replace is moved to an archive directory instead of being deleted. Most disk and
 * network steps call check() first, so a closed Gate aborts the work with Stale between steps.
 */
package org.zaldeno.narration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudSaveStore {
    /**
     * Per-file cap of 8 MiB on reads and downloads; MAX_TOTAL caps the sum of one campaign's files
     * at 24 MiB.
     */
    static final int MAX_FILE = 8 * 1024 * 1024;
    static final int MAX_TOTAL = 24 * 1024 * 1024;
    /**
     * The only file names a slot may hold or the server may list. The order is fixed because
     * digest() hashes in this order and local(), download() and apply() handle files in it.
     * SavedGameA is the primary save that every other check depends on.
     */
    static final String[] FILES = {"SavedGameA", "SavedGameB", "LogA.txt", "LogB.txt"};
    /**
     * Campaign identity: exactly 32 lowercase hex digits. It is used as a JSON key, a URL path
     * segment and part of archive directory names.
     */
    static final Pattern GUID = Pattern.compile("[0-9a-f]{32}");
    /**
     * Slot directory names are 1 to 6 decimal digits, matching the 0..999999 range that safeSlot()
     * accepts.
     */
    static final Pattern SLOT = Pattern.compile("[0-9]{1,6}");
    /**
     * Top-level keys allowed in a save checked in compatibility mode; any other key makes
     * inspect() reject the save.
     */
    private static final Set<String> TOP = new HashSet<String>(Arrays.asList(
        "SlotGUID", "Timestamp", "CampaignId", "CurrentAdventureId", "IsMidGameSave",
        "PartyName", "CurrentObjective", "RestTextOverride", "CampaignDifficulty", "IsHardcore",
        "LastStandsFailed", "overrideCutsceneId", "LastUsedSeed", "HeroInfo", "ItemIds",
        "ProductIds", "CompletedAdventureIds", "AlternativeAdventureIds", "UsedEncounterIds",
        "UsedEncounterGroupIds", "UnlockedChainEncounterIds", "CurrentAdventureRules",
        "CurrentScene", "AdventureData", "GlobalVarData"));

    /**
     * Canonical saves directory; each slot is a direct child named by its number.
     */
    final File root;
    final File metadata;
    final File archives;
    final String account;
    final Transport network;
    final Gate gate;

    CloudSaveStore(File saves, File metadataFile, String accountName, Transport transport,
                   Gate gate) throws IOException {
        if (accountName == null || !accountName.matches("[a-z0-9._-]{3,24}"))
            throw new IOException("Conta inválida.");
        root = saves.getCanonicalFile();
        metadata = metadataFile.getCanonicalFile();
        // Archives live in a sibling of the saves directory, so archive() can move a slot there by
        // rename.
        archives = new File(root.getParentFile(), "SavedGames_guardados").getCanonicalFile();
        account = accountName;
        network = transport;
        this.gate = gate;
        // Rejects a saves directory at the filesystem root and any case where canonicalisation
        // puts the archive folder under a different parent.
        if (root.getParentFile() == null || !archives.getParentFile().equals(root.getParentFile()))
            throw new IOException("Diretório de saves inválido.");
    }

    /**
     * Called between steps so that a gate which closes mid-operation, for example when the session
     * changes, stops further writes or requests by throwing Stale.
     */
    void check() throws Stale {
        if (gate != null && !gate.open()) throw new Stale();
    }

    /**
     * Lowercase hex SHA-256 of raw bytes. It gives the primaryDigest of a single SavedGameA, which
     * sync() compares directly with the hash of a freshly fetched remote SavedGameA.
     */
    static String hash(byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder out = new StringBuilder();
        for (byte item : digest) out.append(String.format(Locale.US, "%02x", item & 0xff));
        return out.toString();
    }

    /**
     * Reads a whole file with a byte limit. The size is checked before opening and again while
     * reading, so a file that grows past the limit after the length check still fails.
     */
    static byte[] read(File file, int limit) throws IOException {
        if (!file.isFile() || file.length() > limit) throw new IOException("Arquivo de save ausente ou grande demais.");
        FileInputStream source = new FileInputStream(file);
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            for (int read; (read = source.read(buffer)) != -1; ) {
                if (data.size() + read > limit) throw new IOException("Save grande demais.");
                data.write(buffer, 0, read);
            }
            return data.toByteArray();
        } finally {
            source.close();
        }
    }

    /**
     * Overwrites the file and syncs the descriptor before closing, so the data is on disk before
     * callers rename the file into place.
     */
    static void write(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
            out.getFD().sync();
        } finally {
            out.close();
        }
    }

    /**
     * Maps a slot number to its directory. The canonical path must sit directly under root, so a
     * slot entry that resolves elsewhere, such as a link to another folder, is refused.
     */
    File safeSlot(int slot) throws IOException {
        if (slot < 0 || slot > 999_999) throw new IOException("Slot inválido.");
        File result = new File(root, Integer.toString(slot)).getCanonicalFile();
        if (!root.equals(result.getParentFile())) throw new IOException("Slot fora da pasta de saves.");
        return result;
    }

    /**
     * Reads a field that must be a JSON integer. Decimals, strings, booleans and nulls are
     * rejected, and a missing field throws from get().
     */
    static long integer(JSONObject object, String name) throws Exception {
        Object value = object.get(name);
        if (!(value instanceof Byte) && !(value instanceof Short) &&
            !(value instanceof Integer) && !(value instanceof Long))
            throw new IOException("Campo numérico incompatível: " + name);
        return ((Number) value).longValue();
    }

    /**
     * Parses UTF-8 bytes as a JSON object after a byte scan that bounds nesting at 128 levels and
     * checks that brackets balance.
     */
    static JSONObject object(byte[] data) throws Exception {
        if (data == null) throw new IOException("Resposta vazia.");
        // Pre-scan nesting depth outside of strings before handing the text to the parser.
        int depth = 0, escaped = 0;
        boolean string = false;
        // Inside a string, escaped marks that the previous byte was a backslash, so an escaped
        // quote does not end the string. In {"a":"}"} the inner brace is skipped and the depth
        // goes 1 then 0.
        for (byte item : data) {
            int value = item & 0xff;
            if (string) {
                if (escaped != 0) escaped = 0;
                else if (value == '\\') escaped = 1;
                else if (value == '"') string = false;
                continue;
            }
            if (value == '"') string = true;
            else if (value == '{' || value == '[') {
                if (++depth > 128) throw new IOException("Estrutura JSON complexa demais.");
            } else if ((value == '}' || value == ']') && --depth < 0)
                throw new IOException("Estrutura JSON inválida.");
        }
        // An unclosed bracket or string fails here, before the parser runs.
        if (depth != 0 || string) throw new IOException("Estrutura JSON incompleta.");
        String text = new String(data, "UTF-8");
        // A leading byte-order mark is dropped so that the parser sees the opening brace first.
        if (text.startsWith("\ufeff")) text = text.substring(1);
        return new JSONObject(text);
    }

    /**
     * Validates a save's JSON and returns a Save holding its identity, timestamp, campaign,
     * adventure and primaryDigest. Type or range problems throw Incompatible so sync() can report
     * them apart from I/O failures. With compatibility set, the save is also checked against what
     * the Policy allows on this device.
     */
    static Save inspect(byte[] data, String expectedGuid, Policy policy, boolean compatibility)
        throws Exception {
        JSONObject root = object(data);
        String guid = root.optString("SlotGUID", "");
        // A null expectedGuid accepts any well-formed GUID. download() passes the GUID from the
        // listing so that a file stored under one campaign cannot claim another.
        if (!GUID.matcher(guid).matches() || expectedGuid != null && !expectedGuid.equals(guid))
            throw new IOException("Identidade de campanha inválida.");
        long timestamp = integer(root, "Timestamp");
        if (timestamp <= 0) throw new IOException("Data da campanha inválida.");
        long campaign = integer(root, "CampaignId");
        long adventure = integer(root, "CurrentAdventureId");
        long difficulty = integer(root, "CampaignDifficulty");
        // Campaign and adventure must fit in an int because they are narrowed later; difficulty
        // must be 0 to 3.
        if (campaign < 0 || campaign > Integer.MAX_VALUE || adventure < 0 || adventure > Integer.MAX_VALUE ||
            difficulty < 0 || difficulty > 3)
            throw new Incompatible("Este save usa uma campanha ou dificuldade não suportada.");
        String[] arrays = {"HeroInfo", "ItemIds", "ProductIds", "CompletedAdventureIds",
            "AlternativeAdventureIds", "UsedEncounterIds", "UsedEncounterGroupIds",
            "UnlockedChainEncounterIds", "CurrentAdventureRules"};
        for (String name : arrays)
            if (!(root.opt(name) instanceof JSONArray))
                throw new Incompatible("O formato desta campanha não é compatível.");
        JSONArray heroes = root.getJSONArray("HeroInfo");
        if (heroes.length() > 5) throw new Incompatible("Grupo de heróis incompatível.");
        for (int index = 0; index < heroes.length(); index++)
            if (!(heroes.opt(index) instanceof JSONObject))
                throw new Incompatible("Dados de herói incompatíveis.");
        if (!(root.opt("AdventureData") instanceof JSONObject) ||
            !(root.opt("GlobalVarData") instanceof JSONObject) ||
            !(root.opt("PartyName") instanceof String))
            throw new Incompatible("O formato desta campanha não é compatível.");
        // Only downloads use compatibility mode; local saves are trusted as the game wrote them.
        if (compatibility) {
            // A Policy that is not yet ready rejects every download, so content checks never run
            // against the default policy.
            if (policy == null || !policy.ready)
                throw new Incompatible("Aguarde a verificação do conteúdo disponível no aparelho.");
            for (Iterator<String> names = root.keys(); names.hasNext(); )
                if (!TOP.contains(names.next()))
                    throw new Incompatible("Este save usa um formato mais recente ou diferente do Android.");
            if (!policy.campaigns.contains((int) campaign))
                throw new Incompatible("Esta campanha não está disponível neste aparelho.");
            if (difficulty == 3 && !policy.infernal)
                throw new Incompatible("O conteúdo Infernal precisa estar disponível.");
            JSONArray products = root.getJSONArray("ProductIds");
            if (products.length() > 64)
                throw new Incompatible("A coleção da campanha não é compatível.");
            for (int index = 0; index < products.length(); index++) {
                Object item = products.get(index);
                // Each product id must be an integral JSON number in int range and listed in the
                // policy. For example, [0] passes with the default policy and [5] does not.
                if (!(item instanceof Integer) && !(item instanceof Long) ||
                    ((Number) item).longValue() < 0 || ((Number) item).longValue() > Integer.MAX_VALUE ||
                    !policy.products.contains(((Number) item).intValue()))
                    throw new Incompatible("A campanha usa conteúdo que não está na coleção deste aparelho.");
            }
            // Campaign 900 without the full flag but with the demo flag is allowed only at
            // adventure 90001, with no completed adventure other than 90001.
            if (campaign == 900) {
                if (!policy.full && !policy.demo)
                    throw new Incompatible("Ative Sociedade do Anel para abrir esta campanha.");
                if (!policy.full) {
                    if (adventure != 90001)
                        throw new Incompatible("Ative Sociedade do Anel Completo para continuar esta campanha.");
                    JSONArray completed = root.getJSONArray("CompletedAdventureIds");
                    for (int index = 0; index < completed.length(); index++)
                        if (completed.getInt(index) != 90001)
                            throw new Incompatible("Esta campanha requer Sociedade do Anel Completo.");
                }
            }
        }
        Save save = new Save();
        save.guid = guid;
        save.timestamp = timestamp;
        save.campaign = (int) campaign;
        save.adventure = (int) adventure;
        // Hashes the exact bytes inspected. For a local save this is SavedGameA as read from disk,
        // which sync() compares with the hash of the remote copy.
        save.primaryDigest = hash(data);
        return save;
    }

    /**
     * Loads a slot into a Save with all its files and the combined digest. It returns null for a
     * missing slot or one without SavedGameA, so callers can tell an empty slot from a broken one,
     * which throws.
     */
    Save local(int slot) throws Exception {
        File directory = safeSlot(slot);
        if (!directory.isDirectory() || !new File(directory, "SavedGameA").isFile()) return null;
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        int total = 0;
        for (String name : FILES) {
            File source = new File(directory, name);
            if (source.isFile()) {
                byte[] data = read(source, MAX_FILE);
                total += data.length;
                // The running total stops a slot whose files are each under 8 MiB but together
                // exceed 24 MiB.
                if (total > MAX_TOTAL) throw new IOException("Campanha grande demais.");
                files.put(name, data);
            }
        }
        // No expected GUID or policy: any structurally valid local save is accepted.
        Save save = inspect(files.get("SavedGameA"), null, null, false);
        save.slot = slot;
        save.directory = directory;
        save.files = files;
        save.digest = digest(files);
        return save;
    }

    /**
     * Indexes local saves by GUID. Directories are sorted by name as strings, so "10" comes before
     * "2", and when two slots share a GUID the first in that order wins. Slots that fail to load
     * are silently left out.
     */
    Map<String, Save> locals() throws Exception {
        Map<String, Save> result = new LinkedHashMap<String, Save>();
        if (!root.isDirectory()) return result;
        File[] directories = root.listFiles();
        if (directories == null) return result;
        Arrays.sort(directories, new Comparator<File>() {
            public int compare(File a, File b) { return a.getName().compareTo(b.getName()); }
        });
        for (File directory : directories) {
            if (!directory.isDirectory() || !SLOT.matcher(directory.getName()).matches()) continue;
            try {
                Save save = local(Integer.parseInt(directory.getName()));
                if (save != null && !result.containsKey(save.guid)) result.put(save.guid, save);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Fingerprint of a whole slot. Each present file adds its name, a zero byte, its bytes and a
     * zero byte, in FILES order, so adding or removing a log file changes the digest even if
     * SavedGameA is identical.
     */
    static String digest(Map<String, byte[]> files) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (String name : FILES) {
            byte[] data = files.get(name);
            if (data == null) continue;
            digest.update(name.getBytes("UTF-8"));
            digest.update((byte) 0);
            digest.update(data);
            digest.update((byte) 0);
        }
        StringBuilder out = new StringBuilder();
        for (byte item : digest.digest()) out.append(String.format(Locale.US, "%02x", item & 0xff));
        return out.toString();
    }

    /**
     * Reads the marks file into GUID-keyed Mark records, skipping keys that are not valid GUIDs
     * and entries that are not objects. A missing file or a missing "marks" object yields an empty
     * map.
     */
    Map<String, Mark> loadMarks() throws Exception {
        Map<String, Mark> result = new LinkedHashMap<String, Mark>();
        if (!metadata.isFile()) return result;
        JSONObject marks = object(read(metadata, 1024 * 1024)).optJSONObject("marks");
        if (marks == null) return result;
        for (Iterator<String> names = marks.keys(); names.hasNext(); ) {
            String guid = names.next();
            if (!GUID.matcher(guid).matches()) continue;
            JSONObject mark = marks.optJSONObject(guid);
            if (mark == null) continue;
            Mark item = new Mark();
            item.account = mark.optString("account", "");
            item.digest = mark.optString("digest", "");
            item.primaryDigest = mark.optString("primaryDigest", "");
            item.timestamp = mark.optLong("timestamp", 0);
            // Older entries without remoteTimestamp fall back to the local timestamp.
            item.remoteTimestamp = mark.optLong("remoteTimestamp", item.timestamp);
            result.put(guid, item);
        }
        return result;
    }

    /**
     * Replaces the whole marks file with the given map. Marks dropped from the map are gone after
     * this call.
     */
    void saveMarks(Map<String, Mark> marks) throws Exception {
        check();
        JSONObject root = new JSONObject();
        JSONObject encoded = new JSONObject();
        root.put("version", 1);
        for (Map.Entry<String, Mark> entry : marks.entrySet()) {
            Mark mark = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("account", mark.account);
            object.put("digest", mark.digest == null ? "" : mark.digest);
            object.put("primaryDigest", mark.primaryDigest == null ? "" : mark.primaryDigest);
            object.put("timestamp", mark.timestamp);
            object.put("remoteTimestamp", mark.remoteTimestamp);
            encoded.put(entry.getKey(), object);
        }
        root.put("marks", encoded);
        File parent = metadata.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Sem pasta de metadados.");
        // Written to .tmp first, then the current file is moved to .bak and the temp file is
        // renamed in, so a failed write never leaves a half-written metadata file.
        File temporary = new File(parent, metadata.getName() + ".tmp");
        File backup = new File(parent, metadata.getName() + ".bak");
        write(temporary, root.toString().getBytes("UTF-8"));
        // The gate is checked again after the slow write and before the existing file is touched.
        check();
        if (backup.exists() && !backup.delete()) throw new IOException("Não foi possível guardar metadados anteriores.");
        if (metadata.exists() && !metadata.renameTo(backup)) throw new IOException("Não foi possível guardar metadados.");
        // If publishing fails, the previous contents are moved back from .bak.
        if (!temporary.renameTo(metadata)) {
            if (backup.exists()) backup.renameTo(metadata);
            throw new IOException("Não foi possível publicar metadados.");
        }
    }

    /**
     * Lists remote saves as GUID to Remote with timestamp and file names, and fills removed with
     * GUIDs the server reports under "remover". Malformed GUIDs, unknown file names or negative
     * timestamps abort the whole listing rather than skipping one entry.
     */
    Map<String, Remote> remotes(Set<String> removed) throws Exception {
        check();
        JSONObject root = object(network.request("GET", "/s", null, 1024 * 1024));
        check();
        JSONObject saves = root.optJSONObject("saves");
        if (saves == null) throw new IOException("Lista de campanhas inválida.");
        Map<String, Remote> result = new LinkedHashMap<String, Remote>();
        for (Iterator<String> names = saves.keys(); names.hasNext(); ) {
            String guid = names.next();
            if (!GUID.matcher(guid).matches()) throw new IOException("Identidade remota inválida.");
            JSONObject item = saves.getJSONObject(guid);
            Remote remote = new Remote();
            remote.timestamp = integer(item, "ts");
            if (remote.timestamp < 0) throw new IOException("Data remota inválida.");
            JSONArray files = item.getJSONArray("arquivos");
            for (int index = 0; index < files.length(); index++) {
                String name = files.getString(index);
                if (!Arrays.asList(FILES).contains(name)) throw new IOException("Arquivo remoto inválido.");
                // Duplicate names in the server list are collapsed.
                if (!remote.files.contains(name)) remote.files.add(name);
            }
            // Entries with timestamp 0 or without SavedGameA are valid but left out, so sync()
            // treats them as absent.
            if (remote.timestamp > 0 && remote.files.contains("SavedGameA")) result.put(guid, remote);
        }
        JSONArray removedArray = root.optJSONArray("remover");
        if (removedArray != null && removed != null)
            for (int index = 0; index < removedArray.length(); index++) {
                String guid = removedArray.getString(index);
                if (GUID.matcher(guid).matches()) removed.add(guid);
            }
        return result;
    }

    /**
     * Builds a mark pairing a save's digests and timestamp with the remote timestamp expected on
     * the server after this sync.
     */
    static Mark marked(String account, Save save, long remoteTimestamp) {
        Mark mark = new Mark();
        mark.account = account;
        mark.digest = save.digest;
        mark.primaryDigest = save.primaryDigest;
        mark.timestamp = save.timestamp;
        mark.remoteTimestamp = remoteTimestamp;
        return mark;
    }

    /**
     * Gives every unmarked local save to this account with empty digests and remoteTimestamp 0.
     * sync() then takes the never-synced path for them, which compares hashes before pairing.
     */
    void claimAll() throws Exception {
        Map<String, Mark> marks = loadMarks();
        for (Save save : locals().values()) {
            if (marks.containsKey(save.guid)) continue;
            Mark mark = new Mark();
            mark.account = account;
            mark.digest = "";
            mark.primaryDigest = "";
            marks.put(save.guid, mark);
        }
        saveMarks(marks);
    }

    /**
     * Claims a single slot only if it still holds the given GUID and no mark exists; a mark held
     * by any account, including this one, is left unchanged.
     */
    void claimSaved(int slot, String guid) throws Exception {
        check();
        Save current = local(slot);
        if (current == null || !current.guid.equals(guid)) return;
        Map<String, Mark> marks = loadMarks();
        Mark mark = marks.get(guid);
        if (mark != null && !account.equals(mark.account)) return;
        if (mark == null) {
            Mark claimed = new Mark();
            claimed.account = account;
            claimed.digest = "";
            claimed.primaryDigest = "";
            marks.put(guid, claimed);
            saveMarks(marks);
        }
    }

    /**
     * Returns the lowest slot number with no file or directory, creating the saves directory if
     * needed. With slots 0, 1 and 3 present it returns 2.
     */
    int freeSlot() throws IOException {
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Sem pasta de saves.");
        for (int slot = 0; slot < 1_000_000; slot++) if (!safeSlot(slot).exists()) return slot;
        throw new IOException("Sem slot livre.");
    }

    /**
     * Moves a slot directory directly under root into the archive folder. The name joins GUID,
     * reason, current milliseconds and eight characters of a random UUID, so repeated archives of
     * one campaign do not collide.
     */
    File archive(File source, String guid, String reason) throws Exception {
        check();
        if (!GUID.matcher(guid).matches() || !source.getCanonicalFile().getParentFile().equals(root))
            throw new IOException("Origem de backup inválida.");
        if (!archives.isDirectory() && !archives.mkdirs())
            throw new IOException("Não foi possível preservar a campanha anterior.");
        File target = new File(archives,
            guid + "-" + reason + "-" + System.currentTimeMillis() + "-" +
                UUID.randomUUID().toString().substring(0, 8)).getCanonicalFile();
        // Guards against a reason or GUID that would resolve outside the archive folder.
        if (!archives.equals(target.getParentFile()))
            throw new IOException("Destino de backup inválido.");
        if (!source.renameTo(target))
            throw new IOException("Não foi possível preservar a campanha anterior.");
        return target;
    }

    /**
     * Fetches each listed remote file and returns a validated Save for the given slot without
     * writing to disk; apply() does the writing.
     */
    Save download(String guid, Remote remote, int slot, Policy policy) throws Exception {
        check();
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        int total = 0;
        for (String name : FILES) {
            if (!remote.files.contains(name)) continue;
            check();
            byte[] data = network.request("GET", "/s/" + guid + "/" + name, null, MAX_FILE);
            // The transport limit is checked again here, and a null body is treated the same as an
            // oversized one.
            if (data == null || data.length > MAX_FILE) throw new IOException("Campanha remota grande demais.");
            total += data.length;
            if (total > MAX_TOTAL) throw new IOException("Campanha remota grande demais.");
            files.put(name, data);
        }
        Save save = inspect(files.get("SavedGameA"), guid, policy, true);
        // If the save's own timestamp differs from the listing, the remote changed between listing
        // and fetch, so it is reported as a conflict rather than stored.
        if (save.timestamp != remote.timestamp) throw new Conflict(guid);
        if (files.containsKey("SavedGameB")) {
            // The secondary copy must pass the same checks, belong to the same campaign and not be
            // newer than the primary. A newer secondary is taken to mean an upload still in
            // progress.
            Save backup = inspect(files.get("SavedGameB"), guid, policy, true);
            if (backup.campaign != save.campaign)
                throw new Incompatible("As cópias desta campanha são incompatíveis.");
            if (backup.timestamp > save.timestamp)
                throw new IOException("Aguarde a outra gravação terminar de sincronizar.");
        }
        save.files = files;
        save.digest = digest(files);
        save.slot = slot;
        return save;
    }

    /**
     * Publishes a Save's files into its slot. They are written to a fresh staging directory under
     * root, any existing slot is archived with reason "antes-nuvem", and then staging is renamed
     * onto the slot.
     */
    Save apply(Save save) throws Exception {
        check();
        File target = safeSlot(save.slot);
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Sem pasta de saves.");
        File staging = new File(root, "_cloud-" + save.guid + "-" + UUID.randomUUID().toString()).getCanonicalFile();
        if (!root.equals(staging.getParentFile()) || !staging.mkdir())
            throw new IOException("Não foi possível preparar o save.");
        File backup = null;
        try {
            for (Map.Entry<String, byte[]> entry : save.files.entrySet())
                write(new File(staging, entry.getKey()), entry.getValue());
            check();
            if (target.exists()) backup = archive(target, save.guid, "antes-nuvem");
            check();
            // On a failed rename the archived slot is moved back if nothing has taken its place.
            if (!staging.renameTo(target)) {
                if (backup != null && !target.exists()) backup.renameTo(target);
                throw new IOException("Não foi possível publicar o save.");
            }
            save.directory = target;
            return save;
        } catch (Exception failure) {
            // Any other failure after archiving, including Stale from check(), also restores the
            // previous slot.
            if (backup != null && !target.exists()) backup.renameTo(target);
            throw failure;
        } finally {
            // After a successful rename the staging directory no longer exists, so this only
            // cleans up a failed attempt.
            if (staging.isDirectory()) {
                for (String name : FILES) {
                    File extra = new File(staging, name);
                    if (extra.isFile()) extra.delete();
                }
                staging.delete();
            }
        }
    }

    /**
     * Sends a local save only if the server still matches the remote state the caller decided on.
     * For example, passing null while a remote entry now exists, or a timestamp of 100 when the
     * server shows 130, throws Conflict.
     */
    void upload(Save save, Remote remote) throws Exception {
        check();
        Remote current = remotes(null).get(save.guid);
        if ((remote == null) != (current == null) ||
            remote != null && remote.timestamp != current.timestamp)
            throw new Conflict(save.guid);

        // The slot is read again and must have the same digest as the Save being sent, so a save
        // the game is still writing is not uploaded half-done.
        Save local = local(save.slot);
        if (local == null || !local.guid.equals(save.guid) || !local.digest.equals(save.digest))
            throw new IOException("Aguarde o jogo terminar de salvar.");
        // SavedGameA goes last. remotes() only lists entries that include SavedGameA, so the other
        // files are already sent by the time it appears.
        for (String name : new String[]{"LogB.txt", "LogA.txt", "SavedGameB", "SavedGameA"})
            if (save.files.containsKey(name)) {
                check();
                network.request("PUT", "/s/" + save.guid + "/" + name, save.files.get(name), 1024 * 1024);
            }
        check();
    }

    /**
     * Runs one sync pass. With work false, no archiving or downloading happens, but uploads and
     * mark updates still do.
     */
    Result sync(Policy policy, boolean work) throws Exception {
        check();
        Result result = new Result();
        Map<String, Mark> marks = loadMarks();
        Map<String, Save> locals = locals();
        HashSet<String> removed = new HashSet<String>();
        Map<String, Remote> remotes = remotes(removed);
        // Local slots marked for another account are archived first. Then campaigns this account
        // owns that the server lists as removed, and no longer lists as saves, are archived as
        // well.
        if (work) {
            for (Save save : new ArrayList<Save>(locals.values())) {
                Mark mark = marks.get(save.guid);
                if (mark != null && !account.equals(mark.account)) {
                    archive(save.directory, save.guid, "outra-conta");
                    locals.remove(save.guid);
                    marks.remove(save.guid);
                    result.archived++;
                }
            }
            for (String guid : removed) {
                Save local = locals.get(guid);
                Mark mark = marks.get(guid);
                if (local == null || mark == null || !account.equals(mark.account) ||
                    remotes.containsKey(guid)) continue;
                archive(local.directory, guid, "removida-na-nuvem");
                locals.remove(guid);
                marks.remove(guid);
                result.archived++;
            }
        }
        // Saved here so that marks dropped by archiving persist even if a later step fails.
        saveMarks(marks);
        for (Map.Entry<String, Remote> entry : remotes.entrySet()) {
            check();
            String guid = entry.getKey();
            Remote remote = entry.getValue();
            Save local = locals.get(guid);
            Mark mark = marks.get(guid);
            // A local copy with no mark or another account's mark is never overwritten or uploaded
            // and is only counted as skipped.
            if (local != null && (mark == null || !account.equals(mark.account))) {
                result.skipped++;
                continue;
            }
            try {
                if (local == null) {
                    if (!work) continue;
                    int slot = freeSlot();
                    Save downloaded = download(guid, remote, slot, policy);
                    Save stored = apply(downloaded);
                    locals.put(guid, stored);
                    marks.put(guid, marked(account, stored, remote.timestamp));
                    result.downloaded++;
                    saveMarks(marks);
                    continue;
                }
                // changed means the slot differs from what was last synced, or was never recorded.
                // serverChanged means the remote timestamp moved since the last sync.
                boolean changed = mark.digest == null || mark.digest.length() == 0 ||
                    !mark.digest.equals(local.digest);
                boolean serverChanged = remote.timestamp != mark.remoteTimestamp;
                // remoteTimestamp 0 is the state claimAll() and claimSaved() leave behind.
                if (changed && mark.remoteTimestamp == 0) {
                    // Never synced: adopt the pairing only if the cloud primary save equals the local one.
                    byte[] data = network.request("GET", "/s/" + guid + "/SavedGameA", null, MAX_FILE);
                    check();
                    if (!hash(data).equals(local.primaryDigest))
                        result.conflicts.add(guid);
                    else { marks.put(guid, marked(account, local, remote.timestamp)); saveMarks(marks); }
                    continue;
                }
                // Both sides moved, for example mark 100, remote 150 and local digest changed, so
                // neither copy is chosen automatically.
                if (changed && serverChanged) {
                    result.conflicts.add(guid);
                    continue;
                }
                // The timestamp alone cannot show that the remote was rewritten with the same
                // timestamp, so its primary file hash is compared with the one recorded.
                if (changed && remote.timestamp == mark.remoteTimestamp &&
                    mark.primaryDigest != null && mark.primaryDigest.length() > 0) {
                    // The cloud copy must still be the one recorded at the last sync.
                    byte[] data = network.request("GET", "/s/" + guid + "/SavedGameA", null, MAX_FILE);
                    check();
                    if (!hash(data).equals(mark.primaryDigest)) {
                        result.conflicts.add(guid);
                        continue;
                    }
                }
                // Server unchanged and not ahead of the local copy. Identical timestamps with
                // unchanged content only refresh the mark in memory; otherwise the local copy is
                // uploaded. For example, mark 100, remote 100 and local 120 changed leads to an
                // upload and a new remoteTimestamp of 120.
                if (!serverChanged && remote.timestamp <= local.timestamp) {
                    if (!changed && local.timestamp <= remote.timestamp) {
                        mark.timestamp = local.timestamp;
                        mark.remoteTimestamp = remote.timestamp;
                        mark.digest = local.digest;
                        mark.primaryDigest = local.primaryDigest;
                        continue;
                    }
                    upload(local, remote);
                    marks.put(guid, marked(account, local, local.timestamp));
                    result.uploaded++;
                    saveMarks(marks);
                    continue;
                }
                // Remaining cases have a server copy that is newer or changed while the local copy
                // is untouched, so it replaces the local slot.
                if (!work) continue;
                Save downloaded = download(guid, remote, local.slot, policy);
                Save stored = apply(downloaded);
                marks.put(guid, marked(account, stored, remote.timestamp));
                result.downloaded++;
                saveMarks(marks);
            } catch (Conflict conflict) {
                result.conflicts.add(guid);
            } catch (Incompatible incompatible) {
                result.incompatible.add(guid);
            }
        }
        // Owned local campaigns the server neither lists nor reports as removed are uploaded as
        // new remote entries.
        for (Save local : locals.values()) {
            check();
            Mark mark = marks.get(local.guid);
            if (mark == null || !account.equals(mark.account) || remotes.containsKey(local.guid) ||
                removed.contains(local.guid)) continue;
            try {
                upload(local, null);
                marks.put(local.guid, marked(account, local, local.timestamp));
                result.uploaded++;
                saveMarks(marks);
            } catch (Conflict conflict) {
                result.conflicts.add(local.guid);
            }
        }
        // Writes the in-memory mark refreshes made during the pass.
        saveMarks(marks);
        return result;
    }

    /**
     * Deletes a campaign on the server only if this account owns its mark and no local slot still
     * holds it, then forgets the mark.
     */
    void removeRemote(String guid) throws Exception {
        if (!GUID.matcher(guid).matches()) return;
        check();
        Map<String, Mark> marks = loadMarks();
        Mark mark = marks.get(guid);
        if (mark == null || !account.equals(mark.account)) return;
        if (locals().containsKey(guid))
            throw new IOException("A campanha ainda está neste aparelho.");
        network.request("DELETE", "/s/" + guid, null, 1024 * 1024);
        check();
        marks.remove(guid);
        saveMarks(marks);
    }

    /**
     * Settles a conflict recorded by sync(). The mark, local slot and remote entry must all still
     * exist, otherwise the caller must sync again.
     */
    void resolve(String guid, boolean keepLocal, Policy policy) throws Exception {
        check();
        Map<String, Mark> marks = loadMarks();
        Mark mark = marks.get(guid);
        Save local = locals().get(guid);
        Remote remote = remotes(null).get(guid);
        if (mark == null || !account.equals(mark.account) || local == null || remote == null)
            throw new IOException("A campanha mudou. Sincronize novamente.");
        if (keepLocal) {
            // Keeping local: the downloaded copy is written to a staging directory and archived
            // as "conflito-remoto", then the local copy is uploaded over it. The slot from
            // freeSlot() only fills the Save and is not written.
            Save downloaded = download(guid, remote, freeSlot(), policy);
            File copy = new File(root, "_cloud-" + guid + "-" + UUID.randomUUID().toString());
            if (!copy.mkdir()) throw new IOException("Não foi possível guardar a cópia remota.");
            for (Map.Entry<String, byte[]> entry : downloaded.files.entrySet())
                write(new File(copy, entry.getKey()), entry.getValue());
            archive(copy, guid, "conflito-remoto");
            upload(local, remote);
            marks.put(guid, marked(account, local, local.timestamp));
        } else {
            // Keeping the remote copy: apply() archives the current local slot before replacing
            // it.
            Save downloaded = download(guid, remote, local.slot, policy);
            Save stored = apply(downloaded);
            marks.put(guid, marked(account, stored, remote.timestamp));
        }
        saveMarks(marks);
    }

    /**
     * Performs one request and returns the response body. limit is the largest body the caller
     * accepts.
     */
    interface Transport { byte[] request(String method, String path, byte[] body, int limit) throws Exception; }
    /**
     * Returning false makes check() throw Stale.
     */
    interface Gate { boolean open(); }

    /**
     * One campaign: digest covers all files, primaryDigest only SavedGameA. directory and files
     * are filled by local(), download() or apply() depending on where the Save came from.
     */
    static final class Save {
        String guid, digest, primaryDigest;
        long timestamp;
        int slot, campaign, adventure;
        File directory;
        Map<String, byte[]> files;
    }

    static final class Remote {
        long timestamp;
        final List<String> files = new ArrayList<String>();
    }

    /**
     * Persisted sync record: owning account, digests and timestamps as of the last successful
     * sync.
     */
    static final class Mark {
        String account, digest, primaryDigest;
        long timestamp, remoteTimestamp;
    }

    static final class Policy {
        final Set<Integer> campaigns = new HashSet<Integer>();
        final Set<Integer> products = new HashSet<Integer>();
        /**
         * Defaults allow only campaign 1 and product 0, with infernal on. ready starts false, so
         * downloads are refused until the caller marks the policy ready.
         */
        boolean demo, full, infernal = true, ready;
        Policy() { campaigns.add(1); products.add(0); }
    }

    static final class Result {
        int uploaded, downloaded, skipped, archived;
        final LinkedHashSet<String> conflicts = new LinkedHashSet<String>();
        final LinkedHashSet<String> incompatible = new LinkedHashSet<String>();
        /**
         * Conflicts are reported first, then incompatibilities, and counts only when both sets are
         * empty.
         */
        String message() {
            if (!conflicts.isEmpty()) return conflicts.size() + " campanha(s) com alterações nos dois dispositivos. Resolva o conflito antes de sincronizar.";
            if (!incompatible.isEmpty()) return incompatible.size() + " campanha(s) precisam de conteúdo ou formato compatível neste aparelho.";
            return "Sincronizado: " + uploaded + " enviada(s), " + downloaded + " recebida(s).";
        }
    }

    /**
     * Carries the GUID so a caller can tell which campaign to resolve.
     */
    static final class Conflict extends IOException {
        final String guid;
        Conflict(String guid) { super("A campanha mudou nos dois dispositivos."); this.guid = guid; }
    }

    static final class Incompatible extends IOException {
        Incompatible(String message) { super(message); }
    }

    /**
     * Thrown by check() when the Gate is closed.
     */
    static final class Stale extends IOException {
        Stale() { super("Sessão ou permissão alterada."); }
    }
}
