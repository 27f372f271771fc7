/*
 * Keeps a signed-in community session and mirrors the server's content plan into staged files for
 * the game to apply. Network and file work runs on one daemon worker thread through work, which
 * the busy flag limits to one task at a time, and UI refreshes are posted back to the main looper.
 * poll is called repeatedly and picks one action per tick: a deferred campaign restore, reading an
 * applied.json result, or a new sync. sync either keeps the current snapshot, refreshes the
 * pending one or stages a new one, and consume later acknowledges what was applied. The generation
 * counter rises on start, login, logout and lost authorization, so results from older tasks are
 * dropped.
 */
package org.zaldeno.narration;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/** Online account and content manager for the Comunidade site. */
final class Community {
  /**
   * IOException carrying a numeric status code: fail treats 401 and 403 as a lost session and 500
   * or above as lost connectivity, and consume treats 409 as changed choices.
   */
  static final class Failure extends IOException {
    private static final long serialVersionUID=1;
    final int code;

    Failure(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  static final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread runs every submitted task in submission order, and the daemon flag keeps it
   * from holding the process alive.
   */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
    public Thread newThread(Runnable task) {
      Thread thread = new Thread(task, "JiME-community");
      thread.setDaemon(true);
      return thread;
    }
  });

  static Activity activity;
  static File root;
  static File sessionFile;
  /**
   * Empty means signed out; read from both the worker and the main thread, hence volatile.
   */
  static volatile String token="";
  static volatile String user="";
  static volatile String status="Entre na Comunidade para receber os conteúdos ativados no site.";
  static volatile boolean online,busy,safe,connectionUnavailable;
  /**
   * current is the snapshot last matched or applied; pending is the one staged and still awaiting
   * its applied.json result.
   */
  static CommunityPacks.Snapshot current,pending;
  static long nextPoll;
  /**
   * Tasks capture this at launch and discard their outcome if it has changed by the time they
   * finish.
   */
  static volatile long generation;
  private static volatile boolean supported;
  /**
   * sequence is the last stage serial issued; pendingSequence is the serial still awaiting a
   * result, or 0 when nothing is staged.
   */
  private static volatile long sequence,pendingSequence;
  private static long nextConsume,lastTick;
  private static File stage;
  /**
   * History id saved by restoreCampaign while a task was running; empty means none, and poll
   * drains it.
   */
  private static String restoreRequested="";

  private Community(){}

  /**
   * Sets up paths, removes any staged or applied leftovers so nothing from an earlier launch is
   * consumed against fresh in-memory state, then loads the saved session on the worker.
   */
  static void start(Activity value) {
    activity=value;
    CommunityUI.start(value);
    root=new File(value.getFilesDir(),"community");
    root.mkdirs();
    sessionFile=new File(root,"session.dat");
    generation++;
    new File(root,"staged.json").delete();
    new File(root,"applied.json").delete();
    deleteTree(new File(root,"stage"));
    worker.execute(new Runnable() { public void run(){
      try {
        byte[] saved=CommunitySession.load(activity,sessionFile);
        if (saved!=null) {
          JSONObject value=CommunityPacks.object(saved);
          token=value.getString("token"); user=value.getString("user");
          // A token outside 20 to 256 characters counts as corrupt; the throw reaches the catch,
          // which erases the session file.
          if (token.length()<20||token.length()>256)
            throw new IOException();
          // nextPoll=0 lets the next poll sync at once.
          status="Conectando à Comunidade…"; nextPoll=0;
        }
      } catch(Exception e){ token=""; user=""; sessionFile.delete(); status="Entre novamente na Comunidade."; }
    }});
  }

  static boolean modal(){return CommunityUI.modal();}
  static boolean hasSession(){return token.length()>0;}
  static String accountName(){return user;}
  static String message(){return status;}
  static boolean working(){return busy;}
  static boolean offline(){return hasSession()&&connectionUnavailable;}
  static boolean ready(){return online&&token.length()>0;}
  static void nativeStatus(boolean value){supported=value;}

