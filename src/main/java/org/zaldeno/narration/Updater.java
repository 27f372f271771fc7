/*
 * Checks the official origin for a newer release every thirty minutes on a daemon thread and keeps
 * any valid offer in shared static state. When an activity polls while resumed and in the
 * foreground, the offer is shown on the main thread. If the user accepts, a worker downloads into
 * a staging file, then checks size, hash, signing certificates, ABI and embedded version before
 * renaming it into place. A pending-install flag then leads to the permission prompt or the system
 * installer. Volatile flags pass state between threads, and start must run first because the cache
 * paths and package checks read the context it stores.
 */
package org.zaldeno.narration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/** Installer for compatible official APK releases only. */
public final class Updater {
    /**
     * Upper bound of 256 MiB (268,435,456 bytes), applied both to the size parse accepts and to
     * the bytes fetch reads.
     */
    private static final long MAX_APK = 256L * 1024L * 1024L;
    private static final String MIME = "application/vnd.android.package-archive";
    /**
     * Stays 1.0 until readInstalledRelease succeeds; check compares each remote release against
     * this value.
     */
    private static volatile String version = "1.0";
    private static volatile String displayVersion = version;

    static String version() { return version; }
    static String displayVersion() { return displayVersion; }

    /**
     * Any failure, including a version that fails the pattern, is only logged and leaves both
     * fields as they were.
     */
    static void readInstalledRelease(Context context) {
        try (InputStream input = context.getAssets().open("jime-release.json")) {
            JSONObject data = new JSONObject(new String(CommunityPacks.read(input, 2048), "UTF-8"));
            String installed = data.getString("version");
            if (!installed.matches("[0-9]{1,6}(\\.[0-9]{1,6}){1,3}"))
                throw new IOException("Versão instalada inválida.");
            version = installed;
            // Falls back to the numeric version when the metadata has no displayVersion.
            displayVersion = data.optString("displayVersion", installed);
        } catch (Exception problem) {
            Log.w("JiMEUpdater", "Metadados da versão instalada indisponíveis", problem);
        }
    }

    /**
     * A release description that parse has already validated: path is relative to the origin, hash
     * is lowercase hex SHA-256 and size is in bytes.
     */
    static final class Info {
        final String version, label, path, hash, notes;
        final long size;
        Info(String version, String label, String path, String hash, long size, String notes) {
            this.version = version; this.label = label; this.path = path; this.hash = hash; this.size = size; this.notes = notes;
        }
    }

    /**
     * Carries progress updates and download completion back to the UI thread, where the dialogs
     * are touched.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set once by start, so a non-null value also means the checking thread is already running.
     */
    private static Context context;
    private static String origin;
    private static volatile Info available;
    private static volatile HttpURLConnection transfer;
    private static Activity activity;
    private static AlertDialog dialog;
    private static ProgressDialog progress;
    /**
     * Version last offered, so each release is offered at most once per process, even after the
     * user picks Depois.
     */
    private static String shown = "";
    private static volatile Info downloaded;
    private static volatile boolean busy;
    private static volatile boolean cancelled;
    private static volatile String failure;
    private static volatile boolean pendingInstall;
    private static volatile boolean foreground = true;
    /**
     * Set when the user is sent to the install-permission settings, so the prompt does not repeat
     * meanwhile; foreground(true) clears it.
     */
    private static boolean settingsRequested;

    private Updater() {}

    public static void foreground(boolean value) { foreground = value; if (value) settingsRequested = false; }

