/*
 * Fetches and checks the community content packs listed in a JSON plan. download checks the user
 * and permissions, then takes each pack from a cached snapshot or fetches it through Transport and
 * runs it through parse. parse verifies the SHA-256 of the reply, unzips pack.json and the images
 * within size limits, and checks each image header. download then keeps image bytes and pixels
 * under a selection-wide budget. Last, validate cross-checks identifiers, dependencies and
 * references across all packs together, so it must run only after every pack is collected.
 */
package org.zaldeno.narration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class CommunityPacks {
    /**
     * Returns the raw pack for a server path along with its expected digest; any exception it
     * throws leaves download.
     */
    interface Transport {
        Reply get(String path) throws Exception;
    }

    /**
     * MAX_REPLY caps one pack's download and its unzipped total. MAX_SELECTION caps image bytes,
     * and separately four times the pixel count, summed across all packs.
     */
    static final int MAX_REPLY = 32 * 1024 * 1024;
    static final int MAX_SELECTION = 128 * 1024 * 1024;

    private CommunityPacks() {
    }

    static IOException invalid(String message) {
        return new IOException(message);
    }

    /**
     * Accepts exactly 32 lowercase hex characters; uppercase or null is rejected.
     */
    static boolean id(String value) {
        return value != null && value.matches("[a-f0-9]{32}");
    }

    /**
     * Only lowercase png, jpg or jpeg extensions directly under images/ pass, for example
     * images/hero_1.png.
     */
    static boolean image(String name) {
        return name != null && name.matches("images/[A-Za-z0-9_-]+[.](png|jpg|jpeg)");
    }

    // Reads the dimensions from a PNG IHDR or JPEG SOF header and returns the pixel count.
    static long pixels(byte[] bytes) throws IOException {
        // Both stay zero when neither header is recognised, so the final range check rejects
        // unknown formats.
        int width = 0, height = 0;
        // A PNG starts with an 8-byte signature, then the IHDR chunk, which holds a big-endian
        // 32-bit width at bytes 16 to 19 and height at 20 to 23. For example, bytes 00 00 01 00
        // give width 256.
        if (bytes.length >= 24 && (bytes[0] & 255) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G' &&
                bytes[4] == 13 && bytes[5] == 10 && bytes[6] == 26 && bytes[7] == 10 && bytes[12] == 'I' &&
                bytes[13] == 'H' && bytes[14] == 'D' && bytes[15] == 'R') {
            // A width or height with its top bit set becomes negative here and fails the later
            // width < 1 check.
            for (int index = 16; index < 20; index++) width = width << 8 | bytes[index] & 255;
            for (int index = 20; index < 24; index++) height = height << 8 | bytes[index] & 255;
        } else if (bytes.length >= 4 && (bytes[0] & 255) == 0xff && (bytes[1] & 255) == 0xd8) {
            // The JPEG path walks marker segments that follow the two-byte start marker at offset
            // 0.
            int offset = 2;
            while (offset + 3 < bytes.length) {
                // Every segment must begin with 0xFF; any other byte throws instead of being
                // scanned over.
                if ((bytes[offset++] & 255) != 0xff) throw invalid("Imagem JPEG inválida.");
                while (offset < bytes.length && (bytes[offset] & 255) == 0xff) offset++;
                if (offset >= bytes.length) break;
                int marker = bytes[offset++] & 255;
                // End of image or start of scan stops the search, since frame headers come before
                // the scan data; dimensions then stay zero and are rejected.
                if (marker == 0xd9 || marker == 0xda) break;
                // These markers carry no length field, so the scan moves straight to the next
                // marker.
                if (marker == 0x01 || marker == 0xd8 || marker >= 0xd0 && marker <= 0xd7) continue;
                if (offset + 1 >= bytes.length) break;
                int length = (bytes[offset] & 255) << 8 | bytes[offset + 1] & 255;
                // The length counts its own two bytes but not the marker. A segment that claims
                // more bytes than remain ends the scan.
                if (length < 2 || length > bytes.length - offset) break;
                // Start-of-frame markers are C0 to CF, except C4, C8 and CC, which are other
                // segment types.
                if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                    if (length < 8) break;
                    // offset points at the length field, so +2 is the precision byte, +3 and +4
                    // the height, and +5 and +6 the width.
                    height = (bytes[offset + 3] & 255) << 8 | bytes[offset + 4] & 255;
                    width = (bytes[offset + 5] & 255) << 8 | bytes[offset + 6] & 255;
                    break;
                }
                offset += length;
            }
        }
        // Each side may be at most 8192 and the area at most 8,388,608: 4096x2048 passes, while
        // 4096x2049 throws.
        if (width < 1 || height < 1 || width > 8192 || height > 8192 || (long) width * height > 8_388_608) {
            throw invalid("Imagem inválida ou com resolução grande demais.");
        }
        return (long) width * height;
    }

    static final class Pack {
        /**
         * reference is the plan entry the pack was requested with; document is the parsed
         * pack.json.
         */
        final JSONObject reference;
        final JSONObject document;
        /**
         * Insertion-ordered map from zip entry name to raw image bytes.
         */
        final Map<String, byte[]> images;

        Pack(JSONObject reference, JSONObject document, Map<String, byte[]> images) {
            this.reference = reference;
            this.document = document;
            this.images = images;
        }
    }

    static final class Snapshot {
        /**
         * The plan JSON the snapshot was built from; packs follow the order of its contents array.
         */
        final JSONObject plan;
        final List<Pack> packs = new ArrayList<>();
        boolean pinned;

        Snapshot(JSONObject plan) {
            this.plan = plan;
        }
    }

    static final class Reply {
        final byte[] bytes;
        /**
         * The expected lowercase hex SHA-256 of bytes, which parse compares against its own
         * digest.
         */
        final String sha;

        Reply(byte[] bytes, String sha) {
            this.bytes = bytes;
            this.sha = sha;
        }
    }

    static String sha(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder result = new StringBuilder();
        // Each byte becomes two lowercase hex digits, giving 64 characters that match the pattern
        // parse requires.
        for (byte value: digest) result.append(String.format(Locale.US, "%02x", value & 255));
        return result.toString();
    }

    static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int count; (count = input.read(buffer)) != -1; ) {
            // Checking before writing keeps output at most limit bytes, and the subtraction form
            // cannot overflow. A stream of exactly limit bytes passes.
            if (count > limit - output.size()) throw invalid("Conteúdo maior que o limite permitido.");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    static JSONObject object(byte[] bytes) throws Exception {
        JSONTokener tokener = new JSONTokener(new String(bytes, "UTF-8"));
        Object value = tokener.nextValue();
        // A non-object top-level value or any trailing text after it is rejected; nextClean
        // returns 0 only at the end of input.
        if (!(value instanceof JSONObject) || tokener.nextClean() != 0) throw invalid("Resposta da Comunidade inválida.");
        return (JSONObject) value;
    }

    static Pack parse(JSONObject reference, Reply reply) throws Exception {
        String id = reference.getString("id");
        int version = reference.getInt("version");
        // The reply must be at most MAX_REPLY, and its sha must be 64 lowercase hex characters
        // equal to the computed SHA-256, before any unzipping happens.
        if (!id(id) || version < 1 || reply.bytes.length > MAX_REPLY || reply.sha == null ||
                !reply.sha.matches("[a-f0-9]{64}") || !sha(reply.bytes).equals(reply.sha)) {
            throw invalid("A criação chegou incompleta. Sincronize novamente.");
        }
        Map<String, byte[]> images = new LinkedHashMap<>();
        Set<String> names = new HashSet<>();
        JSONObject document = null;
        int entries = 0, bytes = 0;
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(reply.bytes));
        try {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                entries++;
                // Rejects a 41st entry, directories, repeated names, and any name other than
                // pack.json or a valid image path.
                if (entries > 40 || entry.isDirectory() || !names.add(name) || !("pack.json".equals(name) || image(name))) {
                    throw invalid("Arquivo inválido ou repetido na criação.");
                }
                // Per-entry caps are 4 MiB for pack.json and 16 MiB for each image. The running
                // total across entries is then held to MAX_REPLY.
                byte[] data = read(zip, "pack.json".equals(name) ? 4 * 1024 * 1024 : 16 * 1024 * 1024);
                bytes += data.length;
                if (bytes > MAX_REPLY) throw invalid("Criação grande demais.");
                if ("pack.json".equals(name)) document = object(data);
                else {
                    // Only called for its checks: an unreadable header or an oversized resolution
                    // throws, and the count is discarded.
                    pixels(data);
                    images.put(name, data);
                }
                // A pack.json appearing twice is caught by the names set, so document is assigned
                // at most once.
                zip.closeEntry();
            }
        } finally {
            zip.close();
        }
        // The document must match the reference: same Id, Version equal to the reference version
        // plus ".0.0" (version 3 needs "3.0.0"), FormatVersion 1, and Enabled true or absent.
        if (document == null || !id.equals(document.getString("Id")) ||
                !(version + ".0.0").equals(document.getString("Version")) ||
                document.getInt("FormatVersion") != 1 || !document.optBoolean("Enabled", true)) {
            throw invalid("A versão da criação não corresponde à escolhida.");
        }
        // getJSONArray throws when any of the four collections is missing or is not an array, so
        // later loops can rely on them.
        for (String collection: new String[]{"Heroes", "Items", "Roles", "Cards"}) document.getJSONArray(collection);
        JSONArray dependencies = document.optJSONArray("Dependencies");
        // A missing Dependencies array is stored as empty, so validate can read it with
        // getJSONArray.
        if (dependencies == null) document.put("Dependencies", dependencies = new JSONArray());
        if (dependencies.length() > 150) throw invalid("Dependências demais.");
        for (int index = 0; index < dependencies.length(); index++) {
            JSONObject dependency = dependencies.getJSONObject(index);
            if (!id(dependency.getString("id")) || dependency.getInt("version") < 1) {
                throw invalid("Dependência inválida.");
            }
        }
        // Roles carry no image keys. For the other collections an empty or absent value means no
        // image, but a set value must name an image in this same zip.
        for (String collection: new String[]{"Heroes", "Items", "Cards"}) {
            JSONArray values = document.getJSONArray(collection);
            for (int index = 0; index < values.length(); index++) {
                String[] keys = collection.equals("Heroes") ? new String[]{"Portrait", "Icon", "GamePortrait"} :
                        collection.equals("Items") ? new String[]{"Icon"} : new String[]{"Image"};
                for (String key: keys) {
                    String value = values.getJSONObject(index).optString(key, "");
                    if (value.length() > 0 && (!image(value) || !images.containsKey(value))) {
                        throw invalid("Imagem ausente ou inválida na criação.");
                    }
                }
            }
        }
        return new Pack(reference, document, images);
    }

    static Snapshot download(JSONObject plan, Snapshot cached, Transport transport) throws Exception {
        // A negative revision or an unverified user stops the whole download before any fetch.
        if (plan.getInt("revision") < 0 || !plan.getJSONObject("user").optBoolean("verified")) {
            throw invalid("Confirme seu e-mail e entre novamente.");
        }
        JSONArray contents = plan.getJSONArray("contents");
        if (contents.length() > 150) throw invalid("Conteúdos demais na coleção.");
        boolean licensedCreator = false;
        JSONArray permissions = plan.getJSONArray("permissions");
        // Access needs a permission entry with id "criador" and allowed true. A plan with no
        // contents needs no such entry.
        for (int index = 0; index < permissions.length(); index++) {
            JSONObject permission = permissions.getJSONObject(index);
            if ("criador".equals(permission.optString("id")) && permission.optBoolean("allowed")) {
                licensedCreator = true;
            }
        }
        if (contents.length() > 0 && !licensedCreator) throw invalid("A Comunidade não está liberada para este dispositivo.");
        Snapshot result = new Snapshot(plan);
        Set<String> ids = new HashSet<>();
        long totalBytes = 0, pixels = 0;
        for (int index = 0; index < contents.length(); index++) {
            JSONObject reference = contents.getJSONObject(index);
            String id = reference.getString("id");
            int version = reference.getInt("version");
            // Each id may appear once in the plan; a second version of the same id is rejected as
            // well.
            if (!id(id) || version < 1 || !ids.add(id)) throw invalid("Referência inválida ou repetida na coleção.");
            JSONObject restrictions = reference.optJSONObject("restrictions");
            if (restrictions != null) {
                for (String key: new String[]{"heroes", "races", "roles"}) {
                    JSONArray values = restrictions.optJSONArray(key);
                    // Any non-empty heroes, races or roles restriction rejects the whole plan
                    // rather than skipping that entry.
                    if (values != null && values.length() > 0) throw invalid("Este conteúdo tem restrições ainda não suportadas pelo jogo. Desative-o no site.");
                }
            }
            // pack_url must equal exactly the path built from id and version, and that same path
            // is what the transport is asked for.
            String path = "/api/comunidade/game/contents/" + id + "/" + version + "/pack";
            if (!path.equals(reference.getString("pack_url"))) throw invalid("Endereço de criação inválido.");
            Pack pack = null;
            // A cached pack with the same id and version is reused with the new reference,
            // skipping the fetch and the hash check.
            if (cached != null) {
                for (Pack existing: cached.packs) {
                    if (id.equals(existing.reference.getString("id")) &&
                            version == existing.reference.getInt("version")) {
                        pack = new Pack(reference, existing.document, existing.images);
                        break;
                    }
                }
            }
            if (pack == null) pack = parse(reference, transport.get(path));
            // Budgets run across all packs. Bytes are checked by subtraction to avoid overflow,
            // and pixels are counted times four against the same 128 MiB: eight 2048x2048 images
            // add exactly 134,217,728 and pass, while a ninth throws.
            for (byte[] image: pack.images.values()) {
                if (image.length > MAX_SELECTION - totalBytes) throw invalid("A seleção de imagens está grande demais.");
                totalBytes += image.length;
                pixels += pixels(image) * 4;
                if (pixels > MAX_SELECTION) throw invalid("A resolução total das imagens está grande demais. Ative menos criações por vez.");
            }
            result.packs.add(pack);
        }
        // Runs only after every pack is collected, since references and dependencies are resolved
        // across the whole snapshot.
        validate(result);
        return result;
    }

    private static void text(JSONObject object, String key, int limit, boolean required) throws Exception {
        // A missing key reads as empty, so a required text then fails. Tabs and line breaks count
        // as control characters and are rejected too.
        String value = object.optString(key, "");
        if (value.length() > limit || required && value.trim().length() == 0) throw invalid("Texto inválido: " + key);
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) throw invalid("Texto de criação inválido.");
        }
    }

    private static int number(JSONObject object, String key, int minimum, int maximum) throws Exception {
        // get throws when the key is missing. A numeric string such as "5" is not a Number and is
        // rejected.
        Object value = object.get(key);
        if (!(value instanceof Number)) throw invalid("Número inválido: " + key);
        long number = ((Number) value).longValue();
        // The double comparison rejects fractions: 2.5 gives a long of 2, and 2.5 != 2.0 throws.
        if (number < minimum || number > maximum || (((Number) value).doubleValue() != number)) {
            throw invalid("Número fora do limite: " + key);
        }
        return (int) number;
    }

    private static void reference(Map<Integer, String> ids, int value, String collection, boolean optional) throws Exception {
        // -1 means none only where optional; any other negative throws.
        if (optional && value == -1) return;
        if (value < 0) throw invalid("Referência negativa inválida.");
        // Values below 100000 pass without lookup. Higher values must be registered under the same
        // collection: 100005 registered as an item passes for "Items" but throws for "Cards".
        if (value >= 100000 && !collection.equals(ids.get(value))) {
            throw invalid("Dependência ausente ou de outro tipo: " + value);
        }
    }

    static void validate(Snapshot snapshot) throws Exception {
        Map<Integer, String> ids = new HashMap<>();
        Set<String> uids = new HashSet<>();
        Map<String, Integer> versions = new HashMap<>();
        int total = 0;
        for (Pack pack: snapshot.packs) {
            // Maps each document Id to the version the plan asked for, so dependencies can be
            // matched by exact version.
            versions.put(pack.document.getString("Id"), pack.reference.getInt("version"));
            text(pack.document, "Name", 220, true);
            for (String collection: new String[]{"Heroes", "Items", "Roles", "Cards"}) {
                JSONArray values = pack.document.getJSONArray(collection);
                for (int index = 0; index < values.length(); index++) {
                    JSONObject value = values.getJSONObject(index);
                    // Ids of 100000 or more share one space across all four collections and all
                    // packs.
                    int id = number(value, "Id", 100000, Integer.MAX_VALUE - 1);
                    String uid = value.getString("Uid");
                    // At most 4096 entries in all. Uids must be valid and unique, and ids.put
                    // returning a previous collection means the numeric Id is already taken
                    // anywhere in the snapshot.
                    if (++total > 4096 || id == 1_826_739_190 || !id(uid) || !uids.add(uid) || ids.put(id, collection) != null) {
                        throw invalid("Identidade repetida ou inválida na criação.");
                    }
                    text(value, "Name", 100, true);
                }
            }
        }
        for (Pack pack: snapshot.packs) {
            JSONObject document = pack.document;
            JSONArray dependencies = document.getJSONArray("Dependencies");
            for (int index = 0; index < dependencies.length(); index++) {
                JSONObject dependency = dependencies.getJSONObject(index);
                // A dependency whose id is not in the snapshot yields null from the map, and the
                // equals check then fails just as it does for a different version.
                if (!Integer.valueOf(dependency.getInt("version")).equals(versions.get(dependency.getString("id")))) {
                    throw invalid("Versão de dependência indisponível.");
                }
            }
            JSONArray heroes = document.getJSONArray("Heroes");
            for (int index = 0; index < heroes.length(); index++) {
                JSONObject hero = heroes.getJSONObject(index);
                text(hero, "RaceText", 80, true);
                number(hero, "Traits", 0, 31);
                String gender = hero.getString("Gender");
                if (!gender.equals("Male") && !gender.equals("Female")) throw invalid("Gênero inválido.");
                for (String key: new String[]{"ArmorId", "WeaponId", "SecondWeaponId"}) {
                    // These keys must be present since number uses get, but -1 is allowed to mean
                    // no item.
                    reference(ids, number(hero, key, -1, Integer.MAX_VALUE - 1), "Items", true);
                }
                // optInt falls back to -1, so a missing role is accepted.
                reference(ids, hero.optInt("RecommendedRoleId", -1), "Roles", true);
                JSONArray cards = hero.getJSONArray("InitialCards");
                Set<Integer> added = new HashSet<>();
                int cardCount = 0;
                for (int cardIndex = 0; cardIndex < cards.length(); cardIndex++) {
                    JSONObject card = cards.getJSONObject(cardIndex);
                    int cardId = number(card, "CardId", 0, Integer.MAX_VALUE - 1);
                    reference(ids, cardId, "Cards", false);
                    if (!added.add(cardId)) throw invalid("Carta inicial repetida.");
                    cardCount += number(card, "Quantity", 1, 5);
                }
                // When any initial cards are listed, there may be at most five distinct ones and
                // their quantities must sum to exactly five, for example 2, 2 and 1. An empty list
                // passes.
                if (cards.length() > 5 || cards.length() > 0 && cardCount != 5) {
                    throw invalid("O herói precisa de cinco cartas iniciais.");
                }
            }
            JSONArray items = document.getJSONArray("Items");
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                String type = item.getString("Type");
                if (!Arrays.asList("Armor", "Weapon", "Item", "Mount").contains(type)) {
                    throw invalid("Tipo de equipamento inválido.");
                }
                number(item, "Level", 1, 4);
                // Weapons need 1 or 2 hands; every other type must have exactly 0.
                number(item, "Hands", type.equals("Weapon") ? 1 : 0, type.equals("Weapon") ? 2 : 0);
                number(item, "Quantity", 1, 99);
                number(item, "RequiredLore", 0, 100000);
                int itemId = number(item, "Id", 100000, Integer.MAX_VALUE - 1);
                JSONArray upgrades = item.getJSONArray("UpgradeIds");
                Set<Integer> chain = new HashSet<>();
                for (int upgradeIndex = 0; upgradeIndex < upgrades.length(); upgradeIndex++) {
                    int upgrade = upgrades.getInt(upgradeIndex);
                    reference(ids, upgrade, "Items", false);
                    // An item may not list itself as an upgrade or list the same upgrade twice.
                    if (upgrade == itemId || !chain.add(upgrade)) throw invalid("Evolução de equipamento inválida.");
                }
            }
            JSONArray roles = document.getJSONArray("Roles");
            for (int index = 0; index < roles.length(); index++) {
                JSONObject role = roles.getJSONObject(index);
                Set<Integer> cards = new HashSet<>();
                // Core and upgrade cards share one set, so a card may not appear in both lists;
                // restricted hero ids are not deduplicated.
                for (String key: new String[]{"CoreCardIds", "UpgradeCardIds", "RestrictedHeroIds"}) {
                    JSONArray values = role.getJSONArray(key);
                    if (values.length() > 2048) throw invalid("Referências demais na função.");
                    for (int valueIndex = 0; valueIndex < values.length(); valueIndex++) {
                        int id = values.getInt(valueIndex);
                        reference(ids, id, key.equals("RestrictedHeroIds") ? "Heroes" : "Cards", false);
                        if (!key.equals("RestrictedHeroIds") && !cards.add(id)) throw invalid("Carta de função repetida.");
                    }
                }
            }
            JSONArray cards = document.getJSONArray("Cards");
            for (int index = 0; index < cards.length(); index++) {
                JSONObject card = cards.getJSONObject(index);
                String source = card.getString("Source");
                if (!source.equals("Hero") && !source.equals("Role")) throw invalid("Origem da carta inválida.");
                // Hero cards may use -1 here and must in fact use -1. Role cards need a real role,
                // since -1 is negative and not optional for them.
                reference(ids, card.getInt("RoleId"), "Roles", source.equals("Hero"));
                number(card, "Copies", 1, 99);
                // Hero cards must cost exactly 0; role cards may cost from 0 to 100.
                number(card, "Cost", 0, source.equals("Hero") ? 0 : 100);
                if (source.equals("Hero") && card.getInt("RoleId") != -1) throw invalid("Carta de herói com função inválida.");
            }
        }
    }
}