  /**
   * Sends the body as UTF-8 JSON with the current token and a 2 MiB size argument, and parses the
   * reply bytes as one JSON object.
   */
  static JSONObject request(String method,String path,JSONObject body) throws Exception {
    byte[] data=body==null?null:body.toString().getBytes("UTF-8");
    CommunityPacks.Reply reply=Bridge.communityRequest(method,path,data,token,2*1024*1024);
    return CommunityPacks.object(reply.bytes);
  }

  /**
   * A call made while another task is running is dropped, not queued. busy is cleared in finally,
   * so a throwing task cannot leave the manager stuck, and the UI is refreshed afterward.
   */
  private static void work(final Runnable task) {
    if (busy)
      return;
    busy=true;
    worker.execute(new Runnable() { public void run(){
      try { task.run(); } finally {
        busy=false;
        main.post(new Runnable() { public void run(){ CommunityUI.refresh(); } });
      }
    }});
  }

  private static File appliedFile(){return new File(root,"applied.json");}

  /**
   * safe records the interactive flag, which decides whether staged collections are applied now or
   * deferred. Ticks closer than 500 ms apart are skipped unless that flag changed.
   */
  static void poll(boolean interactive) {
    boolean changed=safe!=interactive;
    safe=interactive;
    if (activity==null||!supported)
      return;
    long moment=System.currentTimeMillis();
    if (moment-lastTick<500&&!changed)
      return;
    lastTick=moment;
    if (!busy&&!restoreRequested.isEmpty()) {
      final String history=restoreRequested; restoreRequested="";
      if (ready())
        restoreCampaign(history);
      else
        restoreNotice("Conecte-se à Comunidade pela Biblioteca para abrir esta campanha.");
      return;
    }
    if (pendingSequence!=0&&!busy) {
      // The status is rewritten only while it still shows one of the two staging messages, so
      // switching safe never hides an error text.
      if ("Coleção recebida. Será aplicada ao voltar ao menu.".equals(status)||"Aplicando a coleção…".equals(status))
        status=safe?"Aplicando a coleção…":"Coleção recebida. Será aplicada ao voltar ao menu.";
      // applied.json is checked at most once a second; consume pushes nextConsume further out on a
      // serial mismatch or an error.
      if (moment>=nextConsume&&appliedFile().isFile()) {
        nextConsume=moment+1000;
        consume();
        return;
      }
    }
    // Syncs at most every 15 s, and never while a pinned campaign snapshot is staged, so a plan
    // sync cannot replace it.
    if (token.length()>0&&!busy&&moment>=nextPoll&&!(pendingSequence!=0&&pending!=null&&pending.pinned)) {
      nextPoll=moment+15000;
      sync();
    }
  }

  /**
   * Errors from tasks launched under an older generation are ignored.
   */
  static void fail(Exception error,long expected) {
    if (expected!=generation)
      return;
    // Socket, timeout, DNS and TLS exceptions and server codes of 500 or above mark the connection
    // unavailable, which offline reports; 4xx codes do not.
    connectionUnavailable=error instanceof SocketException||error instanceof SocketTimeoutException||
        error instanceof UnknownHostException||error instanceof SSLException||
        error instanceof Failure&&((Failure)error).code>=500;
    online=false; Bridge.modulesChanged();
    // Messages of IOException, Failure included, are shown as they are; any other exception gets
    // the generic text.
    status=error instanceof IOException&&error.getMessage()!=null?error.getMessage():
        "Não foi possível sincronizar a Comunidade. Tente novamente.";
    if (error instanceof Failure) {
      int code=((Failure)error).code;
      // A rejected token ends the session: generation rises to void running work, and an empty
      // revision-0 snapshot is staged so the collection is withdrawn.
      if (code==401||code==403) {
        token=""; user=""; sessionFile.delete(); generation++; current=null; pending=null; pendingSequence=0;
        try { stage(new CommunityPacks.Snapshot(new JSONObject().put("revision",0).put("contents",new JSONArray()))); } catch(Exception ignored){}
      }
    }
  }

