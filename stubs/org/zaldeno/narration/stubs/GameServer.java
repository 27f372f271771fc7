/*
 * Stand-in for the game's server (the origin in src/main/assets/jime-cloud.json), which can't be
 * had here. It serves HTTPS on localhost with a certificate made on this machine by keytool, and
 * answers the calls the app makes: the installation, the licence (always refused), the community
 * content, the cloud-save account and the updater. Accounts, packs and the update offer come from
 * stubs/data. Start it with
 *   mvn -q test-compile exec:java -Dexec.mainClass=org.zaldeno.narration.stubs.GameServer -Dexec.classpathScope=test
 * or let the tests start it through ensureRunning().
 */
package org.zaldeno.narration.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GameServer {
  static final String PASSWORD = "stand-in";
  static final File DATA = new File("stubs/data");
  static final File STORE = new File(System.getProperty("stand.in", "target/stand-in"));

  private final String key;
  private final JSONObject accounts;
  private final Set<String> installations = new HashSet<>();
  private final Set<String> usedInvites = new HashSet<>();
  // Community bearer tokens and cloud X-Token sessions, each mapped to its account.
  private final Map<String, JSONObject> communitySessions = new HashMap<>();
  private final Map<String, String> cloudSessions = new HashMap<>();
  private final Map<String, String> cloudPasswords = new HashMap<>();
  private final SecureRandom random = new SecureRandom();

  private GameServer(String key, JSONObject accounts) throws Exception {
    this.key = key;
    this.accounts = accounts;
    JSONArray cloud = accounts.getJSONArray("cloud");
    for (int index = 0; index < cloud.length(); index++) {
      cloudPasswords.put(cloud.getJSONObject(index).getString("usuario"),
          cloud.getJSONObject(index).getString("senha"));
    }
  }

  public static void main(String[] args) throws Exception {
    URI origin = start();
    System.out.println("Game-server stand-in on " + origin);
    Thread.currentThread().join();
  }

  /** Starts the stand-in in this process unless one already listens on the configured port. */
  public static synchronized void ensureRunning() throws Exception {
    URI origin = origin();
    try (Socket probe = new Socket()) {
      probe.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), origin.getPort()), 500);
      return;
    } catch (IOException notListening) {
      start();
    }
  }

  static URI origin() throws Exception {
    return URI.create(settings().getString("url"));
  }

  static JSONObject settings() throws Exception {
    return new JSONObject(read(new File("src/main/assets/jime-cloud.json")));
  }

  private static URI start() throws Exception {
    JSONObject settings = settings();
    URI origin = URI.create(settings.getString("url"));
    certificate();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(new File(STORE, "server.p12"))) {
      store.load(input, PASSWORD.toCharArray());
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, PASSWORD.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), origin.getPort()), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    GameServer game = new GameServer(settings.getString("key"),
        new JSONObject(read(new File(DATA, "accounts.json"))));
    server.createContext("/", game::handle);
    server.setExecutor(Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "game-server-stand-in");
      thread.setDaemon(true);
      return thread;
    }));
    server.start();
    return origin;
  }

  /**
   * Makes the server's key pair (server.p12) and the trust store that holds its certificate
   * (trust.p12), once, with the JDK's keytool. The runs trust the server through
   * -Djavax.net.ssl.trustStore pointing at trust.p12.
   */
  private static void certificate() throws Exception {
    File server = new File(STORE, "server.p12"), trust = new File(STORE, "trust.p12");
    if (server.isFile() && trust.isFile()) return;
    STORE.mkdirs();
    server.delete();
    trust.delete();
    File exported = new File(STORE, "server.cer");
    keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
        "-validity", "3650", "-dname", "CN=localhost", "-ext", "san=dns:localhost",
        "-keystore", server.getPath(), "-storetype", "PKCS12",
        "-storepass", PASSWORD, "-keypass", PASSWORD);
    keytool("-exportcert", "-alias", "server", "-keystore", server.getPath(),
        "-storepass", PASSWORD, "-file", exported.getPath());
    keytool("-importcert", "-noprompt", "-alias", "server", "-file", exported.getPath(),
        "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
  }

  private static void keytool(String... args) throws Exception {
    String[] command = new String[args.length + 1];
    command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
    System.arraycopy(args, 0, command, 1, args.length);
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      byte[] body = exchange.getRequestBody().readAllBytes();
      // The updater's two calls carry no key, as Updater sends none.
      if (path.equals("/api/android/atualizacao")) {
        update(exchange);
      } else if (path.startsWith("/downloads/")) {
        download(exchange, path.substring("/downloads/".length()));
      } else if (!key.equals(exchange.getRequestHeaders().getFirst("X-Chave"))) {
        send(exchange, 403, "text/plain", "chave recusada".getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/api/instalacao") && post(exchange)) {
        String token = token("inst-");
        synchronized (this) { installations.add(token); }
        send(exchange, 200, "text/plain; charset=utf-8", token.getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/api/licenca")) {
        // The licence server always refuses; an installation it does not know gets 401 so the
        // app registers again first.
        boolean known;
        synchronized (this) { known = installations.contains(exchange.getRequestHeaders().getFirst("X-Instalacao")); }
        send(exchange, known ? 403 : 401, "text/plain", "licenca recusada".getBytes(StandardCharsets.UTF_8));
      } else if (path.startsWith("/api/comunidade/game/")) {
        community(exchange, path.substring("/api/comunidade/game/".length()), body);
      } else if (path.equals("/api/registrar") || path.equals("/api/entrar") || path.equals("/api/sair")) {
        cloud(exchange, path, body);
      } else {
        error(exchange, 404, "Endereço desconhecido.");
      }
    } catch (Exception problem) {
      error(exchange, 400, "Pedido inválido.");
    } finally {
      exchange.close();
    }
  }

  private static boolean post(HttpExchange exchange) {
    return "POST".equals(exchange.getRequestMethod());
  }

  private synchronized void community(HttpExchange exchange, String action, byte[] body) throws Exception {
    if (!installations.contains(exchange.getRequestHeaders().getFirst("X-Instalacao"))) {
      error(exchange, 403, "Instalação desconhecida.");
      return;
    }
    if (action.equals("login") && post(exchange)) {
      JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
      JSONObject account = communityAccount(request.optString("login"));
      if (account == null || !account.getString("password").equals(request.optString("password"))) {
        error(exchange, 401, "Usuário ou senha incorretos.");
        return;
      }
      String session = token("");
      communitySessions.put(session, account);
      json(exchange, new JSONObject()
          .put("user", new JSONObject().put("username", account.getString("username"))
              .put("verified", account.getBoolean("verified")))
          .put("token", session).put("device_id", token("dispositivo-")));
      return;
    }
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    String session = authorization != null && authorization.startsWith("Bearer ")
        ? authorization.substring(7) : "";
    JSONObject account = communitySessions.get(session);
    if (account == null) {
      error(exchange, 401, "Sessão encerrada. Entre novamente.");
    } else if (action.equals("logout") && post(exchange)) {
      communitySessions.remove(session);
      json(exchange, new JSONObject());
    } else if (action.equals("observed") && post(exchange)) {
      account.put("observed", new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("modules"));
      json(exchange, new JSONObject());
    } else if (action.equals("plan")) {
      json(exchange, plan(account));
    } else if (action.equals("ack") && post(exchange)) {
      int revision = new JSONObject(new String(body, StandardCharsets.UTF_8)).getInt("revision");
      if (revision != account.getInt("revision")) {
        error(exchange, 409, "As escolhas mudaram no site.");
        return;
      }
      account.put("acknowledged", revision);
      json(exchange, new JSONObject().put("pending", false).put("revision", revision));
    } else if (action.matches("contents/[a-f0-9]{32}/[1-9][0-9]*/pack")) {
      String[] parts = action.split("/");
      if (!chosen(account, parts[1], Integer.parseInt(parts[2]))) {
        error(exchange, 404, "Criação não encontrada.");
        return;
      }
      byte[] pack = pack(new File(DATA, "packs/" + parts[1] + "/" + parts[2]));
      exchange.getResponseHeaders().set("X-Content-SHA256", sha(pack));
      send(exchange, 200, "application/zip", pack);
    } else {
      error(exchange, 404, "Endereço desconhecido.");
    }
  }

  private JSONObject communityAccount(String login) throws Exception {
    JSONArray list = accounts.getJSONArray("community");
    for (int index = 0; index < list.length(); index++) {
      JSONObject account = list.getJSONObject(index);
      if (account.getString("login").equals(login) || account.getString("username").equals(login)) return account;
    }
    return null;
  }

  private static boolean chosen(JSONObject account, String id, int version) throws Exception {
    JSONArray contents = account.getJSONArray("contents");
    for (int index = 0; index < contents.length(); index++) {
      JSONObject item = contents.getJSONObject(index);
      if (item.getString("id").equals(id) && item.getInt("version") == version) return true;
    }
    return false;
  }

  /**
   * The account's chosen contents, each pointing at its pack, with the modules last observed and
   * the revision last acknowledged.
   */
  private static JSONObject plan(JSONObject account) throws Exception {
    JSONArray contents = new JSONArray();
    JSONArray chosen = account.getJSONArray("contents");
    for (int index = 0; index < chosen.length(); index++) {
      JSONObject item = chosen.getJSONObject(index);
      contents.put(new JSONObject().put("id", item.getString("id")).put("version", item.getInt("version"))
          .put("pack_url", "/api/comunidade/game/contents/" + item.getString("id") + "/"
              + item.getInt("version") + "/pack"));
    }
    return new JSONObject().put("revision", account.getInt("revision"))
        .put("user", new JSONObject().put("username", account.getString("username"))
            .put("verified", account.getBoolean("verified")))
        .put("contents", contents)
        .put("permissions", new JSONArray().put(new JSONObject().put("id", "criador").put("allowed", true)))
        .put("modules_managed", false)
        .put("modules", new JSONArray())
        .put("observed", account.optJSONArray("observed") == null ? new JSONArray() : account.getJSONArray("observed"))
        .put("acknowledged", account.optInt("acknowledged", 0));
  }

  /** Zips pack.json and the images/ folder of a pack directory, in the form CommunityPacks reads. */
  private static byte[] pack(File directory) throws Exception {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(output)) {
      zip.putNextEntry(new ZipEntry("pack.json"));
      zip.write(Files.readAllBytes(new File(directory, "pack.json").toPath()));
      File[] images = new File(directory, "images").listFiles();
      if (images != null) {
        for (File image : images) {
          zip.putNextEntry(new ZipEntry("images/" + image.getName()));
          zip.write(Files.readAllBytes(image.toPath()));
        }
      }
    }
    return output.toByteArray();
  }

  private synchronized void cloud(HttpExchange exchange, String path, byte[] body) throws Exception {
    if (!post(exchange)) {
      error(exchange, 405, "Método não permitido.");
      return;
    }
    if (path.equals("/api/sair")) {
      boolean ended = cloudSessions.remove(String.valueOf(exchange.getRequestHeaders().getFirst("X-Token"))) != null;
      if (ended) json(exchange, new JSONObject());
      else error(exchange, 401, "Sessão desconhecida.");
      return;
    }
    JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
    String user = request.getString("usuario"), password = request.getString("senha");
    if (path.equals("/api/registrar")) {
      String invite = request.optString("convite");
      if (!contains(accounts.getJSONArray("invites"), invite) || usedInvites.contains(invite)) {
        error(exchange, 403, "Convite inválido.");
        return;
      }
      if (cloudPasswords.containsKey(user)) {
        error(exchange, 409, "Usuário já existe.");
        return;
      }
      usedInvites.add(invite);
      cloudPasswords.put(user, password);
    } else if (!password.equals(cloudPasswords.get(user))) {
      error(exchange, 401, "Usuário ou senha incorretos.");
      return;
    }
    String session = token("nuvem-");
    cloudSessions.put(session, user);
    json(exchange, new JSONObject().put("usuario", user).put("token", session));
  }

  private static boolean contains(JSONArray values, String value) throws Exception {
    for (int index = 0; index < values.length(); index++) if (values.getString(index).equals(value)) return true;
    return false;
  }

  /** The offer from stubs/data/update.json, with the real size and SHA-256 of the file it names. */
  private static void update(HttpExchange exchange) throws Exception {
    JSONObject offer = new JSONObject(read(new File(DATA, "update.json")));
    File apk = new File(offer.getString("file"));
    if (!apk.isFile()) {
      error(exchange, 404, "Nenhuma atualização.");
      return;
    }
    byte[] bytes = Files.readAllBytes(apk.toPath());
    json(exchange, new JSONObject().put("version", offer.getString("version"))
        .put("displayVersion", offer.getString("displayVersion"))
        .put("apk", "/downloads/" + offer.getString("name"))
        .put("sha256", sha(bytes)).put("size", bytes.length)
        .put("notes", offer.optString("notes")));
  }

  private static void download(HttpExchange exchange, String name) throws Exception {
    JSONObject offer = new JSONObject(read(new File(DATA, "update.json")));
    File apk = new File(offer.getString("file"));
    if (!name.equals(offer.getString("name")) || !apk.isFile()) {
      error(exchange, 404, "Arquivo não encontrado.");
      return;
    }
    send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
  }

  private String token(String prefix) {
    byte[] bytes = new byte[20];
    random.nextBytes(bytes);
    StringBuilder text = new StringBuilder(prefix);
    for (byte value : bytes) text.append(String.format(Locale.US, "%02x", value & 255));
    return text.toString();
  }

  private static String sha(byte[] bytes) throws Exception {
    StringBuilder text = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
      text.append(String.format(Locale.US, "%02x", value & 255));
    }
    return text.toString();
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private static void json(HttpExchange exchange, JSONObject value) throws IOException {
    send(exchange, 200, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void error(HttpExchange exchange, int status, String message) throws IOException {
    String body;
    try { body = new JSONObject().put("erro", message).toString(); }
    catch (Exception impossible) { body = "{}"; }
    send(exchange, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }
  }
}