    /**
     * Every call updates the activity used for dialogs, but only the first stores the context and
     * origin and starts a thread that checks at once and then every 1,800,000 ms. synchronized
     * stops two concurrent first calls from starting two threads.
     */
    public static synchronized void start(final Activity host, String officialOrigin) {
        activity = host;
        if (context != null) return;
        context = host.getApplicationContext();
        origin = officialOrigin;
        Thread worker = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    check();
                    try { Thread.sleep(30L * 60L * 1000L); }
                    catch (InterruptedException ignored) { return; }
                }
            }
        }, "JiME-update-check");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Refuses any resolved URL that leaves HTTPS, the origin's host or port, or carries user info.
     * With redirects off, a 3xx reply comes back as its own code, which callers treat as
     * unavailable; caching is off so each request reaches the server.
     */
    private static HttpURLConnection connection(String path) throws Exception {
        URL base = new URL(origin);
        URL url = new URL(base, path);
        if (!"https".equals(url.getProtocol()) || !base.getHost().equalsIgnoreCase(url.getHost())
                || base.getPort() != url.getPort() || url.getUserInfo() != null)
            throw new IOException("Endereço de atualização inválido");
        HttpURLConnection result = (HttpURLConnection) url.openConnection();
        result.setInstanceFollowRedirects(false);
        result.setConnectTimeout(15000); result.setReadTimeout(30000);
        result.setUseCaches(false); return result;
    }

    /**
     * The apk path must be one file name under /downloads/ ending in .apk, the hash exactly 64
     * lowercase hex digits and the size between 1 and MAX_APK. Label and notes are only truncated,
     * to 40 and 600 characters.
     */
    private static Info parse(JSONObject data) throws Exception {
        String value = data.getString("version"), path = data.getString("apk");
        String hash = data.getString("sha256");
        long size = data.getLong("size");
        if (!value.matches("[0-9]{1,6}(\\.[0-9]{1,6}){1,3}") || !path.matches("/downloads/[A-Za-z0-9_.-]+\\.apk")
                || !hash.matches("[a-f0-9]{64}") || size <= 0 || size > MAX_APK)
            throw new IOException("Descrição de atualização inválida");
        String label = data.optString("displayVersion", value);
        if (label.length() > 40) label = label.substring(0, 40);
        String notes = data.optString("notes", "");
        if (notes.length() > 600) notes = notes.substring(0, 600);
        return new Info(value, label, path, hash, size, notes);
    }

    /**
     * Compares group by group as integers, padding the shorter version with zeros: 1.10 against
     * 1.9 gives 10 > 9, so true, while 1.2 against 1.2.0 ends equal and returns false.
     */
    private static boolean newer(String remote, String installed) {
        String[] next = remote.split("\\."), current = installed.split("\\.");
        for (int index = 0; index < Math.max(next.length, current.length); index++) {
            int fresh = index < next.length ? Integer.parseInt(next[index]) : 0;
            int old = index < current.length ? Integer.parseInt(current[index]) : 0;
            if (fresh != old) return fresh > old;
        }
        return false;
    }

    private static String[] supportedAbis() throws IOException {
        // Build.SUPPORTED_ABIS is read by reflection, and any failure becomes an IOException so
        // callers handle it like other verification errors.
        try { return (String[]) Build.class.getField("SUPPORTED_ABIS").get(null); }
        catch (Exception problem) { throw new IOException("Não foi possível verificar a arquitetura do dispositivo."); }
    }

    /**
     * arm64-v8a is preferred over armeabi-v7a when both are listed; any other list, or a failed
     * lookup, asks the server for the universal build.
     */
    private static String updateAbi() {
        try {
            String[] supported = supportedAbis();
            for (String preferred : new String[]{"arm64-v8a", "armeabi-v7a"})
                for (String current : supported)
                    if (preferred.equals(current)) return preferred;
        } catch (Exception ignored) { }
        return "universal";
    }

    /**
     * A non-200 reply keeps the previous offer, while a valid reply that is not newer clears it
     * and deletes cached files unless a download or install is still under way.
     */
    private static void check() {
        HttpURLConnection connection = null;
        try {
            connection = connection("/api/android/atualizacao?abi=" + updateAbi());
            if (connection.getResponseCode() != 200) return;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            InputStream input = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096]; int length;
                while ((length = input.read(buffer)) != -1) {
                    // Rejects a body over 16 KiB before writing it, so the buffer cannot grow past
                    // that size.
                    if (output.size() + length > 16 * 1024) throw new IOException("Resposta muito grande");
                    output.write(buffer, 0, length);
                }
            } finally { input.close(); }
            Info candidate = parse(new JSONObject(new String(output.toByteArray(), "UTF-8")));
            if (newer(candidate.version, version())) available = candidate;
            else {
                available = null;
                if (!busy && !pendingInstall) { apk().delete(); partial().delete(); }
            }
        } catch (Exception problem) {
            // Failures are only logged, and the next attempt comes after the thirty-minute sleep.
            Log.i("JiMENarracao", "Update check deferred: " + problem.getClass().getSimpleName());
        } finally { if (connection != null) connection.disconnect(); }
    }

    /**
     * Shows at most one dialog per call, in this order: a pending install, a stored failure, then
     * an offer not yet shown. It does nothing while a download runs, a dialog is showing, or the
     * activity is paused, finishing or in the background.
     */
    public static void poll(Activity host, boolean resumed) {
        activity = host;
        if (!resumed || !foreground || host == null || host.isFinishing() || busy
                || (dialog != null && dialog.isShowing())) return;
        if (pendingInstall && downloaded != null) { prepareInstall(); return; }
        if (failure != null) {
            // Cleared as soon as it is read, so each message is shown once; the retry button
            // downloads whatever offer is current when it is clicked.
            final String message = failure; failure = null;
            dialog = new AlertDialog.Builder(host).setTitle("Atualização não concluída")
                .setMessage(message).setPositiveButton("Tentar novamente", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface value, int option) { if (available != null) download(available); }
                }).setNegativeButton("Depois", null).show(); return;
        }
        final Info offer = available;
        if (offer == null || shown.equals(offer.version)) return;
        shown = offer.version;
        String notes = offer.notes.length() > 0 ? offer.notes + "\n\n" : "";
        // Rounds up to whole decimal megabytes: 12,300,000 bytes gives (12,300,000 + 999,999) /
        // 1,000,000 = 13 MB.
        String body = "A versão " + offer.label + " está disponível ("
            + ((offer.size + 999999) / 1000000) + " MB).\n\n" + notes
            + "O Android abrirá a instalação da atualização. Os dados desta cópia do app serão preservados.";
        dialog = new AlertDialog.Builder(host).setTitle("Nova versão de Jornadas").setMessage(body)
            .setPositiveButton("Atualizar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface value, int option) { download(offer); }
            }).setNegativeButton("Depois", null).show();
    }

    /**
     * The verified APK; partial() is the staging file that fetch writes before renaming it to this
     * path.
     */
    private static File apk() { return new File(new File(context.getCacheDir(), "jime-updates"), "release.apk"); }
    private static File partial() { return new File(new File(context.getCacheDir(), "jime-updates"), "release.apk.part"); }

    /**
     * Writes each byte as two lowercase hex digits, the form parse requires of the advertised
     * hash.
     */
    private static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte item : value) text.append(String.format(Locale.US, "%02x", item & 0xff));
        return text.toString();
    }

    /**
     * The length is checked first, so a file of the wrong size is rejected without hashing it.
     */
    private static boolean matches(File file, Info info) throws Exception {
        if (!file.isFile() || file.length() != info.size) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[64 * 1024]; int length;
            while ((length = input.read(buffer)) != -1) digest.update(buffer, 0, length);
        } finally { input.close(); }
        return info.hash.equals(hex(digest.digest()));
    }

    /**
     * Throws unless the archive names this app's package and has signing certificates equal to the
     * installed ones. ApkAbi.compatible must also accept it for the device's ABIs, and its bundled
     * jime-release.json must state the announced version.
     */
    private static void verifyPackage(File file, Info info) throws Exception {
        PackageManager manager = context.getPackageManager();
        PackageInfo candidate = manager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        if (candidate == null || !context.getPackageName().equals(candidate.packageName)
                || candidate.signatures == null || installed.signatures == null
                || candidate.signatures.length == 0
                || !Arrays.equals(candidate.signatures, installed.signatures))
            throw new IOException("O arquivo não corresponde à assinatura deste aplicativo.");
        if (!ApkAbi.compatible(file, supportedAbis()))
            throw new IOException("A atualização não inclui uma arquitetura compatível com este dispositivo.");
        ZipFile archive = new ZipFile(file);
        try {
            ZipEntry metadata = archive.getEntry("assets/jime-release.json");
            // getSize may be -1 when unknown, so the read loop below enforces the 2048-byte limit
            // again.
            if (metadata == null || metadata.getSize() > 2048L)
                throw new IOException("Versão da integração ausente no APK.");
            InputStream input = archive.getInputStream(metadata);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[512]; int length;
                while ((length = input.read(buffer)) != -1) {
                    if (output.size() + length > 2048) throw new IOException("Metadados inválidos.");
                    output.write(buffer, 0, length);
                }
            } finally { input.close(); }
            JSONObject data = new JSONObject(new String(output.toByteArray(), "UTF-8"));
            if (!info.version.equals(data.getString("version")))
                throw new IOException("O APK não corresponde à versão anunciada.");
        } finally { archive.close(); }
    }

    /**
     * An existing file with matching size and hash is re-verified and reused. Otherwise the
     * response is hashed while written to the staging file, then checked for exact size and hash
     * and verified before it is renamed, so release.apk never holds an unverified download. On any
     * failure the staging file is deleted.
     */
    static void fetch(Info info) throws Exception {
        File target = apk(), staged = partial();
        if (matches(target, info)) { verifyPackage(target, info); return; }
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs())
            throw new IOException("Não foi possível preparar o download.");
        HttpURLConnection connection = null;
        boolean done = false;
        try {
            connection = connection(info.path);
            // Published so the cancel button can disconnect a read that is blocked on the network.
            transfer = connection;
            if (connection.getResponseCode() != 200) throw new IOException("O download não está disponível agora.");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            InputStream input = connection.getInputStream();
            long read = 0;
            try {
                FileOutputStream output = new FileOutputStream(staged);
                try {
                    byte[] buffer = new byte[64 * 1024]; int length;
                    int lastPercent = -1;
                    while ((length = input.read(buffer)) != -1) {
                        if (cancelled) throw new IOException("Cancelado");
                        read += length;
                        // Stops as soon as the server sends more than the advertised size, rather
                        // than writing it all first.
                        if (read > info.size || read > MAX_APK)
                            throw new IOException("Tamanho inesperado da atualização.");
                        digest.update(buffer, 0, length); output.write(buffer, 0, length);
                        // A post happens only when the whole percentage changes, so a
                        // 50,000,000-byte file sends at most 101 updates instead of one per 64 KiB
                        // chunk.
                        final int percent = (int) (read * 100 / info.size);
                        if (percent != lastPercent) {
                            main.post(new Runnable() {
                                public void run() { if (progress != null) progress.setProgress(percent); }
                            });
                            lastPercent = percent;
                        }
                    }
                } finally { output.close(); }
            } finally { input.close(); }
            // A cancel that lands during the final read ends the loop normally, so the flag is
            // checked again here.
            if (cancelled) throw new IOException("Cancelado");
            if (read != info.size || !info.hash.equals(hex(digest.digest())))
                throw new IOException("O arquivo baixado está incompleto ou corrompido. Tente novamente.");
            verifyPackage(staged, info);
            // When the rename fails because release.apk exists, the old file is deleted and the
            // rename is tried once more.
            if (!staged.renameTo(target)) {
                target.delete();
                if (!staged.renameTo(target)) throw new IOException("Não foi possível finalizar o download.");
            }
            done = true;
        } finally {
            transfer = null; if (connection != null) connection.disconnect();
            if (!done) staged.delete();
        }
    }

    /**
     * busy stops a second download from starting. The worker stores its result in downloaded,
     * pendingInstall or failure. A final main-thread post dismisses the progress dialog, clears
     * busy and goes straight to installing if the app is in the foreground; otherwise a later poll
     * does.
     */
    private static void download(final Info info) {
        if (busy || activity == null || activity.isFinishing()) return;
        busy = true; cancelled = false; pendingInstall = false;
        progress = new ProgressDialog(activity); progress.setTitle("Atualizando Jornadas");
        progress.setMessage("Baixando versão " + info.label); progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100); progress.setCancelable(false);
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface value, int option) {
                // Also disconnects the live connection, so a blocked read fails instead of waiting
                // for its timeout.
                cancelled = true; pendingInstall = false;
                HttpURLConnection active = transfer; if (active != null) active.disconnect();
            }
        }); progress.show();
        Thread worker = new Thread(new Runnable() {
            public void run() {
                try {
                    fetch(info);
                    if (!cancelled) { downloaded = info; pendingInstall = true; settingsRequested = false; }
                } catch (Exception problem) {
                    // Errors after a cancel are dropped so no failure dialog follows; exceptions
                    // other than IOException get a generic message.
                    if (!cancelled) failure = problem instanceof IOException ? problem.getMessage()
                        : "Não foi possível verificar a atualização. Tente novamente.";
                } finally {
                    main.post(new Runnable() {
                        public void run() {
                            if (progress != null) { progress.dismiss(); progress = null; }
                            busy = false; if (cancelled) pendingInstall = false;
                            if (pendingInstall && foreground) prepareInstall();
                        }
                    });
                }
            }
        }, "JiME-apk-download");
        worker.setDaemon(true); worker.start();
    }

    /**
     * Below API 26 there is no per-app install permission to check. Any reflection error counts as
     * not allowed.
     */
    private static boolean installAllowed() {
        if (Build.VERSION.SDK_INT < 26) return true;
        try { return Boolean.TRUE.equals(PackageManager.class.getMethod("canRequestPackageInstalls")
            .invoke(context.getPackageManager())); } catch (Exception ignored) { return false; }
    }

    /**
     * If installing is allowed, it starts the installer. Otherwise it asks once for permission,
     * and settingsRequested stops the question repeating until foreground(true) clears it.
     */
    static void prepareInstall() {
        if (cancelled) { pendingInstall = false; return; }
        if (!foreground || activity == null || activity.isFinishing()) return;
        if (installAllowed()) { install(); return; }
        if (settingsRequested) return;
        dialog = new AlertDialog.Builder(activity).setTitle("Permitir atualização")
            .setMessage("Permita que este app instale a atualização na próxima tela. Depois volte para concluir a instalação.")
            .setPositiveButton("Abrir configurações", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface value, int option) {
                    try {
                        // Set before launching settings. If settings cannot be opened, the install
                        // is dropped and the message appears on the next poll.
                        settingsRequested = true;
                        Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                            Uri.parse("package:" + context.getPackageName()));
                        activity.startActivity(intent);
                    } catch (Exception problem) {
                        pendingInstall = false;
                        failure = "Abra as configurações do Android e permita a instalação por este aplicativo.";
                    }
                }
            }).setNegativeButton("Depois", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface value, int option) { pendingInstall = false; }
            }).show();
    }

    /**
     * Verifies the cached APK again just before handing it to the installer, so a file changed
     * after the download is not offered. pendingInstall is cleared before launch so a later poll
     * does not open the installer twice.
     */
    private static void install() {
        try {
            verifyPackage(apk(), downloaded);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("content://" + context.getPackageName() + ".updates/release.apk"), MIME);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            pendingInstall = false;
            activity.startActivity(intent);
        } catch (Exception problem) {
            pendingInstall = false;
            failure = "Não foi possível abrir a instalação da atualização. Tente novamente.";
        }
    }
}