  /**
   * Reports enabled modules, fetches the plan and downloads its packs, then decides whether
   * anything must be staged.
   */
  private static void sync() {
    final long expected=generation;
    work(new Runnable() { public void run(){
      try {
        JSONObject observed=new JSONObject(); JSONArray modules=new JSONArray();
        String[] names={"narracao","infernal","ferramentas","completa","demo"};
        for (String item:names)
          if (Modules.enabled(item))
            modules.put(item);
        observed.put("modules",modules);
        request("POST","/api/comunidade/game/observed",observed);
        JSONObject plan=request("GET","/api/comunidade/game/plan",null);
        // The pending snapshot, or the current one when nothing is pending, is handed to download
        // as its base.
        CommunityPacks.Snapshot snapshot=CommunityPacks.download(plan,pending!=null?pending:current,new ContentTransport());
        if (expected!=generation)
          return;
        connectionUnavailable=false; online=true; Bridge.modulesChanged();
        // Same revision and same id/version set as the staged snapshot: only the in-memory pending
        // is swapped, keeping its pinned flag, with no restaging.
        if (pending!=null&&pending.plan.getInt("revision")==plan.getInt("revision")&&sameReferences(pending,snapshot)) {
          snapshot.pinned=pending.pinned; pending=snapshot;
          status=safe?"Aplicando a coleção…":"Coleção recebida. Será aplicada ao voltar ao menu.";
          return;
        }
        // Matches what is applied: when safe, the module selection is applied and acknowledged. On
        // an IOException the modules are refreshed and the error goes to fail.
        if (current!=null&&current.plan.getInt("revision")==plan.getInt("revision")&&sameReferences(current,snapshot)) {
          if (safe) {
            try { Modules.communitySelection(plan); Bridge.modulesChanged(); }
            catch(IOException error){ Bridge.refreshModules(); throw error; }
            acknowledge(plan);
          }
          current=snapshot; status="Comunidade sincronizada · "+current.packs.size()+" conteúdo(s).";
        } else
          stage(snapshot);
      } catch(Exception error) { fail(error,expected); }
    }});
  }

  /**
   * Equal sizes plus every expected id/version found somewhere in actual, in any order. Example:
   * [a v1, b v2] against [b v2, a v1] is true; duplicates are not counted, so [a v1, a v1] against
   * [a v1, b v1] is also true.
   */
  static boolean sameReferences(CommunityPacks.Snapshot expected,CommunityPacks.Snapshot actual) throws Exception {
    if (expected.packs.size()!=actual.packs.size())
      return false;
    for (CommunityPacks.Pack pack:expected.packs) {
      boolean found=false;
      for (CommunityPacks.Pack resolved:actual.packs)
        if (pack.reference.getString("id").equals(resolved.reference.getString("id"))&&
            pack.reference.getInt("version")==resolved.reference.getInt("version")) {
          found=true;
          break;
        }
      if (!found)
        return false;
    }
    return true;
  }

  /**
   * Succeeds only when the server returns pending=false and echoes the same revision; a missing
   * pending field counts as still pending.
   */
  static void acknowledge(JSONObject plan) throws Exception {
    int revision=plan.getInt("revision");
    JSONObject response=request("POST","/api/comunidade/game/ack",
        new JSONObject().put("revision",revision).put("success",true));
    if (response.optBoolean("pending",true)||response.optInt("revision",-1)!=revision)
      throw new IOException("Aguardando a confirmação da coleção pelo servidor.");
  }

  /**
   * Writes to target.tmp and renames it over target, so target only appears fully written; if the
   * rename fails the temp file is deleted and an IOException is thrown.
   */
  private static void atomic(File target,byte[] data) throws Exception {
    File next=new File(target+".tmp"); FileOutputStream output=new FileOutputStream(next);
    try { output.write(data); } finally { output.close(); }
    if (!next.renameTo(target)) { next.delete(); throw new IOException("Não foi possível preparar a coleção."); }
  }

