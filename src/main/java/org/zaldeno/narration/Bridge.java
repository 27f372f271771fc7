/*
 * Runs the narration audio side of the app. start reads the cloud config asset, derives a hashed
 * machine id and restores cached licenses. It then opens a loopback HTTP server and starts a
 * licensing thread that keeps calling connect. connect fetches module licenses and the audio index
 * over HTTPS, then sets ready and catalog. Playback commands arrive through a JSON file polled on
 * the main thread every 100 ms, and MediaPlayer streams each name from the loopback prefix. serve
 * answers those requests through audio(), which keeps decoded OGG bytes in a size-bounded LRU
 * cache. Shared state is published to jime-runtime.json by writeState and read from the main,
 * worker and licensing threads.
 */
package org.zaldeno.narration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static state behind a private constructor, so start must run before anything else: it
 * sets context, stateFile, origin, accessKey and prefix, which the other methods read without null
 * checks.
 */
public final class Bridge {
  private static final String TAG = "JiMENarracao";
  /**
   * Per-file download cap passed to readAll: 32 MiB, or 33,554,432 bytes.
   */
  private static final int MAX_AUDIO = 32 * 1024 * 1024;
  /**
   * Total cached bytes allowed before least-recently-used entries are evicted: 64 MiB, so at least
   * two files of the maximum size fit together.
   */
  private static final long MAX_CACHE = 64L * 1024L * 1024L;
  private static final Object connectionLock = new Object();
  /**
   * The third constructor argument, true, orders entries by access, so get moves a key to the end
   * and iteration starts at the least recently used entry. The map, cacheBytes and
   * lowMemorySequence are only changed while holding this map's monitor.
   */
  private static final LinkedHashMap<String, byte[]> cache =
      new LinkedHashMap<String, byte[]>(16, 0.75f, true);
  private static final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Allows 2 core threads and up to 4 in total, with 8 queued tasks; extra threads end after 30 s
   * idle. AbortPolicy makes execute throw RejectedExecutionException once 4 threads are busy and
   * the queue is full, which the accept loop handles by closing the client.
   */
  static final ExecutorService workers = new ThreadPoolExecutor(
      2,
      4,
      30,
      TimeUnit.SECONDS,
      new ArrayBlockingQueue<Runnable>(8),
      new ThreadFactory() {
        public Thread newThread(Runnable task) {
          Thread thread = new Thread(task, "JiME-memory-audio");
          // Daemon threads do not keep the process alive on their own.
          thread.setDaemon(true);
          return thread;
        }
      },
      new ThreadPoolExecutor.AbortPolicy()
  );

  private static Context context;
  private static Activity activity;
  private static File stateFile;
  private static String origin;
  private static String accessKey;
  private static String protocolVersion;
  private static String machine;
  private static String prefix = "";
  private static volatile boolean paused;
  private static volatile boolean ready;
  private static volatile String installToken;
  private static volatile long lastLicenseAt;
  /**
   * Incremented on every cache clear. audio() compares it before and after a download so that a
   * download which overlapped a clear is not put back into the cache.
   */
  private static volatile long lowMemorySequence;
  private static String licensedToken;
  /**
   * Number of days a previous license stays valid without a connection. It starts at 7 and is
   * replaced by the restored cache or by the server's "prazo" value.
   */
  private static volatile int offlineDays = 7;

  private static String status = "Conectando narração";
  /**
   * The whole reference is swapped to a new unmodifiable set, so other threads never see a
   * half-built catalog.
   */
  private static volatile Set<String> catalog = Collections.emptySet();
  private static MediaPlayer player;
  private static boolean audioPlaying;
  private static String audioName = "";
  private static double audioDuration;

  private static int noticeTick;
  private static volatile String pendingNotice = "";
  private static boolean started;
  private static AlertDialog adminDialog;
  private static final Set<String> shownNotices = new HashSet<String>();
  /**
   * Last command sequence acted on. A command runs only when the file's sequence differs, so a
   * file left unchanged is not replayed every tick.
   */
  private static long commandSequence;

  private Bridge() {}

