/*
 * Coordinates cloud storage of campaigns for a signed-in player. start loads the saved account,
 * sets up file paths and writes the save root. poll, limited to once per 400 ms, reads save and
 * delete event files into pending sets, and queue copies those sets to run a sync on the single
 * worker thread. Shared state is the generation counter: start, login, logout and a 401 failure
 * raise it, and every worker task compares its captured value before touching shared fields. start
 * must run first because activity, prefs and root are only set there.
 */
package org.zaldeno.narration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Orquestra o armazenamento de campanhas de um jogador autenticado.
 */
public final class CloudSaves {
  private static final String TAG = "JiMECloud";
  /**
   * Carries work from the worker thread back to the main looper, where dialogs and the pending
   * sets are touched.
   */
  static final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread runs each submitted login, sync, claim and logout task one after another, so
   * two worker tasks never overlap; the daemon flag keeps it from holding the process open.
   */
  static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
    public Thread newThread(Runnable task) {
      Thread thread = new Thread(task, "JiME-cloud-saves");
      thread.setDaemon(true);
      return thread;
    }
  });
  /**
   * Tasks capture this value and apply results only if it is unchanged. Example: a sync started at
   * generation 3 that ends after logout raised it to 4 leaves lastResult and status as they are.
   */
  static volatile long generation;
  /**
   * Set while a sync or resolve task is scheduled, so queue and resolve return instead of starting
   * a second one.
   */
  static volatile boolean syncing;
  /**
   * Empty user and token mean signed out; signedIn also checks their format.
   */
  static volatile String user = "";
  static volatile String token = "";
  /**
   * Written from both threads and shown in the account dialog by refreshStatus.
   */
  static volatile String status = "Entre na sua conta para sincronizar campanhas.";

  /**
   * Assigned in start; fail and the logout path dereference it, so they must not run before start.
   */
  static SharedPreferences prefs;
  private static Activity activity;
  private static File root;
  private static File marks;
  /**
   * Last consumed sequence numbers of the save and delete event files. A file is acted on only
   * when its sequence is higher, so rereading an unchanged file does nothing, and a missing or
   * zero sequence is ignored.
   */
  private static long saveSequence;
  private static long deleteSequence;
  /**
   * Wall-clock time of the last event read, used to throttle poll.
   */
  private static long lastPoll;
  private static long nextAuto;
  private static boolean wasSafe;
  /**
   * Insertion-ordered and free of duplicates: saving the same GUID twice keeps its first position,
   * while pendingSlots holds the latest slot for it.
   */
  static final Set<String> pendingSaves = new LinkedHashSet<String>();
  static final Set<String> pendingDeletes = new LinkedHashSet<String>();
  static final Map<String, Integer> pendingSlots = new HashMap<String, Integer>();
  /**
   * Result of the last sync in the current generation; conflicts reads its conflict list.
   */
  static volatile CloudSaveStore.Result lastResult = new CloudSaveStore.Result();
  /**
   * Updated by refreshStatus only while a dialog is showing.
   */
  private static TextView accountStatus;
  private static AlertDialog dialog;

  private CloudSaves() {}

  static void start(Activity owner) {
    activity = owner;
    prefs = owner.getSharedPreferences("jime_cloud_account", Activity.MODE_PRIVATE);
    user = prefs.getString("user", "");
    token = prefs.getString("token", "");
    // Raising the generation makes any task left from an earlier start discard its results.
    generation++;
    File appFiles = owner.getExternalFilesDir(null);
    // getExternalFilesDir returns null when shared storage is not available; root then stays null
    // and poll returns at once.
    if (appFiles == null) {
      status = "O armazenamento de campanhas não está disponível.";
      return;
    }
    root = new File(appFiles, "SavedGames");
    marks = new File(owner.getFilesDir(), "jime-cloud-marks.json");
    // Removes leftover event files so their sequences are not consumed as new events by
    // readEvents.
    new File(owner.getFilesDir(), "jime-cloud-save.json").delete();
    new File(owner.getFilesDir(), "jime-cloud-delete.json").delete();
    // The save root is stored as a canonical path inside a JSON object, written through atomic so
    // the destination holds either the old or the whole new content.
    try {
      JSONObject nativeState = new JSONObject();
      nativeState.put("saveRoot", root.getCanonicalPath());
      atomic(new File(owner.getFilesDir(), "jime-cloud-native.json"),
          nativeState.toString().getBytes("UTF-8"));
    } catch (Exception ignored) { status = "Não foi possível preparar a sincronização."; }
    if (token.length() > 0) {
      status = "Conta conectada: " + user + ". Aguardando o menu inicial.";
    }
  }

  /**
   * True while the dialog managed by show is visible.
   */
  static boolean modal() {
    return dialog != null && dialog.isShowing();
  }

  private static boolean alive() {
    return activity != null && !activity.isFinishing();
  }

  /**
   * Example: "ana.silva" with a 32-character token passes; "Ana" fails the lowercase pattern and
   * "ab" is under three characters.
   */
  private static boolean signedIn() {
    return user.matches("[a-z0-9._-]{3,24}") && token.length() >= 20;
  }

  /**
   * Sync follows the module licence: the demo or complete Sociedade module enabled and f.nuvem not
   * "0".
   */
  static boolean enabled() {
    return Modules.cloudAllowed();
  }

  /**
   * Reads a file from internal storage with a byte limit and parses it as a JSON object; errors
   * propagate, and each caller catches them and treats the file as having no data.
   */
  private static JSONObject read(String name, int limit) throws Exception {
    File file = new File(activity.getFilesDir(), name);
    return CloudSaveStore.object(CloudSaveStore.read(file, limit));
  }

  /**
   * Writes to a sibling ".tmp" file and renames it over the destination; if the rename fails an
   * IOException is thrown.
   */
  private static void atomic(File destination, byte[] raw) throws Exception {
    File temporary = new File(destination.getParentFile(), destination.getName() + ".tmp");
    CloudSaveStore.write(temporary, raw);
    if (!temporary.renameTo(destination)) {
      throw new IOException("Não foi possível gravar o estado da nuvem.");
    }
  }

  /**
   * Meant to be called often; events are read at most once per 400 ms. Example: calls at t, t+300
   * and t+450 read files at t and t+450 only.
   */
  static void poll(boolean safe) {
    if (!alive() || root == null) return;
    long now = System.currentTimeMillis();
    if (now - lastPoll >= 400L) {
      lastPoll = now;
      readEvents();
    }
  }

  /**
   * The two reads sit in separate try blocks, so a missing or malformed save file does not stop
   * the delete file from being read.
   */
  private static void readEvents() {
    try {
      JSONObject save = read("jime-cloud-save.json", 4096);
      long sequence = save.optLong("sequence", 0L);
      if (sequence > saveSequence) {
        saveSequence = sequence;
        String guid = save.optString("guid", "");
        int slot = save.optInt("index", -1);
        // The variant is recorded for every new save event, before and regardless of the sign-in
        // and GUID checks below.
        File registry = new File(activity.getFilesDir(), "jime-sociedade-variants.json");
        SociedadeVariantRegistry.record(registry, guid, save.optInt("campaignId", -1),
            save.optString("variant", ""));
        // A missing "index" defaults to -1 and is skipped. While enabled() is false, the event is
        // consumed without being queued.
        if (enabled() && signedIn() && CloudSaveStore.GUID.matcher(guid).matches() && slot >= 0) {
          pendingSaves.add(guid);
          pendingSlots.put(guid, slot);
        }
      }
    } catch (Exception ignored) {}
    try {
      JSONObject deletion = read("jime-cloud-delete.json", 4096);
      long sequence = deletion.optLong("sequence", 0L);
      if (sequence > deleteSequence) {
        deleteSequence = sequence;
        String guid = deletion.optString("guid", "");
        // Delete events need only a valid GUID, no slot.
        if (enabled() && signedIn() && CloudSaveStore.GUID.matcher(guid).matches()) {
          pendingDeletes.add(guid);
        }
      }
    } catch (Exception ignored) {}
  }

  /**
   * Module flags are always set; campaign and product lists come from the capabilities file only
   * when it is fresh and ready.
   */
  static CloudSaveStore.Policy policy() {
    CloudSaveStore.Policy policy = new CloudSaveStore.Policy();
    policy.full = Modules.enabled("completa");
    policy.demo = Modules.enabled("demo");
    try {
      JSONObject capabilities = read("jime-cloud-capabilities.json", 16384);
      long now = System.currentTimeMillis() / 1000L;
      // Times are in seconds: "time" 1000 is accepted up to now 1012 and rejected at 1013, leaving
      // ready false.
      if (Math.abs(now - capabilities.optLong("time", 0L)) <= 12L
          && capabilities.optBoolean("ready", false)) {
        JSONArray campaigns = capabilities.getJSONArray("campaigns");
        JSONArray products = capabilities.getJSONArray("products");
        for (int i = 0; i < campaigns.length(); i++) policy.campaigns.add(campaigns.getInt(i));
        for (int i = 0; i < products.length(); i++) policy.products.add(products.getInt(i));
        // ready is set only after both lists have been copied; an exception during the copy
        // returns the policy with ready still false.
        policy.ready = true;
        // A missing "infernal" key counts as true.
        policy.infernal = capabilities.optBoolean("infernal", true);
        return policy;
      }
    } catch (Exception ignored) {}
    return policy;
  }

  /**
   * Binds a CloudSaveStore to the generation, account and token captured when a task was
   * scheduled.
   */
  static CloudSaveStore store(final long gen, final String account, final String session)
      throws Exception {
    CloudSaveStore.Transport transport = new CloudSaveStore.Transport() {
      public byte[] request(String method, String path, byte[] body, int limit) throws Exception {
        // Throws Stale once the generation has moved on or syncing is disabled, aborting the task
        // at its next request.
        if (gen != generation || !enabled()) throw new CloudSaveStore.Stale();
        return Bridge.cloudRequest(method, path, body, session, limit);
      }
    };
    CloudSaveStore.Gate gate = new CloudSaveStore.Gate() {
      public boolean open() {
        // Also requires that the captured account and session still match the current ones.
        return gen == generation && enabled() && account.equals(user) && session.equals(token);
      }
    };
    return new CloudSaveStore(root, marks, account, transport, gate);
  }

  /**
   * The pending sets are plain, unsynchronized collections, so they are copied and cleared here
   * and the worker only sees its copies.
   */
  static void queue(final boolean manual) {
    if (!enabled() || !signedIn() || syncing) return;
    syncing = true;
    status = "Sincronizando campanhas…";
    refreshStatus();
    final long gen = generation;
    final String account = user;
    final String session = token;
    final Map<String, Integer> saves = new LinkedHashMap<String, Integer>();
    for (String guid : pendingSaves) saves.put(guid, pendingSlots.get(guid));
    pendingSaves.clear();
    pendingSlots.clear();
    final Set<String> deletes = new LinkedHashSet<String>(pendingDeletes);
    pendingDeletes.clear();
    worker.execute(new Runnable() {
      public void run() {
        try {
          CloudSaveStore sync = store(gen, account, session);
          if (!saves.isEmpty()) Thread.sleep(700L);
          // Saved slots are claimed first, remote deletions follow, and the full sync runs last.
          for (Map.Entry<String, Integer> save : saves.entrySet()) {
            if (save.getValue() != null) sync.claimSaved(save.getValue(), save.getKey());
          }
          for (String guid : deletes) sync.removeRemote(guid);
          // A manual flag comes from the caller: true after login, claim and conflict resolution.
          CloudSaveStore.Result result = sync.sync(policy(), manual);
          if (gen == generation) {
            lastResult = result;
            status = result.message();
          }
        } catch (Exception error) {
          fail(error, gen);
        } finally {
          // A task from an older generation leaves syncing alone, so it cannot clear the flag of a
          // newer sync.
          if (gen == generation) syncing = false;
          refreshStatus();
        }
      }
    });
  }

  /**
   * Errors from a superseded generation are dropped. A 401 clears the token in memory and in prefs
   * and raises the generation, so other tasks of that session stop; the user name is kept.
   */
  static void fail(Exception error, long gen) {
    if (gen != generation) return;
    if (error instanceof Bridge.HttpFailure
        && ((Bridge.HttpFailure) error).code == 401) {
      token = "";
      prefs.edit().remove("token").commit();
      generation++;
      status = "Sua sessão expirou. Entre novamente na conta.";
      syncing = false;
    } else {
      // Stale, Conflict, Incompatible and HTTP 403 each get their own message, and Incompatible
      // shows the exception text; anything else gets the generic message.
      status = error instanceof CloudSaveStore.Stale
          ? "Sincronização pausada."
          : error instanceof CloudSaveStore.Conflict
              ? "A campanha mudou nos dois dispositivos. Resolva o conflito."
              : error instanceof CloudSaveStore.Incompatible
                  ? error.getMessage()
                  : error instanceof Bridge.HttpFailure
                        && ((Bridge.HttpFailure) error).code == 403
                      ? "Sem permissão para sincronizar esta campanha."
                      : "Não foi possível sincronizar agora. Suas campanhas locais foram preservadas.";
    }
    // Only the exception class name is logged.
    Log.w(TAG, "Cloud sync: " + error.getClass().getSimpleName());
  }

  /**
   * Always posted to the main thread, since callers include the worker.
   */
  private static void refreshStatus() {
    main.post(new Runnable() {
      public void run() {
        if (accountStatus != null && modal()) accountStatus.setText(status);
      }
    });
  }

  /**
   * Replaces any dialog still showing. The dismiss listener clears the reference only if it still
   * points at this alert, so a replaced dialog closing late does not forget the new one.
   */
  private static void show(final AlertDialog alert) {
    if (!alive()) return;
    if (dialog != null && dialog.isShowing()) dialog.dismiss();
    dialog = alert;
    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface dismissed) {
        if (dialog == alert) dialog = null;
      }
    });
    alert.show();
  }

  /**
   * Shows the account panel: the status line, kept current by refreshStatus, and the actions of
   * the signed-out or signed-in state.
   */
  static void showAccount() {
    if (!alive()) return;
    final boolean signed = signedIn();
    accountStatus = new TextView(activity);
    accountStatus.setText(status);
    int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
    accountStatus.setPadding(padding, 8, padding, 4);
    show(new AlertDialog.Builder(activity)
        .setTitle("Minha conta")
        .setView(accountStatus)
        .setItems(signed
            ? new String[] {"Sincronizar agora", "Conflitos", "Enviar campanhas deste aparelho",
                "Sair da conta"}
            : new String[] {"Entrar", "Criar conta", "Abrir o site"},
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                if (!signed) {
                  if (which == 2) openSite();
                  else login(which == 1);
                } else if (which == 0) {
                  queue(true);
                  showAccount();
                } else if (which == 1) conflicts();
                else if (which == 2) claimDialog();
                else logoutDialog();
              }
            })
        .setNegativeButton("Fechar", null)
        .create());
  }

  /**
   * If starting the activity throws, for example when no app handles the view intent, only the
   * status changes.
   */
  private static void openSite() {
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://campanhas.example/conta")));
    } catch (Exception e) { status = "Não foi possível abrir o site."; }
  }

  private static EditText input(LinearLayout root, String hint, boolean password) {
    EditText field = new EditText(activity);
    field.setHint(hint);
    field.setSingleLine(true);
    // Password fields mask input; other fields use the visible-password variation, which shows the
    // text.
    field.setInputType(password
        ? android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        : android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    root.addView(field);
    return field;
  }

  /**
   * Builds the sign-in or registration form; only registration adds the invite field. The neutral
   * button reopens the form in the other mode.
   */
  private static void login(final boolean register) {
    LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    // Horizontal padding is 20 dp converted to pixels; top and bottom are raw pixels.
    int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
    box.setPadding(padding, 8, padding, 4);
    final EditText username = input(box, "Usuário", false);
    final EditText password = input(box, "Senha", true);
    username.setText(user);
    final EditText invite = register ? input(box, "Código de convite", false) : null;
    final CheckBox uploadOld = new CheckBox(activity);
    uploadOld.setText("Enviar também as campanhas locais deste aparelho");
    uploadOld.setChecked(false);
    box.addView(uploadOld);
    show(new AlertDialog.Builder(activity)
        .setTitle(register ? "Criar minha conta" : "Entrar na minha conta")
        .setView(box)
        .setPositiveButton(register ? "Criar conta" : "Entrar",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // The user name is trimmed and lowercased in Locale.US: " Ana.Silva " becomes
                // "ana.silva".
                submitLogin(register,
                    username.getText().toString().trim().toLowerCase(Locale.US),
                    password.getText().toString(),
                    invite == null ? "" : invite.getText().toString().trim(),
                    uploadOld.isChecked());
              }
            })
        .setNegativeButton("Cancelar", null)
        .setNeutralButton(register ? "Já tenho conta" : "Criar conta",
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                login(!register);
              }
            })
        .create());
  }

  /**
   * Invalid input reopens the form in the same mode with a prompt, and the typed password is lost.
   * Valid input raises the generation so running syncs and earlier login attempts stop applying.
   */
  private static void submitLogin(final boolean register, final String account,
      final String password, final String invite, final boolean uploadOld) {
    if (!account.matches("[a-z0-9._-]{3,24}") || password.length() < 1) {
      status = "Informe seu usuário e sua senha.";
      login(register);
      return;
    }
    status = "Entrando na conta…";
    final long gen = ++generation;
    // The interrupted sync's finally will not clear syncing under the new generation, so it is
    // cleared here.
    syncing = false;
    worker.execute(new Runnable() {
      public void run() {
        try {
          JSONObject payload = new JSONObject();
          payload.put("usuario", account);
          payload.put("senha", password);
          payload.put("tipo", "android");
          if (register) payload.put("convite", invite);
          // Sent with an empty session string, since no token exists yet.
          JSONObject result = CloudSaveStore.object(Bridge.cloudRequest("POST",
              register ? "/api/registrar" : "/api/entrar",
              payload.toString().getBytes("UTF-8"), "", 65536));
          String nextUser = result.getString("usuario");
          String nextToken = result.getString("token");
          // Tokens of 20 to 256 characters pass. A 19-character token raises IOException, which
          // reaches the "cannot connect" message below.
          if (!nextUser.matches("[a-z0-9._-]{3,24}") || nextToken.length() < 20
              || nextToken.length() > 256) {
            throw new IOException("Resposta de conta inválida.");
          }
          // Checked after the network call, so a later login or logout wins over this response.
          if (gen != generation || !enabled()) return;
          user = nextUser;
          token = nextToken;
          prefs.edit().putString("user", nextUser).putString("token", nextToken).commit();
          status = "Conta conectada.";
          // claimAll runs on the worker before the main-thread step is posted.
          if (uploadOld) {
            store(gen, nextUser, nextToken).claimAll();
          }
          // Pending events gathered before this login are dropped on the main thread, then a
          // manual sync starts.
          main.post(new Runnable() {
            public void run() {
              if (gen == generation) {
                pendingSaves.clear();
                pendingSlots.clear();
                pendingDeletes.clear();
                queue(true);
                showAccount();
              }
            }
          });
        } catch (Exception error) {
          if (gen != generation) return;
          if (error instanceof Bridge.HttpFailure) {
            int code = ((Bridge.HttpFailure) error).code;
            // HTTP 429 gets the wait message for both modes; other HTTP codes get a mode-specific
            // message.
            status = code == 429
                ? "Muitas tentativas. Aguarde alguns minutos."
                : register
                    ? "Não foi possível criar a conta. Confira os dados e o convite."
                    : "Não foi possível entrar. Confira usuário e senha.";
          } else {
            status = "Não foi possível conectar agora.";
          }
          // authError builds a dialog, so it is posted to the main thread.
          main.post(new Runnable() {
            public void run() { authError(register); }
          });
        }
      }
    });
  }

  /**
   * Shows the current status with a retry button that reopens the form in the same mode.
   */
  static void authError(final boolean register) {
    if (!alive()) return;
    show(new AlertDialog.Builder(activity)
        .setTitle("Minha conta").setMessage(status)
        .setPositiveButton("Tentar novamente", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) { login(register); }
        })
        .setNegativeButton("Fechar", null)
        .create());
  }

  /**
   * On confirm, claims all local campaigns on the worker, then posts a manual sync; failures go to
   * fail.
   */
  private static void claimDialog() {
    show(new AlertDialog.Builder(activity)
        .setTitle("Enviar campanhas deste aparelho?")
        .setMessage("As campanhas locais sem conta serão associadas à sua conta. Se houver versões diferentes na nuvem, você poderá escolher qual continuar.")
        .setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            final long gen = generation;
            final String account = user;
            final String session = token;
            worker.execute(new Runnable() {
              public void run() {
                try {
                  store(gen, account, session).claimAll();
                  main.post(new Runnable() {
                    public void run() { queue(true); }
                  });
                } catch (Exception error) { fail(error, gen); }
              }
            });
          }
        })
        .setNegativeButton("Cancelar", null)
        .create());
  }

  /**
   * Works from a copy of the last result's conflicts. Each label uses the first six characters of
   * the GUID, so "abc123…" becomes "Campanha abc123".
   */
  private static void conflicts() {
    final ArrayList<String> list = new ArrayList<String>(lastResult.conflicts);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    if (list.isEmpty()) {
      builder.setTitle("Conflitos").setMessage("Nenhum conflito pendente.")
          .setPositiveButton("Fechar", null);
    } else {
      String[] labels = new String[list.size()];
      for (int i = 0; i < labels.length; i++) {
        labels[i] = "Campanha " + list.get(i).substring(0, 6);
      }
      builder.setTitle("Escolha a campanha")
          .setItems(labels, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              resolveDialog(list.get(which));
            }
          })
          .setNegativeButton("Voltar", null);
    }
    show(builder.create());
  }

  /**
   * The positive button keeps the local version, the negative one keeps the cloud version, and the
   * neutral one only closes.
   */
  private static void resolveDialog(final String guid) {
    show(new AlertDialog.Builder(activity)
        .setTitle("Qual versão você quer continuar?")
        .setMessage("A campanha mudou neste aparelho e na nuvem. A outra versão será preservada antes de aplicar sua escolha.")
        .setPositiveButton("Deste aparelho", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) { resolve(guid, true); }
        })
        .setNegativeButton("Da nuvem", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) { resolve(guid, false); }
        })
        .setNeutralButton("Decidir depois", null)
        .create());
  }

  private static void resolve(final String guid, final boolean keepLocal) {
    final long gen = generation;
    final String account = user;
    final String session = token;
    // Returns silently if a sync is already scheduled; the choice is not remembered.
    if (syncing) return;
    syncing = true;
    worker.execute(new Runnable() {
      public void run() {
        try {
          CloudSaveStore sync = store(gen, account, session);
          // policy() is called separately for resolve and for the following sync, so each reads
          // the capabilities file again.
          sync.resolve(guid, keepLocal, policy());
          CloudSaveStore.Result result = sync.sync(policy(), true);
          if (gen == generation) {
            lastResult = result;
            status = result.message();
          }
        } catch (Exception error) { fail(error, gen); }
        finally {
          if (gen == generation) syncing = false;
          // showAccount is posted whatever the outcome or generation.
          main.post(new Runnable() {
            public void run() { showAccount(); }
          });
        }
      }
    });
  }

  private static void logoutDialog() {
    show(new AlertDialog.Builder(activity)
        .setTitle("Sair da conta?")
        .setMessage("As campanhas deste aparelho ficam preservadas. A sincronização será interrompida.")
        .setPositiveButton("Sair", new DialogInterface.OnClickListener() {
          // Local sign-out finishes before the server call, so the device is signed out even if
          // that call fails. The user name stays in prefs and prefills the next login form.
          public void onClick(DialogInterface dialog, int which) {
            // The token is kept aside so the worker can still authenticate the logout request.
            final String old = token;
            token = "";
            generation++;
            syncing = false;
            prefs.edit().remove("token").commit();
            pendingSaves.clear();
            pendingSlots.clear();
            pendingDeletes.clear();
            lastResult = new CloudSaveStore.Result();
            status = "Você saiu da conta.";
            worker.execute(new Runnable() {
              public void run() {
                try { Bridge.cloudRequest("POST", "/api/sair", null, old, 65536); }
                catch (Exception ignored) {}
              }
            });
          }
        })
        .setNegativeButton("Cancelar", null)
        .create());
  }
}