  /**
   * Rejects names whose canonical path leaves base, such as "../x"; a name resolving to base
   * itself also fails, because a separator must follow the base path.
   */
  private static File inside(File base,String name) throws IOException {
    File file=new File(base,name);
    if (!file.getCanonicalPath().startsWith(base.getCanonicalPath()+File.separator))
      throw new IOException("Não foi possível preparar a coleção.");
    return file;
  }

  /**
   * Writes each pack's images under stage/<serial>/<pack Id>/, then a staged.json hint with the
   * serial, revision, pinned flag, references and pack documents. Pending state changes only after
   * the hint is written, and any failure deletes the new directory.
   */
  static void stage(CommunityPacks.Snapshot value) throws Exception {
    // Clock time, forced strictly above the last serial: two stages at clock 1000 get 1000 and
    // 1001.
    long serial=Math.max(System.currentTimeMillis(),sequence+1); sequence=serial;
    File previous=stage,next=new File(root,"stage/"+serial); next.mkdirs();
    JSONArray packs=new JSONArray();
    try {
      for (CommunityPacks.Pack pack:value.packs) {
        File directory=inside(next,pack.document.getString("Id")); directory.mkdirs();
        for (Map.Entry<String,byte[]> image:pack.images.entrySet()) {
          File file=inside(directory,image.getKey());
          file.getParentFile().mkdirs(); atomic(file,image.getValue());
        }
        packs.put(new JSONObject().put("reference",pack.reference).put("pack",pack.document));
      }
      byte[] hint=new JSONObject().put("sequence",serial)
          .put("revision",value.plan.getInt("revision"))
          .put("pinned",value.pinned).put("packs",packs)
          .toString().getBytes("UTF-8");
      if (hint.length>8*1024*1024)
        throw new IOException("Os dados da coleção estão grandes demais. Ative menos criações por vez.");
      // Removing applied.json first keeps a result for an older serial from being read as this
      // one's.
      appliedFile().delete(); nextConsume=0;
      atomic(new File(root,"staged.json"),hint);
      stage=next; pending=value; pendingSequence=serial;
      // The previous stage directory is deleted only after the new hint is in place.
      if (previous!=null&&!previous.equals(next))
        deleteTree(previous);
      status=safe?"Aplicando a coleção…":"Coleção recebida. Será aplicada ao voltar ao menu.";
    } catch(Exception error){ deleteTree(next); throw error; }
  }

  /**
   * Reads the applied.json result for the serial pending at call time and settles the staged
   * snapshot.
   */
  private static void consume() {
    final long serial=pendingSequence,expected=generation;
    work(new Runnable() { public void run(){
      try {
        File hint=new File(root,"applied.json"); if (!hint.isFile()) return;
        FileInputStream input=new FileInputStream(hint);
        JSONObject result;
        try { result=CommunityPacks.object(CommunityPacks.read(input,8192)); } finally { input.close(); }
        if (expected!=generation)
          return;
        // A result for a different serial is retried after 2 s.
        if (result.optLong("sequence",0)!=serial) {
          nextConsume=System.currentTimeMillis()+2000;
          return;
        }
        // A failed apply drops the staged data, shows the reported message (a toast only for a
        // pinned restore) and holds off syncing for 30 s.
        if (!result.optBoolean("success")) {
          boolean shownToUser=pending!=null&&pending.pinned;
          pendingSequence=0; pending=null; deleteTree(stage);
          new File(root,"staged.json").delete(); hint.delete();
          status=result.optString("message","Não foi possível aplicar esta coleção. Seu jogo foi preservado.");
          if (shownToUser)
            restoreNotice(status);
          nextPoll=System.currentTimeMillis()+30000;
          return;
        }
        CommunityPacks.Snapshot applied=pending;
        if (applied==null)
          return;
        // A pinned restore, and an empty snapshot staged after sign-out, skip module selection and
        // acknowledgement.
        if (token.length()>0&&!applied.pinned) {
          try { Modules.communitySelection(applied.plan); Bridge.modulesChanged(); }
          catch(IOException error){ current=applied; pending=null; pendingSequence=0; deleteTree(stage); nextPoll=System.currentTimeMillis()+15000; Bridge.refreshModules(); status=error.getMessage(); return; }
          acknowledge(applied.plan);
        }
        current=applied; pending=null; pendingSequence=0; deleteTree(stage); new File(root,"staged.json").delete(); hint.delete();
        status=applied.pinned?"Versões originais da campanha carregadas.":"Comunidade sincronizada · "+current.packs.size()+" conteúdo(s).";
      } catch(Exception error) {
        // 409 means the site's choices changed: pending becomes current and nextPoll=0 starts a
        // fresh sync on the next poll.
        if (expected==generation&&error instanceof Failure&&((Failure)error).code==409) {
          current=pending; pending=null; pendingSequence=0; deleteTree(stage); nextPoll=0;
          status="As escolhas mudaram no site. Atualizando a coleção…";
        } else { nextConsume=System.currentTimeMillis()+15000; fail(error,expected); }
      }
    }});
  }

