/*
 * Keeps the Android side's module state: which modules are licensed, compatible with the native
 * side, hidden and selected by the player. It exchanges that state with the native side through
 * small JSON files in the app's files directory. start must run first: it sets the activity and
 * preferences, restores cached visibility and descriptions, and copies bundled assets on a
 * background thread. license, ferramentasLicense and the cache methods set the volatile license
 * flags that allowed, enabled and the narration predicates read. poll runs repeatedly; it reads
 * the native command, heartbeat and prompt files, acts on each new command once by its sequence
 * number, and shows dialogs. state fills a JSON object and rewrites the library file only when its
 * content has changed.
 */
package org.zaldeno.narration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Modules {
    /**
     * Set by start. write, read, dp and the dialog builders use it without a null check, so start
     * must run before them; only writeLibrary and poll return early while it is null.
     */
    private static Activity activity;
    /**
     * The "jime_modules" preferences hold one boolean per module id, the hidden list, the cached
     * licenses and descriptions, and the hideLife and hideTests options. Several readers fall back
     * to defaults while it is still null.
     */
    private static SharedPreferences prefs;
    /**
     * Created lazily on the first heartbeat poll, then only shown or hidden.
     */
    private static Button button;
    /**
     * Dialog built by showTest for a native test prompt; poll dismisses it when the prompt file's
     * request becomes 0.
     */
    private static AlertDialog challenge;
    /**
     * Holds the latest informational or options dialog, so modal() can tell whether one is still
     * showing.
     */
    private static AlertDialog dialog;
    /**
     * The last "modulos" array passed to catalog. It is replaced whole and never mutated, so
     * writeLibrary can read one consistent reference.
     */
    private static volatile JSONArray catalog = new JSONArray();
    /**
     * Like the maps below, this set is swapped for a new unmodifiable object rather than changed
     * in place, so readers on other threads see either the old value or the new one.
     */
    private static volatile Set<String> hidden = Collections.emptySet();
    private static volatile Map<String, JSONObject> descriptions = Collections.emptyMap();
    private static volatile Map<String, String> permissions = Collections.emptyMap();
    private static volatile Map<String, String> ferramentasPermissions = Collections.emptyMap();
    /**
     * Written by the asset thread in start and reported through state.
     */
    private static volatile boolean campaignAssetsReady;
    private static volatile boolean authorized;
    /**
     * Starts true while authorized starts false, so allowed still refuses everything until a
     * license is applied or restored.
     */
    private static volatile boolean historiasLicensed = true;
    private static volatile boolean ferramentasLicensed;
    /**
     * Set from fresh heartbeats in poll; compatible reads them for the tools and Sociedade
     * modules.
     */
    private static volatile boolean ferramentasSupported;
    private static volatile boolean sociedadeSupported;
    /**
     * Seeded from the wall clock in start and incremented for each command. Sequence numbers
     * written after a restart therefore normally start above the ones written before it.
     */
    private static long sequence;
    /**
     * Highest prompt request already shown; showTest is only called for a larger one.
     */
    private static long prompt;
    /**
     * The flags below come from the heartbeat file and are reset to false whenever a heartbeat is
     * stale.
     */
    private static boolean supported;
    private static boolean infernalCampaign;
    private static boolean libraryOpen;
    /**
     * Counts poll calls, so the heartbeat is read on every fifth call only.
     */
    private static int ticks;
    /**
     * Goes into the library file's "sequence" field and increases only when its content really
     * changes.
     */
    private static long libraryRevision;
    /**
     * Serialized library state last written, without the sequence field. Setting it to "" forces
     * the next writeLibrary to write.
     */
    private static String lastLibrary = "";
    /**
     * Preferences key for the cached license JSON.
     */
    private static final String LICENSE_CACHE = "module-license-cache-v1";
    private static final String DESCRIPTION_CACHE = "library-module-descriptions-v1";

    private Modules() {}

    static void start(final Activity started) {
        activity = started;
        // Assigned before restoreVisibility and restoreDescriptions, because both read it without
        // a null check.
        prefs = started.getSharedPreferences("jime_modules", Context.MODE_PRIVATE);
        sequence = System.currentTimeMillis();
        restoreVisibility();
        restoreDescriptions();
        NarrationPolicy.start(prefs, new File(started.getFilesDir(), "narrados"));
        // Removes any UI command left from an earlier session. nativeSequence restarts at 0, so a
        // leftover file with a positive sequence would otherwise be run again.
        new File(started.getFilesDir(), "jime-ui-command.json").delete();
        new Thread(new Runnable() {
            public void run() {
                try {
                    File directory = new File(activity.getFilesDir(), "mod-ui");
                    directory.mkdirs();
                    String[] names = activity.getAssets().list("mod-ui");
                    // Only flat names made of letters, digits, underscore, dot and dash are
                    // copied, so no name can leave the mod-ui directory.
                    if (names != null) for (String name : names) if (name.matches("[a-zA-Z0-9_.-]+")) {
                        File target = new File(directory, name);
                        File temporary = new File(directory, name + ".tmp");
                        InputStream input = activity.getAssets().open("mod-ui/" + name);
                        FileOutputStream output = new FileOutputStream(temporary);
                        try {
                            byte[] buffer = new byte[16384]; int read;
                            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                        } finally { try { input.close(); } finally { output.close(); } }
                        // The rename commits the copy. If it fails, the temporary file is deleted,
                        // any previous target stays, and the loop continues.
                        if (!temporary.renameTo(target)) temporary.delete();
                    }
                    try {
                        // Reports false when the "sociedade" asset folder is missing or empty. Any
                        // exception from the recursive copy also leaves the campaign marked not
                        // ready.
                        campaignAssetsReady = copyAssetTree("sociedade", new File(activity.getFilesDir(), "sociedade"), 0);
                    } catch (Exception missing) {
                        campaignAssetsReady = false;
                        Log.w("JiMEModules", "Campaign assets unavailable: " + missing.getClass().getSimpleName());
                    }
                    // Forces the next writeLibrary to rewrite the library file even if the state
                    // looks the same. The lock is the Modules class, the same one writeLibrary
                    // takes.
                    synchronized (Modules.class) { lastLibrary = ""; }
                    Bridge.modulesChanged();
                } catch (Exception ignored) {
                    // A failure while copying mod-ui lands here and skips the campaign copy and
                    // the change notification.
                    Log.w("JiMEModules", "Interface artwork unavailable: " + ignored.getClass().getSimpleName());
                }
            }
        }, "JiME-interface-assets").start();
    }

    /**
     * AssetManager.list returns no children for a plain file, so the recursive call returns false
     * for files and the caller copies them. It returns true for directories with children. For
     * "sociedade/mapas/a.json", the call on that path lists nothing, returns false, and the file
     * is copied to target/mapas/a.json.
     */
    private static boolean copyAssetTree(String assetPath, File target, int depth) throws Exception {
        // Bounds the recursion to 13 levels under the root; a deeper tree aborts the whole copy.
        if (depth > 12) throw new IOException("Campaign asset nesting limit");
        String[] children = activity.getAssets().list(assetPath);
        if (children == null || children.length == 0) return false;
        // The directory is created only once children are known to exist, so empty asset folders
        // leave nothing on disk.
        if (!target.isDirectory() && !target.mkdirs()) throw new IOException("Campaign asset directory unavailable");
        for (String child : children) {
            // A single bad name aborts the whole tree with an exception instead of skipping that
            // entry.
            if (!child.matches("[a-zA-Z0-9_.-]+") || ".".equals(child) || "..".equals(child))
                throw new IOException("Invalid campaign asset name");
            String childAsset = assetPath + "/" + child;
            File targetChild = new File(target, child);
            String lower = child.toLowerCase(Locale.ROOT);
            // Any audio file in the tree aborts the copy, so campaignAssetsReady becomes false.
            if (lower.endsWith(".ogg") || lower.endsWith(".wav") || lower.endsWith(".mp3"))
                throw new IOException("Audio is memory-only");
            if (copyAssetTree(childAsset, targetChild, depth + 1)) continue;
            File temporary = new File(targetChild + ".tmp");
            InputStream input = activity.getAssets().open(childAsset);
            FileOutputStream output = new FileOutputStream(temporary);
            long total = 0;
            try {
                byte[] buffer = new byte[16384]; int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Per-file cap of 32 MiB (33,554,432 bytes), checked while streaming so an
                    // oversized file stops before it is fully written.
                    if (total > 32 * 1024 * 1024) throw new IOException("Campaign asset too large");
                    output.write(buffer, 0, read);
                }
            } finally { try { input.close(); } finally { output.close(); } }
            // Unlike the mod-ui copy, a failed commit here throws and stops the remaining campaign
            // files.
            if (!temporary.renameTo(targetChild)) { temporary.delete(); throw new IOException("Could not commit campaign asset"); }
        }
        return true;
    }

    /**
     * Returns the player's choice for a module. Before start, only narracao counts as selected.
     * Afterwards, narracao defaults to true and other modules to false.
     */
    static boolean selected(String id) {
        if (prefs == null) return "narracao".equals(id);
        // Once "completa" is selected, "demo" reads as unselected, so the two Sociedade editions
        // never both count as chosen.
        if ("demo".equals(id) && prefs.getBoolean("completa", false)) return false;
        return prefs.getBoolean(id, "narracao".equals(id));
    }
    static String installedEditions()
    { return "oficial,infernal,ferramentas,demo,completo"; }

    /**
     * A module passes only when the installation is authorized and the historias permissions
     * contain "m.<id>" set to "1". After that, ferramentas depends only on its own license, and
     * every other id needs the historias license. For example, {m.demo:"1", f.campanha:"0"}
     * refuses demo, and any id not named here is refused.
     */
    static synchronized boolean allowed(String id) {
        if (!authorized || !"1".equals(permissions.get("m." + id))) return false;
        if ("ferramentas".equals(id)) return ferramentasLicensed;
        if (!historiasLicensed) return false;
        if ("narracao".equals(id)) return !"0".equals(permissions.get("f.narracao"));
        if ("demo".equals(id) || "completa".equals(id))
            return !"0".equals(permissions.get("f.campanha"));
        return "infernal".equals(id);
    }
    /**
     * Needs all four checks: native support, not hidden, licensed and selected.
     */
    static boolean enabled(String id) { return compatible(id) && !hidden.contains(id) && allowed(id) && selected(id); }
    /**
     * A missing "instalacao" key counts as valid; only the value "bloqueada" blocks.
     */
    private static boolean validInstallation(Map<String, String> values)
    { return !"bloqueada".equals(values.get("instalacao")); }
    /**
     * Fails when "ativo" is "0". Otherwise it compares the running version (ported on Android,
     * desktop on other platforms) with "versao_minima". For example, ported "2.3" against minimum
     * "2.10" compares 3 with 10, so the version is older and the edition fails.
     */
    private static boolean validEdition(Map<String, String> values,
            String ported, String desktop) {
        if ("0".equals(values.get("ativo"))) return false;
        String platform = values.get("plataforma");
        String minimum = "android".equals(platform) ? ported : desktop;
        return !older(minimum, values.get("versao_minima"));
    }
    static synchronized void license(Map<String, String> values,
            String ported, String desktop) {
        // The caller's map is copied, so later changes to it do not affect allowed.
        permissions = Collections.unmodifiableMap(new HashMap<String, String>(values));
        historiasLicensed = validEdition(values, ported, desktop);
        authorized = validInstallation(values);
        // A blocked installation also drops the tools license; a valid one does not grant it,
        // which is left to ferramentasLicense.
        if (!authorized) ferramentasLicensed = false;
    }
    static synchronized void ferramentasLicense(Map<String, String> values,
            String ported, String desktop) {
        // Only state reads this map (for f.preparacao). The m.ferramentas gate in allowed still
        // comes from the historias permissions.
        ferramentasPermissions = Collections.unmodifiableMap(
                new HashMap<String, String>(values));
        ferramentasLicensed = validInstallation(values)
                && validEdition(values, ported, desktop);
        // A blocked tools installation also revokes the installation and the historias license.
        // This is why callers apply license before this method.
        if (!validInstallation(values)) { authorized = false; historiasLicensed = false; }
    }
    /**
     * True while the installation is valid and at least one of the two licenses holds.
     */
    static boolean authorized() { return authorized && (historiasLicensed || ferramentasLicensed); }
    static boolean installationAuthorized() { return authorized; }
    static synchronized void revoke() {
        authorized = false; historiasLicensed = false; ferramentasLicensed = false;
        // Dropping the cache means restoreCachedLicenses cannot bring the revoked licenses back.
        clearCachedLicenses();
    }
    /**
     * Official narration plays when narracao is licensed and either chosen directly or implied by
     * the enabled complete edition.
     */
    static boolean officialNarration() { return allowed("narracao") && (selected("narracao") || enabled("completa")); }
    static boolean sociedadeNarration() { return !"0".equals(permissions.get("f.narracao")) && (enabled("demo") || enabled("completa")); }
    static boolean cloudAllowed() { return (enabled("demo") || enabled("completa")) && !"0".equals(permissions.get("f.nuvem")); }
    static boolean mediaEnabled() { return officialNarration() || sociedadeNarration(); }
    /**
     * Because && binds tighter than ||, a licensed narracao module is enough on its own. Otherwise
     * f.narracao must not be "0" and one Sociedade edition must be licensed.
     */
    static boolean mediaAuthorized() {
        return allowed("narracao") || !"0".equals(permissions.get("f.narracao"))
                && (allowed("demo") || allowed("completa"));
    }
    /**
     * Rejects ids shorter than 20 or longer than 256 characters. It returns the lowercase hex
     * SHA-256 of the id (64 characters), so the cache stores a hash rather than the id.
     */
    private static String installationBinding(String installationId) throws Exception {
        if (installationId == null || installationId.length() < 20
                || installationId.length() > 256) throw new IOException("Invalid installation binding");
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(installationId.getBytes("UTF-8"));
        StringBuilder value = new StringBuilder();
        // OR-ing with 0x100 keeps the leading zero. Byte 0x0a becomes "10a", and substring(1)
        // gives "0a".
        for (byte part : digest) value.append(Integer.toHexString(0x100
                | (part & 0xff)).substring(1));
        return value.toString();
    }
    private static JSONObject jsonLicense(Map<String, String> values) throws JSONException {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, String> entry : values.entrySet())
            object.put(entry.getKey(), entry.getValue());
        return object;
    }
    /**
     * Validates while copying: at most 100 keys, keys of 1 to 80 safe characters, and string
     * values up to 10,000 characters. Any violation throws, and restoreCachedLicenses treats that
     * as a broken cache.
     */
    private static Map<String, String> cachedMap(JSONObject object) throws Exception {
        HashMap<String, String> values = new HashMap<String, String>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            if (values.size() >= 100 || !key.matches("[a-zA-Z0-9_.-]{1,80}")
                    || !(value instanceof String)
                    || ((String) value).length() > 10000)
                throw new IOException("Invalid cached license");
            values.put(key, (String) value);
        }
        return values;
    }
    private static void clearCachedLicenses() {
        if (prefs == null) return;
        // commit writes synchronously, so the removal is on disk before a later restore reads the
        // key.
        try { prefs.edit().remove(LICENSE_CACHE).commit(); }
        catch (Exception ignored) { }
    }
    /**
     * Stores both license maps together with the installation hash, the confirmation time and a
     * validity window capped at 3650 days. A non-positive window clears the cache instead. Any
     * exception silently keeps the previous cache.
     */
    static synchronized void cacheLicenses(Map<String, String> historias,
            Map<String, String> ferramentas, String installationId,
            long confirmedAt, int days) {
        if (prefs == null) return;
        if (days <= 0) { clearCachedLicenses(); return; }
        try {
            JSONObject value = new JSONObject().put("binding",
                    installationBinding(installationId))
                    .put("confirmedAt", confirmedAt).put("days", Math.min(3650, days))
                    .put("historias", jsonLicense(historias))
                    .put("ferramentas", jsonLicense(ferramentas));
            prefs.edit().putString(LICENSE_CACHE, value.toString()).commit();
        } catch (Exception ignored) { }
    }
    /**
     * Replaces only the historias map, and only when a cache bound to the same installation
     * exists. The stored window can only shrink: a stored 30 days and a new 90 keep 30.
     * confirmedAt is left unchanged.
     */
    static synchronized void updateCachedPrimary(Map<String, String> historias,
            String installationId, int days) {
        if (prefs == null) return;
        if (days <= 0) { clearCachedLicenses(); return; }
        try {
            String text = prefs.getString(LICENSE_CACHE, "");
            if (text.length() == 0 || text.length() > 256 * 1024) return;
            JSONObject value = new JSONObject(text);
            if (!installationBinding(installationId).equals(value.optString("binding")))
                return;
            value.put("historias", jsonLicense(historias))
                    .put("days", Math.min(days, value.optInt("days", 0)));
            prefs.edit().putString(LICENSE_CACHE, value.toString()).commit();
        } catch (Exception ignored) { }
    }
    /**
     * Clears all license flags first, so every failure path leaves the app unlicensed. It returns
     * {confirmedAt, days} on success; otherwise it deletes the cache and returns null.
     */
    static synchronized long[] restoreCachedLicenses(String installationId,
            String ported, String desktop, long now) {
        authorized = false;
        historiasLicensed = false;
        ferramentasLicensed = false;
        if (prefs == null) return null;
        try {
            String text = prefs.getString(LICENSE_CACHE, "");
            if (text.length() == 0 || text.length() > 256 * 1024)
                throw new IOException("No cached license");
            JSONObject value = new JSONObject(text);
            long confirmedAt = value.optLong("confirmedAt", 0);
            int days = value.optInt("days", 0);
            // Times are in milliseconds, one day being 86,400,000. With days 7 and confirmedAt
            // 1,000,000, the cache is valid for now from 1,000,000 to 605,800,000. A clock set
            // before confirmedAt also invalidates it.
            if (!installationBinding(installationId).equals(value.optString("binding"))
                    || confirmedAt <= 0 || now < confirmedAt
                    || days <= 0 || days > 3650
                    || now - confirmedAt > 86400000L * days)
                throw new IOException("Cached license expired");
            Map<String, String> historias = cachedMap(value.getJSONObject("historias"));
            Map<String, String> ferramentas = cachedMap(value.getJSONObject("ferramentas"));
            // Applied in this order because ferramentasLicense may clear the authorization that
            // license sets.
            license(historias, ported, desktop);
            ferramentasLicense(ferramentas, ported, desktop);
            return new long[] { confirmedAt, days };
        } catch (Exception ignored) {
            clearCachedLicenses();
            return null;
        }
    }
    /**
     * Unreadable JSON yields an empty hidden set; ids that do not match the pattern are dropped.
     */
    private static void restoreVisibility() {
        Set<String> value = new HashSet<String>();
        try {
            JSONArray stored = new JSONArray(prefs.getString("hidden-modules", "[]"));
            for (int index = 0; index < stored.length(); index++) {
                String id = stored.optString(index);
                if (id.matches("[a-z0-9_-]{1,40}")) value.add(id);
            }
        } catch (Exception ignored) { }
        hidden = Collections.unmodifiableSet(value);
    }
    /**
     * Takes the module list and an optional "visibilidade" object. Ids mapped to Boolean false
     * become hidden; any other value leaves them visible. Without that object the hidden set stays
     * as it was. A missing "modulos" array throws before anything changes.
     */
    static void catalog(String text) throws JSONException {
        JSONObject object = new JSONObject(text);
        JSONArray values = object.getJSONArray("modulos");
        JSONObject visibility = object.optJSONObject("visibilidade");
        if (visibility != null) {
            Set<String> value = new HashSet<String>();
            Iterator<String> keys = visibility.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                if (id.matches("[a-z0-9_-]{1,40}") && Boolean.FALSE.equals(visibility.opt(id))) value.add(id);
            }
            // Preferences are written only when the hidden set actually changes.
            if (!value.equals(hidden)) {
                SharedPreferences p = prefs;
                if (p != null) p.edit().putString("hidden-modules", new JSONArray(value).toString()).commit();
            }
            hidden = Collections.unmodifiableSet(value);
        }
        catalog = values;
    }
    private static void restoreDescriptions() {
        try {
            String text = prefs.getString(DESCRIPTION_CACHE, "");
            descriptions = text.isEmpty() ? Collections.<String, JSONObject>emptyMap()
                    : readDescriptions(new JSONArray(text));
        } catch (JSONException | ClassCastException ignored) {
            descriptions = Collections.emptyMap();
        }
    }
    /**
     * The cleaned entries are saved as a JSON array, the same form restoreDescriptions reads back
     * through readDescriptions. apply saves in the background, while the in-memory map is replaced
     * at once.
     */
    static synchronized void descriptions(String text) throws JSONException {
        Map<String, JSONObject> values = readDescriptions(new JSONObject(text).getJSONArray("modulos"));
        if (prefs != null) prefs.edit().putString(DESCRIPTION_CACHE, new JSONArray(values.values()).toString()).apply();
        descriptions = values;
    }
    /**
     * Reads at most the first 100 entries and skips non-objects and invalid ids. It keeps only
     * string "nome" (up to 120 characters) and "subtitulo" (up to 400). A later entry with the
     * same id replaces an earlier one.
     */
    private static Map<String, JSONObject> readDescriptions(JSONArray values) throws JSONException {
        Map<String, JSONObject> value = new HashMap<String, JSONObject>();
        for (int index = 0; index < values.length() && index < 100; index++) {
            JSONObject item = values.optJSONObject(index);
            if (item == null) continue;
            String id = item.optString("id");
            if (!id.matches("[a-z0-9_-]{1,40}")) continue;
            JSONObject describedModule = new JSONObject().put("id", id);
            if (item.opt("nome") instanceof String) describedModule.put("nome",
                    clean(item.optString("nome"), 120));
            if (item.opt("subtitulo") instanceof String) describedModule.put("subtitulo",
                    clean(item.optString("subtitulo"), 400));
            value.put(id, describedModule);
        }
        return Collections.unmodifiableMap(value);
    }
    /**
     * True while the native library is open or any dialog is showing, here or in the cloud and
     * community screens. Callers use it to avoid stacking dialogs.
     */
    static boolean modal() {
        return libraryOpen || (dialog != null && dialog.isShowing())
                || (challenge != null && challenge.isShowing())
                || CloudSaves.modal() || Community.modal();
    }

    /**
     * Applies a module choice made on the community site, but only when "modules_managed" is true.
     * Every chosen id must be allowed by the site, the two Sociedade editions cannot both be
     * chosen, and each id must be compatible and licensed locally. Nothing is written until all
     * checks pass. For example, downloaded narracao and infernal with modules [infernal] stores
     * narracao=false and infernal=true.
     */
    static synchronized void communitySelection(JSONObject request) throws Exception {
        if (!request.optBoolean("modules_managed", false)) return;
        Set<String> allowedModules = new HashSet<String>();
        Set<String> downloaded = new HashSet<String>();
        // This local list shadows the permissions field; it lists the site's downloaded modules
        // and whether each is allowed.
        JSONArray permissions = request.getJSONArray("permissions");
        for (int index = 0; index < permissions.length(); index++) {
            JSONObject item = permissions.getJSONObject(index);
            downloaded.add(item.getString("id"));
            if (item.optBoolean("allowed")) allowedModules.add(item.getString("id"));
        }
        JSONArray selected = request.getJSONArray("modules");
        Set<String> next = new HashSet<String>();
        for (int index = 0; index < selected.length(); index++) {
            String id = selected.getString(index);
            if (!allowedModules.contains(id)) throw new IOException(
                    "Módulo não autorizado pela Comunidade.");
            next.add(id);
        }
        if (next.contains("completa") && next.contains("demo"))
            throw new IOException("Escolha apenas uma edição de Sociedade do Anel no site.");
        for (String id : next) if (!compatible(id) || !allowed(id)) throw new IOException(
                "Aguarde a atualização das permissões deste módulo e sincronize novamente.");
        SharedPreferences.Editor editor = prefs.edit();
        for (String id : new String[] { "narracao", "infernal", "ferramentas",
                "completa", "demo" }) {
            // Modules that were not downloaded or are not supported natively keep their existing
            // preference.
            if (!downloaded.contains(id) || !compatible(id)) continue;
            editor.putBoolean(id, next.contains(id));
        }
        // Choosing completa always clears demo, even when demo was not in the downloaded list.
        if (next.contains("completa")) editor.putBoolean("demo", false);
        // A failed commit becomes an exception carrying a message for the player.
        if (!editor.commit()) throw new IOException(
                "Não foi possível guardar a escolha dos módulos.");
    }
    /**
     * Fills the flags read by the other side. It also calls writeLibrary, so building the state
     * refreshes the library file.
     */
    static void state(JSONObject value) throws JSONException {
        value.put("communityReady", Community.ready());
        value.put("campaignAssetsReady", campaignAssetsReady);
        value.put("narrationHistory", NarrationPolicy.history());
        value.put("narrationGame", NarrationPolicy.gameTexts());
        value.put("narrationOnce", NarrationPolicy.once());
        value.put("infernalEnabled", enabled("infernal"));
        value.put("ferramentasEnabled", enabled("ferramentas"));
        // Scene preparation also needs the tools license not to set f.preparacao to "0".
        value.put("preparacaoEnabled", enabled("ferramentas")
                && !"0".equals(ferramentasPermissions.get("f.preparacao")));
        value.put("demoEnabled", enabled("demo"));
        value.put("completaEnabled", enabled("completa"));
        value.put("sociedadeEnabled", enabled("demo") || enabled("completa"));
        value.put("sociedadeDemo", enabled("demo") && !enabled("completa"));
        value.put("officialNarrationEnabled", officialNarration());
        value.put("sociedadeNarrationEnabled", sociedadeNarration());
        // Both hiding options default to on, including before start.
        value.put("hideLife", prefs == null || prefs.getBoolean("hideLife", true));
        value.put("hideTests", prefs == null || prefs.getBoolean("hideTests", true));
        writeLibrary();
    }
    /**
     * Carriage returns and tabs become spaces; newlines are kept. The result is cut to maxLength
     * characters, and null becomes "".
     */
    private static String clean(String value, int maxLength) {
        if (value == null) return "";
        value = value.replace('\r', ' ').replace('\t', ' ');
        return value.length() > maxLength ? value.substring(0, maxLength) : value;
    }
    /**
     * Starts with fallback entries: narracao and infernal always, the others when selected. Up to
     * 30 catalog entries then replace fallbacks with the same id, keeping their position, or are
     * appended. At most six visible entries are written as flat keys id0, name0 and so on. Hidden
     * ones are skipped without using an index.
     */
    private static synchronized void writeLibrary() {
        if (activity == null) return;
        try {
            LinkedHashMap<String, JSONObject> values = new LinkedHashMap<String, JSONObject>();
            values.put("narracao", fallback("narracao"));
            values.put("infernal", fallback("infernal"));
            if (selected("demo")) values.put("demo", fallback("demo"));
            if (selected("completa")) values.put("completa", fallback("completa"));
            if (selected("ferramentas")) values.put("ferramentas", fallback("ferramentas"));
            JSONArray updates = catalog;
            for (int index = 0; index < updates.length() && index < 30; index++) {
                JSONObject item = updates.optJSONObject(index);
                if (item == null) continue;
                String id = item.optString("id");
                if (id.matches("[a-z0-9_-]{1,40}")) values.put(id, item);
            }
            JSONObject state = new JSONObject();
            int index = 0;
            for (Map.Entry<String, JSONObject> item : values.entrySet()) {
                if (index >= 6) break;
                String id = item.getKey();
                if (hidden.contains(id)) continue;
                JSONObject module = item.getValue();
                JSONObject description = descriptions.get(id);
                String name = module.optString("nome", id);
                // A non-empty description name wins over the catalog name, which falls back to the
                // id.
                if (description != null && !description.optString("nome").isEmpty())
                    name = description.optString("nome");
                String subtitle = description == null ? ""
                        : description.optString("subtitulo");
                // The image path is sent only when the copied modulo_<id>.jpg exists, so new
                // artwork changes the state and triggers a rewrite.
                File image = new File(new File(activity.getFilesDir(), "mod-ui"), "modulo_" + id + ".jpg");
                state.put("id" + index, id).put("name" + index, clean(name, 120))
                        .put("subtitle" + index, subtitle)
                        .put("allowed" + index, allowed(id)).put("selected" + index, selected(id))
                        .put("compatible" + index, compatible(id))
                        .put("image" + index, image.isFile()
                                ? image.getAbsolutePath() : "");
                index ++;
            }
            state.put("count", index).put("version", Updater.displayVersion());
            String serialized = state.toString();
            // Compared before the sequence is added, so an unchanged library is not rewritten and
            // libraryRevision does not advance.
            if (serialized.equals(lastLibrary)) return;
            state.put("sequence", ++libraryRevision); write("jime-library.json", state);
            lastLibrary = serialized;
        } catch (Exception ignored) { }
    }
    /**
     * Writes to name.tmp and renames it over the target. On failure it throws and leaves the old
     * file in place.
     */
    private static void write(String name, JSONObject value) throws Exception {
        File file = new File(activity.getFilesDir(), name); File temporary = new File(file + ".tmp");
        FileOutputStream output = new FileOutputStream(temporary);
        try { output.write(value.toString().getBytes("UTF-8")); } finally { output.close(); }
        if (!temporary.renameTo(file)) { temporary.delete(); throw new IOException("Could not commit state"); }
    }
    /**
     * Compares dotted versions part by part; missing or non-numeric parts count as 0. "1.2"
     * against "1.2.0" is equal, so the result is false, and an empty minimum never counts as
     * older.
     */
    private static boolean older(String current, String minimum) {
        if (minimum == null || minimum.length() == 0) return false;
        String[] left = current.split("\\.");
        String[] right = minimum.split("\\.");
        for (int index = 0; index < Math.max(left.length, right.length); index++) {
            int leftPart = index < left.length ? number(left[index]) : 0;
            int rightPart = index < right.length ? number(right[index]) : 0;
            if (leftPart != rightPart) return leftPart < rightPart;
        }
        return false;
    }
    private static int number(String value) {
        try { return Integer.parseInt(value); } catch (Exception ignored) { return 0; }
    }
    /**
     * Files over 32,768 bytes are refused, both by their length up front and during reading. A
     * missing file throws, and every caller catches that.
     */
    private static JSONObject read(String name) throws Exception {
        File f = new File(activity.getFilesDir(), name);
        if (f.length() > 32768) throw new IOException("Oversized command");
        FileInputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) != -1) { out.write(buf, 0, n); if (out.size() > 32768) throw new IOException(); }
            return new JSONObject(new String(out.toByteArray(), "UTF-8"));
        } finally { in.close(); }
    }

    /**
     * Writes jime-modules-command.json with a fresh, increasing sequence so the reader can tell
     * new commands from ones it has already seen. Failures are dropped.
     */
    private static void command(String action, long request, int value) {
        try {
            JSONObject command = new JSONObject();
            command.put("sequence", ++sequence);
            command.put("action", action); command.put("request", request); command.put("value", value);
            write("jime-modules-command.json", command);
        } catch (Exception ignored) { }
    }

    /**
     * Highest UI command sequence already handled. The command file is left in place and read on
     * every poll, so this stops one command from running twice.
     */
    private static long nativeSequence;

    /**
     * In idle mode, commands and prompts are skipped, but CommunityUI still polls and the
     * heartbeat still runs every fifth call.
     */
    static void poll(boolean idle) {
        Activity current = activity; if (current == null || current.isFinishing()) return;
        CommunityUI.poll(idle);
        if (!idle) try {
            JSONObject nativeCommand = read("jime-ui-command.json");
            long receivedSequence = nativeCommand.optLong("sequence", 0);
            if (receivedSequence > nativeSequence) {
                nativeSequence = receivedSequence;
                String action = nativeCommand.optString("action"); String id = nativeCommand.optString("module");
                // Flips the selection for a licensed, visible, supported module. Toggling either
                // Sociedade edition clears the other.
                if ("toggleModule".equals(action) && compatible(id) && !hidden.contains(id) && allowed(id)) {
                    SharedPreferences.Editor editor = prefs.edit().putBoolean(id, !selected(id));
                    if ("demo".equals(id)) editor.putBoolean("completa", false);
                    else if ("completa".equals(id)) editor.putBoolean("demo", false);
                    editor.commit();
                    Bridge.modulesChanged();
                } else if ("infernalChosen".equals(action) && enabled("infernal")) {
                    // Choosing the infernal campaign turns both hiding options back on.
                    prefs.edit().putBoolean("hideLife", true).putBoolean("hideTests", true).commit();
                    Bridge.modulesChanged();
                } else if ("sociedadeBalinUnavailable".equals(action)) {
                    // If something modal is showing, the message is dropped; its sequence has
                    // already been consumed.
                    if (!modal()) dialog = new AlertDialog.Builder(activity).setTitle("Herói indisponível")
                        .setMessage("Balin não está disponível nesta campanha. Escolha outro herói.")
                        .setPositiveButton("Continuar", null).show();
                } else if ("sociedadeRequiresComplete".equals(action)
                        || "sociedadeRequiresModule".equals(action)) {
                    if (!modal()) dialog = new AlertDialog.Builder(activity).setTitle("Sociedade do Anel")
                        .setMessage("sociedadeRequiresComplete".equals(action)
                                ? "Este progresso pertence à versão completa. Ative Sociedade do Anel — Completo na Biblioteca para continuar. Seu progresso foi preservado."
                                : "Ative Sociedade do Anel — Demo ou Completo na Biblioteca para continuar esta campanha. Seu progresso foi preservado.")
                        .setPositiveButton("Entendi", null).show();
                } else if (("narrationHistory".equals(action)
                        || "narrationGame".equals(action)) && enabled("completa")
                        && ("1".equals(id) || "0".equals(id))) {
                    if ("narrationHistory".equals(action))
                        NarrationPolicy.setHistory("1".equals(id));
                    else NarrationPolicy.setGame("1".equals(id));
                    Bridge.narrationOptionsChanged();
                } else if ("narrationFrequency".equals(action) && mediaEnabled()
                        && ("sempre".equals(id) || "uma".equals(id))) {
                    NarrationPolicy.setFrequency(id);
                    Bridge.narrationOptionsChanged();
                } else if ("cloudAccount".equals(action)) {
                    CloudSaves.showAccount();
                } else if (action.startsWith("community") && CommunityUI.action(action)) {
                    // Handled by the community interface.
                } else if ("communityAccount".equals(action)) {
                    Community.showAccount();
                } else if ("communityRestore".equals(action)) {
                    // Passes the command's "module" field as the argument.
                    Community.restoreCampaign(id);
                    Toast.makeText(activity, "Baixando as versões originais usadas nesta campanha…",
                            Toast.LENGTH_SHORT).show();
                } else if ("communityMissing".equals(action)) {
                    if (!Community.modal()) dialog = new AlertDialog.Builder(activity)
                            .setTitle("Conteúdo da Comunidade")
                            .setMessage("Entre na Comunidade pela Biblioteca e ative as mesmas criações e versões usadas nesta campanha. Seu progresso foi preservado.")
                            .setPositiveButton("Entendi", null).show();
                } else if ("moduleMoreInfo".equals(action)) {
                    // A missing browser or other failure is logged and ignored.
                    try {
                        current.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://modulos.example/#downloads")));
                    } catch (Exception ignored) { Log.w("JiMEModules", "Could not open module information: " + ignored.getClass().getSimpleName()); }
                } else if ("refreshCatalog".equals(action)) {
                    Bridge.refreshModules();
                }
            }
        } catch (Exception ignored) { }
        if (++ticks % 5 == 0) {
            try {
                JSONObject heartbeat = read("jime-heartbeat.json");
                // A heartbeat counts as fresh only when its "time", in seconds, is within 3 of
                // now. With now 1000 and time 996 the difference is 4, so every flag below reads
                // false.
                boolean fresh = Math.abs(System.currentTimeMillis() / 1000 - heartbeat.optLong("time", 0)) <= 3;
                infernalCampaign = fresh && heartbeat.optBoolean("infernalCampaign", false);
                supported = fresh && heartbeat.optBoolean("infernalSupported", false);
                libraryOpen = fresh && heartbeat.optBoolean("libraryOpen", false);
                Community.nativeStatus(fresh && heartbeat.optBoolean("communitySupported", false));
                Community.poll(!idle && fresh && heartbeat.optBoolean("communitySafe", false));
                // Support flags change only on a fresh heartbeat, and the bridge is notified only
                // when one of them changes.
                if (fresh) {
                    if (heartbeat.has("narrationMap"))
                        NarrationPolicy.observe(heartbeat.optString("narrationSlot"),
                        heartbeat.optBoolean("narrationMap", false));
                    boolean nativeFerramentas =
                            heartbeat.optBoolean("ferramentasSupported", false);
                    boolean nativeSociedade =
                            heartbeat.optBoolean("sociedadeSupported", false);
                    if (nativeFerramentas != ferramentasSupported
                            || nativeSociedade != sociedadeSupported) {
                        ferramentasSupported = nativeFerramentas;
                        sociedadeSupported = nativeSociedade;
                        Bridge.modulesChanged();
                    }
                }
                // The button shows only on the options screen of a supported infernal campaign,
                // outside idle mode and while the library is closed.
                final boolean visible = !idle && infernalCampaign && supported && heartbeat.optBoolean("optionsScreen", false) && !libraryOpen;
                if (button == null) {
                    button = new Button(activity); button.setTextColor(Color.rgb(244, 219, 159));
                    button.setTextSize(12); button.setBackgroundColor(Color.rgb(30, 39, 36));
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
                    params.rightMargin = dp(12); params.topMargin = dp(55); current.addContentView(button, params);
                    button.setText("Opções Infernal"); button.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { options(); } });
                }
                button.setVisibility(visible ? View.VISIBLE : View.GONE);
            } catch (Exception ignored) { libraryOpen = false; if (button != null) button.setVisibility(View.GONE); }
        }
        if (idle) return;
        try {
            // A request of 0 dismisses an open test. A larger request is shown only when nothing
            // is modal and its time is within 5 seconds. prompt advances only when the test is
            // shown, so a blocked prompt can still appear later while it is fresh.
            JSONObject promptFile = read("jime-infernal-prompt.json"); final long request = promptFile.optLong("request", 0);
            if (request == 0 && challenge != null && challenge.isShowing()) { challenge.dismiss(); challenge = null; }
            if (request > prompt && !modal() && Math.abs(System.currentTimeMillis() / 1000 - promptFile.optLong("time", 0)) <= 5) {
                prompt = request; showTest(promptFile); } } catch (Exception ignored) { }
    }
    /**
     * Converts dp to pixels with rounding. At density 2.75, 55 dp gives 151.25 + 0.5, truncated to
     * 151.
     */
    private static int dp(int value) { return (int) (value * activity.getResources().getDisplayMetrics().density + .5f); }
    /**
     * narracao and infernal are always compatible; the other three depend on support flags from
     * the native heartbeat.
     */
    private static boolean compatible(String id) {
        return "narracao".equals(id) || "infernal".equals(id)
                || ("ferramentas".equals(id) && ferramentasSupported)
                || (("demo".equals(id) || "completa".equals(id))
                && sociedadeSupported);
    }

    /**
     * Gives the display names used when the catalog has no entry for a module; an unknown id is
     * named after itself.
     */
    private static JSONObject fallback(String id) throws JSONException {
        JSONObject value = new JSONObject().put("id", id).put("nome", id);
        if ("narracao".equals(id)) return value.put("nome", "Narração Beta");
        if ("infernal".equals(id)) return value.put("nome", "Modo Infernal");
        if ("demo".equals(id)) return value.put("nome", "Sociedade do Anel · demo");
        if ("completa".equals(id)) return value.put("nome", "Sociedade do Anel · completa");
        if ("ferramentas".equals(id)) return value.put("nome", "Preparação do cenário");
        return value;
    }

    /**
     * Both boxes start from the stored options, which default to checked. Each click commits and
     * notifies right away, so "Concluir" only closes the dialog.
     */
    private static void options() {
        if (modal()) return;
        final String[] choices = {"Ocultar vida, armadura e feitiçaria", "Ocultar sucessos exigidos nos testes"};
        final String[] keys = {"hideLife", "hideTests"};
        dialog = new AlertDialog.Builder(activity).setTitle("Opções Infernal")
            .setMultiChoiceItems(choices, new boolean[]{prefs.getBoolean(keys[0], true), prefs.getBoolean(keys[1], true)},
            new DialogInterface.OnMultiChoiceClickListener() { public void onClick(DialogInterface dialog, int item, boolean checked) { prefs.edit().putBoolean(keys[item], checked).commit(); Bridge.modulesChanged(); } })
            .setPositiveButton("Concluir", null).show();
    }

    /**
     * A "count" prompt adds a picker from 0 to 99 and sends testResult with the picked value. Any
     * other kind sends reveal with 0. Both replies carry the prompt's request number. The dialog
     * cannot be cancelled, so the player must press the button.
     */
    private static void showTest(JSONObject prompt) {
        final long request = prompt.optLong("request", 0); final boolean count = "count".equals(prompt.optString("kind"));
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(14), dp(4), dp(14), dp(4)); TextView text = new TextView(activity); text.setText(readable(prompt.optString("text")));
        text.setTextSize(16); layout.addView(text); final NumberPicker picker = new NumberPicker(activity);
        if (count) { picker.setMinValue(0); picker.setMaxValue(99); picker.setWrapSelectorWheel(false); layout.addView(picker); }
        ScrollView scroll = new ScrollView(activity); scroll.addView(layout);
        challenge = new AlertDialog.Builder(activity).setTitle(count ? "Quantos sucessos você conseguiu?" : "Realize o teste antes de revelar")
            .setView(scroll).setCancelable(false).setPositiveButton(count ? "Confirmar sucessos" : "Revelar resultado", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) { command(count ? "testResult" : "reveal", request, count ? picker.getValue() : 0); } }).show();
    }

    /**
     * Replaces private-use characters with Portuguese words. It then removes bracket tags: [i],
     * [b], [s], [u] and their closing forms, [-], and six-to-eight hex digit tags.
     */
    static String readable(String markup) {
        return markup
            .replace("\uf463", "força").replace("\uf462", "agilidade").replace("\uf461", "espírito")
            .replace("\uf460", "sabedoria").replace("\uf472", "astúcia").replace("\uf469", "dano")
            .replace("\uf468", "medo").replace("\uf46b", "sucesso").replace("\uf475", "ação")
            .replaceAll("\\[(?:/?[ibsu]|-|[0-9a-fA-F]{6,8})\\]", "");
    }

}