  /**
   * A repeated call only refreshes activity; the started flag keeps the threads, server socket and
   * poll from being created twice.
   */
  public static synchronized void start(Activity owner) {
    activity = owner;
    if (started) return;
    started = true;
    context = owner.getApplicationContext();
    stateFile = new File(context.getFilesDir(), "jime-runtime.json");

    Updater.readInstalledRelease(context);
    Modules.start(owner);
    // Removes a command file left from an earlier run. commandSequence starts at 0, so a leftover
    // file with a nonzero sequence would otherwise be played at once.
    new File(context.getFilesDir(), "jime-command.json").delete();

    try {
      // The config is capped at 8192 bytes. A missing "url" or "key" throws into the outer catch,
      // which marks narration unavailable and leaves prefix empty.
      JSONObject config = new JSONObject(
          new String(readAll(context.getAssets().open("jime-cloud.json"), 8192), "UTF-8"));
      origin = config.getString("url");
      accessKey = config.getString("key");
      Updater.start(owner, origin);
      CloudSaves.start(owner);
      Community.start(owner);
      protocolVersion = config.optString("protocolVersion", "0.16.2");

      // Combines the platform's ANDROID_ID with the package name and hashes the result with
      // SHA-256, giving 64 hex characters. This value is sent as X-Maquina and in the registration
      // body.
      String stable = "jornadas|android:" + Settings.Secure.getString(
          context.getContentResolver(),
          Settings.Secure.ANDROID_ID
      ) + ":" + context.getPackageName();
      machine = hex(sha(stable.getBytes("UTF-8")));

      SharedPreferences values = context.getSharedPreferences("jime_narration", Context.MODE_PRIVATE);
      installToken = values.getString("installation", null);
      // A non-null result holds [last license time in ms, offline days], which lets cached modules
      // work before the first network check finishes.
      long[] offline = Modules.restoreCachedLicenses(
          installToken,
          Updater.version(),
          protocolVersion,
          System.currentTimeMillis()
      );
      if (offline != null) {
        lastLicenseAt = offline[0];
        offlineDays = (int) offline[1];
        licensedToken = installToken;
        status = "Módulos autorizados no prazo offline";
        writeState();
      }
      // Sets the voiceover preferences to 1 in the other preferences file only once. The flag
      // stored afterwards stops later starts from overwriting a choice the user changed.
      if (!values.getBoolean("voice-default-set", false)) {
        context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE)
            .edit()
            .putInt("PREF_VOICEOVER", 1)
            .putInt("PREF_ENGLISH_VOICEOVER", 1)
            .commit();
        values.edit().putBoolean("voice-default-set", true).commit();
      }

      final ServerSocket socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
      prefix = "http://127.0.0.1:" + socket.getLocalPort() + "/"
          + UUID.randomUUID().toString().replace("-", "") + "/";
      writeState();

      Thread loopback = new Thread(
          new Runnable() {
            public void run() {
              // An IOException from accept or setSoTimeout ends the loop and the thread; there is
              // no restart.
              while (!socket.isClosed()) {
                final Socket client;
                try {
                  client = socket.accept();
                  // A 10 s read timeout stops a stalled client from holding a worker thread
                  // indefinitely.
                  client.setSoTimeout(10000);
                  try {
                    workers.execute(new Runnable() {
                      public void run() {
                        serve(client);
                      }
                    });
                  } catch (RejectedExecutionException busy) {
                    try {
                      client.close();
                    } catch (IOException ignored) {
                    }
                  }
                } catch (IOException stopped) {
                  Log.w(TAG, "Memory server stopped");
                  return;
                }
              }
            }
          },
          "JiME-loopback"
      );
      loopback.setDaemon(true);
      loopback.start();

      Thread licensing = new Thread(
          new Runnable() {
            public void run() {
              while (true) {
                // After a successful connect the thread waits 30 minutes (1,800,000 ms); after a
                // failure it retries in 30 s. An interrupt ends the thread.
                long wait = connect() ? 1800000L : 30000L;
                try {
                  Thread.sleep(wait);
                } catch (InterruptedException stop) {
                  return;
                }
              }
            }
          },
          "JiME-license"
      );
      licensing.setDaemon(true);
      licensing.start();

      // The native library is loaded on the main thread 8.5 s after start. A failure is only
      // logged, and the rest of the bridge keeps running.
      main.postDelayed(new Runnable() {
        public void run() {
          try {
            Log.i(TAG, "Loading narration integration");
            System.loadLibrary("jime_native");
            Log.i(TAG, "Narration integration loaded");
          } catch (Throwable unavailable) {
            Log.e(
                TAG,
                "Integration unavailable: "
                    + unavailable.getClass().getSimpleName()
                    + ": "
                    + unavailable.getMessage()
            );
          }
        }
      }, 8500L);
    } catch (Throwable failure) {
      status = "Narração indisponível";
      ready = false;
      writeState();
      Log.e(TAG, "Narration bootstrap: " + failure.getClass().getSimpleName());
    }