  /**
   * Posts a long toast to the main thread, so the worker can call it.
   */
  static void restoreNotice(final String value) {
    main.post(new Runnable() { public void run(){
      Toast.makeText(activity,value,Toast.LENGTH_LONG).show();
    }});
  }

  /**
   * Rebuilds the pinned content list saved for a campaign history id and stages it as a pinned
   * snapshot.
   */
  static void restoreCampaign(final String history) {
    // Only 32 lowercase hex characters are accepted, which also keeps the pins- file name inside
    // root.
    if (!history.matches("[a-f0-9]{32}"))
      return;
    if (!ready()) {
      restoreNotice("Conecte-se à Comunidade pela Biblioteca para abrir esta campanha.");
      return;
    }
    if (busy) {
      restoreRequested=history;
      return;
    }
    final long expected=generation;
    status="Baixando as versões originais desta campanha…";
    work(new Runnable() { public void run(){
      JSONObject fetched=null;
      try {
        FileInputStream input=new FileInputStream(new File(root,"pins-"+history+".json"));
        try { fetched=CommunityPacks.object(CommunityPacks.read(input,20000)); }
        finally { input.close(); }
        JSONArray stored=fetched.getJSONArray("contents"),references=new JSONArray();
        // Between 1 and 150 references are accepted, each with a valid id and a version of at
        // least 1.
        if (stored.length()<1||stored.length()>150)
          throw new IOException("Referências da campanha inválidas.");
        for (int index=0;index<stored.length();index++) {
          JSONObject item=stored.getJSONObject(index);
          String itemId=item.getString("id"); int version=item.getInt("version");
          if (!CommunityPacks.id(itemId)||version<1)
            throw new IOException("Referência da campanha inválida.");
          references.put(new JSONObject().put("id",itemId).put("version",version)
              .put("pack_url","/api/comunidade/game/contents/"+itemId+"/"+version+"/pack"));
        }
        // The live plan supplies the other fields, but its contents are replaced with the stored
        // references, each pointing at its versioned pack path.
        JSONObject plan=request("GET","/api/comunidade/game/plan",null).put("contents",references);
        CommunityPacks.Snapshot snapshot=CommunityPacks.download(plan,current,new ContentTransport());
        snapshot.pinned=true;
        if (expected==generation)
          stage(snapshot);
      } catch(Exception error) {
        fail(error,expected);
        if (expected==generation)
          restoreNotice(status);
      }
    }});
  }

  static void showAccount(){CommunityUI.showAccount();}

  /**
   * A manual sync also delays the automatic one by 15 s.
   */
  static void uiAction(String action) {
    if ("communitySite".equals(action)) openSite("");
    else if ("communityRegister".equals(action)) openSite("#cadastro");
    else if ("communityForgot".equals(action)) openSite("#esqueci");
    else if ("communitySync".equals(action)) { if(!busy) { nextPoll=System.currentTimeMillis()+15000; sync(); } }
    else if ("communityLogout".equals(action)) logout();
    else if ("communityCloud".equals(action)) CloudSaves.showAccount();
  }

  static void submitFromUI(String login,String password) {
    if (busy) {
      CommunityUI.refresh();
      return;
    }
    if (!supported) {
      status="Aguarde o jogo carregar a integração da Comunidade."; CommunityUI.refresh(); return;
    }
    submit(login.trim(),password);
  }

  private static void submit(final String login,final String password) {
    // Empty or oversized input (login over 254, password over 1024 characters) is refused before
    // any request.
    if (login.length()==0||login.length()>254||password.length()==0||password.length()>1024) {
      status="Informe seu usuário e senha."; CommunityUI.refresh(); return;
    }
    // Raising generation first voids the outcome of any earlier task.
    final long expected=++generation; status="Entrando na Comunidade…";
    work(new Runnable() { public void run(){
      try {
        String name=Build.MANUFACTURER+" "+Build.MODEL;
        JSONObject response=request("POST","/api/comunidade/game/login",new JSONObject().put("login",login)
            .put("password",password).put("name",name));
        JSONObject account=response.getJSONObject("user"); String nextToken=response.getString("token");
        // An unverified account or a token outside 20 to 256 characters is refused with the e-mail
        // confirmation message.
        if (!account.optBoolean("verified")||nextToken.length()<20||nextToken.length()>256)
          throw new IOException("Confirme seu e-mail pelo site antes de entrar.");
        String nextUser=account.getString("username");
        JSONObject stored=new JSONObject().put("user",nextUser).put("token",nextToken)
            .put("device_id",response.getString("device_id"));
        // The session is written before the generation check, so a login overtaken by another
        // session change still saves its file.
        CommunitySession.save(activity,sessionFile,stored.toString().getBytes("UTF-8"));
        if (expected!=generation)
          return;
        // Clearing current means the next sync, started at once by nextPoll=0, stages the
        // account's plan anew.
        token=nextToken; user=nextUser; connectionUnavailable=false; current=null; status="Conta conectada. Sincronizando…"; nextPoll=0;
        main.post(new Runnable() { public void run(){ CommunityUI.refresh(); } });
      } catch(Exception error) { fail(error,expected); main.post(new Runnable() { public void run(){ CommunityUI.refresh(); } }); }
    }});
  }

  /**
   * Errors from the server logout are ignored; local sign-out and the empty revision-0 stage
   * always follow.
   */
  private static void logout() {
    if (busy)
      return;
    final long expected=++generation; online=false; Bridge.modulesChanged();
    work(new Runnable() { public void run(){
      try { request("POST","/api/comunidade/game/logout",new JSONObject()); } catch(Exception ignored){}
      token=""; user=""; sessionFile.delete(); current=null; pending=null; pendingSequence=0;
      try { stage(new CommunityPacks.Snapshot(new JSONObject().put("revision",0).put("contents",new JSONArray()))); } catch(Exception error){ fail(error,expected); }
      status="Você saiu da Comunidade. A coleção será retirada ao voltar ao menu.";
    }});
  }

  /**
   * The fragment picks the page section; a failure to launch only sets the status.
   */
  private static void openSite(String fragment) {
    try { activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://site.example/comunidade/"+fragment))); }
    catch(Exception error){ status="Não foi possível abrir a Comunidade."; }
  }

  /**
   * Depth-first removal; null is a no-op, and an unlistable directory is left with its children.
   */
  static void deleteTree(File target) {
    if (target==null)
      return;
    if (target.isDirectory()) {
      File[] children=target.listFiles();
      if (children!=null)
        for (File child:children)
          deleteTree(child);
    }
    target.delete();
  }
}