    // The poll is scheduled even when the bootstrap failed, so module, save and updater polling
    // still run; it then reposts itself every 100 ms.
    main.post(commandPoll);
  }

  /**
   * Marks the bridge paused before stopping playback, so playAudio and onPrepared refuse to start
   * audio while the activity is in the background.
   */
  public static void pause() {
    paused = true;
    Updater.foreground(false);
    stopAudio();
    writeState();
  }

  public static void resume() {
    paused = false;
    Updater.foreground(true);
    writeState();
  }

  /**
   * The sequence is incremented and the byte count reset under the same lock as the clear. Any
   * audio() download already in flight then sees a different sequence and skips its cache insert.
   */
  public static void lowMemory() {
    synchronized (cache) {
      ++lowMemorySequence;
      cache.clear();
      cacheBytes = 0;
    }
    writeState();
    Log.i(TAG, "Audio memory cache released");
  }

  private static long testSequence;
  private static String testName = "";

  /**
   * Runs on the main looper. The command file is capped at 4096 bytes, and a parse or read error
   * is ignored so the next tick simply retries.
   */
  private static final Runnable commandPoll = new Runnable() {
    public void run() {
      Modules.poll(paused);
      try {
        File command = new File(context.getFilesDir(), "jime-command.json");
        if (command.isFile()) {
          JSONObject value = new JSONObject(new String(readAll(new FileInputStream(command), 4096), "UTF-8"));
          long sequence = value.optLong("sequence", 0);
          if (sequence != commandSequence) {
            commandSequence = sequence;
            // A "play" command carries a name, a volume (default 1.0), a map flag and a slot; a
            // "stop" command needs only its action.
            if ("play".equals(value.optString("action"))) {
              playAudio(
                  value.optString("name"),
                  (float) value.optDouble("volume", 1.0),
                  value.optBoolean("map", false),
                  value.optString("slot")
              );
            } else if ("stop".equals(value.optString("action"))) {
              stopAudio();
            }
          }
        }
      } catch (Exception ignored) {
      }
      CloudSaves.poll(paused);
      // Every 10th tick, roughly once a second, a pending notice is shown and the updater is
      // polled.
      if (++noticeTick >= 10) {
        noticeTick = 0;
        showAdminNotice();
        // The updater may show UI only on the title screen, with no module modal open and no admin
        // dialog showing.
        Updater.poll(activity, titleScreen() && !Modules.modal() && (adminDialog == null || !adminDialog.isShowing()));
      }
      main.postDelayed(this, 100L);
    }
  };

  /**
   * Shows each distinct message at most once per process. A message joins shownNotices only after
   * show() succeeds, so a failed attempt is retried on a later tick.
   */
  private static void showAdminNotice() {
    final String message = pendingNotice;
    if (paused || Modules.modal() || activity == null || activity.isFinishing() || message.length() == 0 || shownNotices.contains(message)) return;
    if (adminDialog != null && adminDialog.isShowing()) return;
    try {
      if (!titleScreen()) return;
      // Turns literal backslash-n sequences into real line breaks and strips the [i] and [b]
      // markup tags.
      String clean = message.replace("\\n", "\n")
          .replace("[i]", "").replace("[/i]", "").replace("[b]", "").replace("[/b]", "");
      adminDialog = new AlertDialog.Builder(activity)
          .setTitle("Jornadas — Narração")
          .setMessage(clean)
          .setPositiveButton("Entendi", null)
          .show();
      shownNotices.add(message);
    } catch (Exception ignored) {
    }
  }

  /**
   * Returns true only when the heartbeat file says titleScreen and its "time" in seconds is within
   * 3 s of now. For example, time 1000 with a current time of 1004 gives 4 > 3, so the result is
   * false. A missing or unreadable file also gives false.
   */
  private static boolean titleScreen() {
    if (paused || context == null) return false;
    try {
      JSONObject heartbeat = new JSONObject(new String(readAll(new FileInputStream(
          new File(context.getFilesDir(), "jime-heartbeat.json")), 4096), "UTF-8"));
      return heartbeat.optBoolean("titleScreen", false)
          && Math.abs(System.currentTimeMillis() / 1000L - heartbeat.optLong("time", 0)) <= 3L;
    } catch (Exception ignored) {
      return false;
    }
  }

  private static long cacheBytes;

  /**
   * The field is cleared before release, so the listeners of the released player see player !=
   * themselves and do nothing.
   */
  private static void stopAudio() {
    MediaPlayer doomed = player;
    player = null;
    audioPlaying = false;
    audioMap = false;
    if (doomed != null) {
      try {
        doomed.release();
      } catch (Exception ignored) {
      }
    }
    writeState();
  }

  /**
   * Stops only map narration whose type the policy no longer permits; other audio keeps playing.
   */
  static void narrationOptionsChanged() {
    if (audioMap && !NarrationPolicy.permitsType(audioName)) stopAudio();
    writeState();
  }

  private static boolean audioMap;

  private static void playAudio(final String name, final float volume) {
    playAudio(name, volume, false, "");
  }

  /**
   * Does nothing unless the bridge is ready, not paused, name + ".ogg" is in the catalog and, for
   * map audio, the policy allows this name in this slot.
   */
  private static void playAudio(
      final String name,
      final float volume,
      final boolean map,
      final String slot
  ) {
    if (!ready || paused
        || !catalog.contains(name + ".ogg")
        || map && !NarrationPolicy.allowed(name, slot)) {
      return;
    }
    // The policy generation is captured before the asynchronous prepare, so onPrepared can tell
    // whether the policy changed meanwhile.
    final long epoch = NarrationPolicy.generation();
    stopAudio();
    audioName = name;
    audioDuration = 0;
    audioMap = map;
    try {
      final MediaPlayer next = new MediaPlayer();
      player = next;
      next.setAudioStreamType(AudioManager.STREAM_MUSIC);
      // Clamps the gain to the range 0 to 1; for example, 1.5 becomes 1 and -0.2 becomes 0.
      float gain = Math.max(0f, Math.min(1f, volume));
      next.setVolume(gain, gain);
      next.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer prepared) {
          // player != prepared means a newer playAudio or a stopAudio replaced this player. Only a
          // player that is still current is stopped, so a newer one is never stopped by mistake.
          if (player != prepared || paused || !ready
              || map && (epoch != NarrationPolicy.generation() || !NarrationPolicy.allowed(name, slot))) {
            if (player == prepared) stopAudio();
            return;
          }
          try {
            audioDuration = prepared.getDuration() / 1000.0;
            prepared.start();
            // ready and paused can change from other threads between prepare and start, so they
            // are checked again after start().
            if (!ready || paused) {
              if (player == prepared) stopAudio();
              return;
            }
            audioPlaying = true;
            if (map) NarrationPolicy.started(name, slot, epoch);
            writeState();
            Log.i(TAG, "Playing RAM narration: " + name + "; seconds=" + audioDuration);
          } catch (Exception failure) {
            if (player == prepared) stopAudio();
            Log.w(TAG, "Could not start RAM narration: " + failure.getClass().getSimpleName());
          }
        }
      });
      next.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer finished) {
          if (player == finished) {
            stopAudio();
            Log.i(TAG, "Narration completed; decoder released");
          }
        }
      });
      next.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer failed, int what, int extra) {
          if (player == failed) stopAudio();
          Log.w(TAG, "Memory audio error: " + what + "/" + extra);
          // Returning true marks the error as handled, so MediaPlayer does not also call the
          // completion listener.
          return true;
        }
      });
      // The data source is the loopback URL, so the decoder pulls bytes through serve and audio()
      // and the audio file is never written to storage.
      next.setDataSource(prefix + name + ".ogg");
      next.prepareAsync();
    } catch (Exception failure) {
      stopAudio();
      Log.e(TAG, "Memory playback: " + failure.getClass().getSimpleName());
    }
  }

  /**
   * Serializes license checks, so the licensing thread and refreshModules never run connectLocked
   * at the same time.
   */
  private static boolean connect() {
    synchronized (connectionLock) {
      return connectLocked();
    }
  }

  private static boolean connectLocked() {
    try {
      if (installToken == null) register();
      Map<String, String> historias = null;
      Map<String, String> ferramentas = null;
      // Makes at most two attempts. A 401 on the first attempt revokes access, discards the token,
      // registers a new installation and retries once; any other HTTP failure, or a second 401,
      // goes to the outer catch.
      for (int attempt = 0; attempt < 2; attempt++) {
        String requestToken = installToken;
        String authorizedToken = licensedToken;
        // If the token licensed last time differs from the current one, access is revoked before
        // the new token is licensed.
        if (authorizedToken != null && !authorizedToken.equals(requestToken)) {
          revoke("Reconectando os módulos");
        }
        licensedToken = requestToken;
        try {
          historias = moduleLicense("historias");
          Modules.license(historias, Updater.version(), protocolVersion);
          // A missing "prazo" counts as "7", a non-numeric one as 0, and the value is clamped to 0
          // to 3650; for example, "10000" becomes 3650. Taking the minimum means the window can
          // only shrink until the final assignment further down.
          int prazo = Math.max(
              0,
              Math.min(3650, number(historias.get("prazo") == null ? "7" : historias.get("prazo")))
          );
          offlineDays = Math.min(offlineDays, prazo);
          Modules.updateCachedPrimary(historias, requestToken, prazo);
          if (!Modules.mediaEnabled()) {
            ready = false;
            lowMemory();
            main.post(new Runnable() {
              public void run() {
                if (!ready) stopAudio();
              }
            });
          }
          if (!Modules.installationAuthorized()) {
            revoke("Instalação bloqueada pelo administrador");
            return false;
          }
          ferramentas = moduleLicense("ferramentas");
          // This is a null-safe comparison. If registration changed the token while modules were
          // being checked, the result is thrown away.
          if (!(requestToken == null ? installToken == null : requestToken.equals(installToken))) {
            revoke("Reconectando os módulos");
            throw new IOException("Installation changed while checking modules");
          }
          Modules.ferramentasLicense(ferramentas, Updater.version(), protocolVersion);
          break;
        } catch (HttpFailure rejected) {
          if (rejected.code == 401 && attempt == 0) {
            revoke("Reconectando os módulos");
            installToken = null;
            register();
          } else {
            throw rejected;
          }
        }
      }
      // Ensures that both licenses were received before their fields are used.
      if (historias == null || ferramentas == null) {
        throw new IOException("Incomplete module license");
      }

      if (!Modules.installationAuthorized()) {
        revoke("Instalação bloqueada pelo administrador");
        return false;
      }

      String historiasNotice = historias.get("mensagem");
      String ferramentasNotice = ferramentas.get("mensagem");
      // Combines the two notices with a line break, skipping the second one when it is empty or
      // identical to the first.
      pendingNotice = historiasNotice == null ? "" : historiasNotice;
      if (ferramentasNotice != null && ferramentasNotice.length() > 0
          && !ferramentasNotice.equals(pendingNotice)) {
        pendingNotice = pendingNotice + (pendingNotice.length() > 0 ? "\n" : "") + ferramentasNotice;
      }
      offlineDays = Math.max(
          0,
          Math.min(3650, number(historias.get("prazo") == null ? "7" : historias.get("prazo")))
      );
      lastLicenseAt = System.currentTimeMillis();
      Modules.cacheLicenses(
          historias,
          ferramentas,
          installToken,
          lastLicenseAt,
          offlineDays
      );

      // A catalog failure aborts the whole connect through the outer catch; a descriptions failure
      // is only logged.
      Modules.catalog(text("GET", "/api/biblioteca?estado=1", null));
      try {
        Modules.descriptions(text("GET", "/api/modulos", null));
      } catch (Exception ignored) {
        Log.w(TAG, "Module descriptions unavailable; keeping cached catalog text");
      }
      // The audio index is fetched only when media is authorized. Each line is kept only if it
      // ends in .ogg and contains no slash or backslash, so a name cannot reach another path. An
      // empty index leaves the catalog empty, so ready becomes false.
      String index = Modules.mediaAuthorized()
          ? text("GET", "/a", null)
          : "";
      Set<String> found = new HashSet<String>();
      for (String line : index.split("\n")) {
        String file = line.trim();
        if (file.endsWith(".ogg") && file.indexOf('/') < 0 && file.indexOf('\\') < 0) found.add(file);
      }
      // Locks the same monitor as writeState and start, so catalog, ready, status and the written
      // state change together.
      synchronized (Bridge.class) {
        catalog = Collections.unmodifiableSet(found);
        ready = Modules.mediaEnabled() && !catalog.isEmpty();
        status = ready
            ? "Narração conectada"
            : "Narração desativada";
        writeState();
        if (!ready) {
          lowMemory();
          main.post(new Runnable() {
            public void run() {
              if (!ready) stopAudio();
            }
          });
        }
      }
      if (!Modules.authorized()) {
        if (pendingNotice.length() == 0) pendingNotice =
            "Os módulos deste dispositivo foram desativados ou precisam de uma atualização.";
        return false;
      }
      Log.i(TAG, "VPS ready: " + catalog.size() + " OGG files; RAM-only audio");
      return true;
    } catch (Exception failure) {
      // 401 and 403 always revoke. Otherwise access survives if modules are still authorized and
      // the last license is no older than offlineDays × 86,400,000 ms; for example, 7 days is
      // 604,800,000 ms.
      boolean rejected = failure instanceof HttpFailure
          && (((HttpFailure) failure).code == 401 || ((HttpFailure) failure).code == 403);
      boolean offline = Modules.authorized()
          && offlineDays > 0
          && lastLicenseAt > 0
          && System.currentTimeMillis() - lastLicenseAt <= offlineDays * 86400000L;
      if (rejected || !offline) {
        revoke("Sem conexão com os módulos");
        if (pendingNotice.length() == 0) {
          pendingNotice = rejected
              ? "O servidor não autorizou este dispositivo."
              : "Conecte este dispositivo à internet para liberar novamente os módulos.";
        }
      } else {
        status = "Conexão temporariamente indisponível";
        writeState();
      }
      Log.w(TAG, "VPS unavailable: " + failure.getClass().getSimpleName());
      return false;
    }
  }

  /**
   * The query sends the module name, the protocol version and the installed editions. The
   * key=value reply is parsed by parseText.
   */
  private static Map<String, String> moduleLicense(String module) throws Exception {
    return parseText(text(
        "GET",
        "/api/licenca?mod=" + module
            + "&edicao=biblioteca&versao=" + protocolVersion
            + "&modulos=" + Modules.installedEditions(),
        null));
  }

  /**
   * Clears ready and the cache at once. Stopping the player is posted to the main thread, and
   * ready is checked again there in case a reconnect restored it in the meantime.
   */
  private static void revoke(String reason) {
    Modules.revoke();
    ready = false;
    status = reason;
    lowMemory();
    writeState();
    main.post(new Runnable() {
      public void run() {
        if (!ready) stopAudio();
      }
    });
  }

  /**
   * Recomputes ready with the same rule connectLocked uses and stops any audio playing when it
   * turns false.
   */
  static void modulesChanged() {
    ready = Modules.mediaEnabled() && !catalog.isEmpty();
    if (!ready) stopAudio();
    writeState();
  }

  /**
   * Each call starts a new thread; connectionLock makes it wait behind a check that is already
   * running.
   */
  static void refreshModules() {
    new Thread(new Runnable() {
      public void run() {
        connect();
      }
    }, "JiME-modules-refresh").start();
  }

  /**
   * Line breaks are replaced by spaces so the device name cannot add lines to the line-based
   * registration body.
   */
  private static String deviceName() {
    return (Build.MANUFACTURER + " " + Build.MODEL).replace('\n', ' ').replace('\r', ' ').trim();
  }

  /**
   * The body is made of key=value lines. A reply is accepted only if it is 20 to 256 characters
   * long on one line; the token is then stored in preferences and reused on later starts.
   */
  private static void register() throws Exception {
    String body = "mod=historias\nedicao=biblioteca\nversao=" + protocolVersion
        + "\nmaquina=" + machine
        + "\nsteam=\nplataforma=android\ndispositivo=" + deviceName()
        + "\nandroid=" + Build.VERSION.RELEASE
        + "\nversao_app=" + Updater.version();
    String token = text("POST", "/api/instalacao", body).trim();
    if (token.length() < 20 || token.length() > 256 || token.indexOf('\n') >= 0) {
      throw new IOException("Invalid installation response");
    }
    installToken = token;
    context.getSharedPreferences("jime_narration", Context.MODE_PRIVATE).edit()
        .putString("installation", token).commit();
    Log.i(TAG, "Android test installation registered");
  }

  private static Response request(
      String method,
      String path,
      String token,
      int limit
  ) throws Exception {
    return requestBytes(
        method,
        path,
        token == null ? null : token.getBytes("UTF-8"),
        limit,
        null,
        "text/plain; charset=utf-8"
    );
  }

  /**
   * Requires an https origin, does not follow redirects and sets 15 s connect and 30 s read
   * timeouts. Any status outside 200–299 throws HttpFailure with that status. The Response records
   * whether X-Cifra is "1" and which installation token was sent, because the decode step uses
   * that token.
   */
  private static Response requestBytes(
      String method,
      String path,
      byte[] body,
      int limit,
      String device,
      String contentType
  ) throws Exception {
    URL url = new URL(origin + path);
    if (!"https".equals(url.getProtocol())) throw new IOException("HTTPS required");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(30000);
    connection.setUseCaches(false);
    connection.setRequestMethod(method);
    connection.setRequestProperty("X-Chave", accessKey);
    String installation = installToken;
    if (installation != null) connection.setRequestProperty("X-Instalacao", installation);
    if (device != null && device.length() > 0) connection.setRequestProperty("X-Token", device);
    connection.setRequestProperty("X-Plataforma", "android");
    connection.setRequestProperty("X-Dispositivo", URLEncoder.encode(deviceName(), "UTF-8"));
    connection.setRequestProperty("X-Android", Build.VERSION.RELEASE);
    connection.setRequestProperty("X-Versao-App", Updater.version());
    if (machine != null) connection.setRequestProperty("X-Maquina", machine);
    try {
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream output = connection.getOutputStream();
        try {
          output.write(body);
        } finally {
          output.close();
        }
      }
      int status = connection.getResponseCode();
      if (status < 200 || status >= 300) throw new HttpFailure(status);
      return new Response(
          readAll(connection.getInputStream(), limit),
          "1".equals(connection.getHeaderField("X-Cifra")),
          installation
      );
    } finally {
      connection.disconnect();
    }
  }

  /**
   * The cloud-save twin of communityRequest: the session token goes out as X-Token and the body
   * as JSON.
   */
  static byte[] cloudRequest(
      String method,
      String path,
      byte[] body,
      String token,
      int limit) throws Exception {
    return requestBytes(method, path, body, limit, token, "application/json; charset=utf-8").bytes;
  }

  /**
   * The path must match the allowed community endpoints, and limit must be between 1 byte and 32
   * MiB. The path is resolved against origin and must stay https on the same host. Without an
   * installation token it fails with status 503.
   */
  static CommunityPacks.Reply communityRequest(
      String method,
      String path,
      byte[] body,
      String token,
      int limit
  ) throws Exception {
    if (path == null
        || !path.matches("/api/comunidade/game/(?:login|logout|plan|observed|ack|contents/[a-f0-9]{32}/[1-9][0-9]{0,8}/pack)")
        || limit < 1 || limit > CommunityPacks.MAX_REPLY) {
      throw new IOException("Endereço da Comunidade inválido.");
    }
    String installation = installToken;
    if (installation == null || installation.length() == 0) {
      throw new Community.Failure(503, "Aguarde a conexão dos mods e tente novamente.");
    }
    URL source = new URL(origin);
    URL url = new URL(source, path);
    if (!"https".equals(url.getProtocol()) || !source.getHost().equalsIgnoreCase(url.getHost())) {
      throw new IOException("Endereço da Comunidade inválido.");
    }
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(30000);
    connection.setUseCaches(false);
    connection.setRequestMethod(method);
    connection.setRequestProperty("X-Chave", accessKey);
    connection.setRequestProperty("X-Instalacao", installation);
    connection.setRequestProperty("X-Plataforma", "android");
    connection.setRequestProperty("X-Versao-App", Updater.version());
    connection.setRequestProperty("X-Dispositivo", URLEncoder.encode(deviceName(), "UTF-8"));
    connection.setRequestProperty("User-Agent", "JiMEComunidade/0.4i Android");
    if (token != null && token.length() > 0) {
      connection.setRequestProperty("Authorization", "Bearer " + token);
    }
    try {
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream output = connection.getOutputStream();
        try {
          output.write(body);
        } finally {
          output.close();
        }
      }
      int status = connection.getResponseCode();
      // Reads up to 64 KiB of the error body and uses its "erro" field as the message when it can
      // be parsed; otherwise the default Portuguese message is kept.
      if (status < 200 || status >= 300) {
        String message = "Não foi possível conectar à Comunidade.";
        InputStream errors = connection.getErrorStream();
        if (errors != null) {
          try {
            message = CommunityPacks.object(CommunityPacks.read(errors, 64 * 1024))
                .optString("erro", message);
          } catch (Exception ignored) {
          } finally {
            errors.close();
          }
        }
        throw new Community.Failure(status, message);
      }
      InputStream payload = connection.getInputStream();
      try {
        // The reply carries the body, capped at limit, together with the server's X-Content-SHA256
        // header, so the caller can check the content.
        return new CommunityPacks.Reply(
            readAll(payload, limit),
            connection.getHeaderField("X-Content-SHA256"));
      } finally {
        payload.close();
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Responses are capped at 2 MiB. The decode step gets the installation token used for the
   * request and the text after the last '/' of the path; for example, "/api/modulos" gives
   * "modulos".
   */
  private static String text(String method, String path, String token) throws Exception {
    Response response = request(method, path, token, 2 * 1024 * 1024);
    byte[] plain = response.bytes;
    // Decrypts in place
    if (response.cipher) WireCipher.decode(
        plain,
        response.token,
        path.substring(path.lastIndexOf('/') + 1)
    );
    return new String(plain, "UTF-8");
  }

  /**
   * A cache hit returns the cached array itself. On a miss the name is URL-encoded with spaces as
   * %20, then downloaded and decoded.
   */
  private static byte[] audio(String name) throws Exception {
    if (!ready) throw new IOException("Not authorized or not connected");
    if (!catalog.contains(name)) throw new FileNotFoundException();
    long epoch;
    synchronized (cache) {
      epoch = lowMemorySequence;
      byte[] cached = cache.get(name);
      if (cached != null) return cached;
    }
    Response response = request(
        "GET",
        "/a/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"),
        null,
        MAX_AUDIO
    );
    byte[] bytes = response.bytes;
    if (response.cipher) WireCipher.decode(bytes, response.token, name);
    // Every Ogg stream starts with the capture pattern "OggS", so any other content is rejected
    // before it reaches the cache or the player.
    if (bytes.length < 4 || bytes[0] != 'O' || bytes[1] != 'g' || bytes[2] != 'g' || bytes[3] != 'S') {
      throw new IOException("Invalid OGG");
    }
    // Authorization may have been revoked during the download, so it is checked again before the
    // bytes are returned or cached.
    if (!ready || !catalog.contains(name)) throw new IOException("Authorization changed");
    synchronized (cache) {
      // Bytes are cached only if no clear happened since the epoch was read. Eviction removes
      // entries from the least recently used end until the total is back within MAX_CACHE; a
      // single file cannot exceed that limit, because MAX_AUDIO is half of MAX_CACHE.
      if (ready && epoch == lowMemorySequence) {
        byte[] old = cache.put(name, bytes);
        if (old != null) cacheBytes -= old.length;
        cacheBytes += bytes.length;
        Iterator<Map.Entry<String, byte[]>> items = cache.entrySet().iterator();
        while (cacheBytes > MAX_CACHE && items.hasNext()) {
          Map.Entry<String, byte[]> first = items.next();
          cacheBytes -= first.getValue().length;
          items.remove();
        }
      }
    }
    Log.i(TAG, "Audio fetched in RAM: " + name + " (" + bytes.length + " bytes)");
    return bytes;
  }

  /**
   * Handles exactly one request per connection. The request line may be at most 2048 characters;
   * methods other than GET and HEAD get 405; headers may total at most 8192 characters; a path
   * outside the prefix gets 403; and a decoded name with a slash or without ".ogg" gets 404. Any
   * exception gets a 503, and the socket is closed in every case.
   */
  static void serve(Socket socket) {
    try {
      BufferedReader input = new BufferedReader(
          new InputStreamReader(socket.getInputStream(), "US-ASCII")
      );
      String line = input.readLine();
      if (line == null || line.length() > 2048) return;
      String[] parts = line.split(" ");
      if (parts.length < 3 || (!"GET".equals(parts[0]) && !"HEAD".equals(parts[0]))) {
        reply(socket, 405, new byte[0], false);
        return;
      }
      int headers = 0;
      while ((line = input.readLine()) != null && line.length() > 0) {
        headers += line.length();
        if (headers > 8192) throw new IOException("Headers too large");
      }
      String expectedPath = new URL(prefix).getPath();
      if (!parts[1].startsWith(expectedPath)) {
        reply(socket, 403, new byte[0], false);
        return;
      }
      String name = URLDecoder.decode(parts[1].substring(expectedPath.length()), "UTF-8");
      if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || !name.endsWith(".ogg")) {
        reply(socket, 404, new byte[0], false);
        return;
      }
      reply(socket, 200, audio(name), "HEAD".equals(parts[0]));
    } catch (Exception failure) {
      try {
        reply(socket, 503, new byte[0], false);
      } catch (IOException ignored) {
      }
      Log.w(TAG, "Audio unavailable: " + failure.getClass().getSimpleName());
    } finally {
      try {
        socket.close();
      } catch (IOException ignored) {
      }
    }
  }

  /**
   * Content-Length always carries the body length, and a HEAD reply omits only the body bytes.
   * Connection: close matches serve closing the socket after each reply.
   */
  private static void reply(
      Socket socket,
      int status,
      byte[] body,
      boolean head
  ) throws IOException {
    OutputStream output = socket.getOutputStream();
    output.write((
        "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
            + "Content-Type: audio/ogg\r\n"
            + "Cache-Control: no-store\r\n"
            + "Connection: close\r\n"
            + "Content-Length: " + body.length + "\r\n\r\n"
    ).getBytes("US-ASCII"));
    if (!head) output.write(body);
    output.flush();
  }

  /**
   * Throws as soon as the running total would exceed max. For example, with max 4096, reads of
   * 4000 and then 200 bytes throw on the second read. The source is closed on every path.
   */
  private static byte[] readAll(InputStream source, int max) throws IOException {
    try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[16384];
      for (int read; (read = source.read(buffer)) != -1; ) {
        if (output.size() + read > max) throw new IOException("Response too large");
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    } finally {
      source.close();
    }
  }

  private static byte[] sha(byte[] bytes) throws Exception {
    return MessageDigest.getInstance("SHA-256").digest(bytes);
  }

  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    for (byte current : bytes) out.append(String.format(Locale.US, "%02x", current & 0xff));
    return out.toString();
  }

  /**
   * Each line is split at its first '=', so "a=b=c" maps a to "b=c". Lines without '=' or starting
   * with '=' are skipped, and a repeated key keeps its last value.
   */
  private static Map<String, String> parseText(String text) {
    Map<String, String> values = new HashMap<String, String>();
    for (String line : text.split("\n")) {
      int separator = line.indexOf('=');
      if (separator > 0) values.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
    }
    return values;
  }

  private static boolean older(String current, String published) {
    if (published == null || published.length() == 0) return false;
    String[] left = current.split("\\.");
    String[] right = published.split("\\.");
    for (int i = 0; i < Math.max(left.length, right.length); i++) {
      int a = i < left.length ? number(left[i]) : 0;
      int b = i < right.length ? number(right[i]) : 0;
      if (a != b) return a < b;
    }
    return false;
  }

  /**
   * Non-numeric text, and null, both give 0.
   */
  private static int number(String value) {
    try {
      return Integer.parseInt(value);
    } catch (Exception ignored) {
      return 0;
    }
  }

  /**
   * Writes the JSON to a .tmp file and then renames it over the state file, so readers see either
   * the old content or the new content in full. If the rename fails, the temporary file is deleted
   * and the previous file stays.
   */
  private static synchronized void writeState() {
    if (stateFile == null) return;
    try {
      JSONObject value = new JSONObject();
      value.put("ready", ready);
      value.put("prefix", prefix);
      value.put("audioName", audioName);
      value.put("audioPlaying", audioPlaying);
      value.put("audioDuration", audioDuration);
      value.put("narrationVoice", NarrationPolicy.voice());
      value.put("files", new JSONArray(catalog));
      Modules.state(value);
      value.put("paused", paused);
      value.put("status", status);
      value.put("testSequence", testSequence);
      value.put("testName", testName);
      value.put("lowMemorySequence", lowMemorySequence);
      File temp = new File(stateFile.getParentFile(), stateFile.getName() + ".tmp");
      FileOutputStream output = new FileOutputStream(temp);
      try {
        output.write(value.toString().getBytes("UTF-8"));
      } finally {
        output.close();
      }
      if (!temp.renameTo(stateFile)) temp.delete();
    } catch (Exception ignored) {
      Log.w(TAG, "Could not update runtime state");
    }
  }

  /**
   * Carries the HTTP status, so connectLocked can treat 401 and 403 differently from other
   * failures.
   */
  static final class HttpFailure extends IOException {
    private static final long serialVersionUID = 1L;
    final int code;
    HttpFailure(int code) { super("HTTP " + code); this.code = code; }
  }

  /**
   * Holds the body, the X-Cifra flag and the installation token sent with the request, which are
   * the three inputs the decode step needs.
   */
  private static final class Response {
    final byte[] bytes;
    final boolean cipher;
    final String token;
    Response(byte[] bytes, boolean cipher, String token) {
      this.bytes = bytes;
      this.cipher = cipher;
      this.token = token;
    }
  }
}
