/*
 * Mirrors community account state and window geometry into jime-community-ui.json in the
 * activity's files directory, writing only when the serialized JSON differs from the last
 * successful write. start binds the activity and forces the next write, and every entry point
 * returns early when there is no live activity. poll throttles refreshes to one per 100 ms, while
 * action and submitFromGame forward to Community and then refresh. submitFromGame posts its work
 * to the main looper, so those calls run on the UI thread.
 */
package org.zaldeno.narration;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

final class CommunityUI {
  private static final Handler main=new Handler(Looper.getMainLooper());
  private static Activity activity;
  private static boolean visible;
  private static String last="";
  private static long lastPoll;
  private static long requestCounter;
  private static long requestedPage;
  private CommunityUI() {}

  /**
   * Clearing last makes the next refresh write the file even if its content matches what an
   * earlier activity produced.
   */
  static void start(Activity value){activity=value;last="";visible=false;requestedPage=0;refresh();}
  static boolean modal(){return visible;}
  /**
   * Each call publishes a new, larger openAccount value, so repeated requests still change the
   * JSON and trigger a write.
   */
  static void showAccount(){requestedPage=++requestCounter;refresh();}
  /**
   * Returns true only for the six community ids handled here, so callers can treat false as "not
   * ours".
   */
  static boolean action(String id){
    if(id.equals("communitySite")||id.equals("communityRegister")||id.equals("communityForgot")||id.equals("communitySync")||id.equals("communityLogout")||id.equals("communityCloud")) {
      Community.uiAction(id);
      refresh();
      return true;
    }
    return false;
  }
  static void poll(boolean idle){
    if(activity==null||activity.isFinishing())return;
    long now=System.currentTimeMillis();
    // Calls within 100 ms of the last accepted one are dropped entirely, including the idle flag.
    if(now-lastPoll<100)return;
    lastPoll=now;
    if(idle)visible=false;
    refresh();
  }
  public static void submitFromGame(final String login,final String password){
    main.post(new Runnable(){public void run(){
      // The submission is dropped if a session already exists by the time the posted task runs.
      if(activity==null||activity.isFinishing()||Community.hasSession())return;
      Community.submitFromUI(login,password);
      refresh();
    }});
  }
  /**
   * Reads the IME inset through reflection. On platforms without WindowInsets.Type or
   * getRootWindowInsets the lookup throws, keyboard stays 0, and the overlap heuristic below
   * applies.
   */
  private static JSONObject viewport() throws Exception {
    View decor=activity.getWindow().getDecorView();
    Rect visible=new Rect();
    decor.getWindowVisibleDisplayFrame(visible);
    int fullHeight=decor.getRootView().getHeight(),windowWidth=decor.getRootView().getWidth();
    int overlap=Math.max(0,fullHeight-visible.bottom),top=Math.max(0,visible.top),keyboard=0;
    try {
      Object insets=View.class.getMethod("getRootWindowInsets").invoke(decor);
      int ime=(Integer)Class.forName("android.view.WindowInsets$Type").getMethod("ime").invoke(null);
      if(insets!=null&&(Boolean)insets.getClass().getMethod("isVisible",int.class).invoke(insets,ime)) {
        Object padding=insets.getClass().getMethod("getInsets",int.class).invoke(insets,ime);
        keyboard=padding.getClass().getField("bottom").getInt(padding);
      }
    } catch(Exception ignored) {}
    // Without reported IME insets, treat a large bottom overlap as the keyboard.
    if(keyboard==0&&overlap>Math.max(100,fullHeight/6))keyboard=overlap;
    return new JSONObject().put("windowHeight",fullHeight).put("windowWidth",windowWidth)
      .put("visibleHeight",Math.max(1,visible.height())).put("keyboardHeight",keyboard)
      .put("topInset",top);
  }
  static void refresh(){if(activity==null||activity.isFinishing())return;try{
    JSONObject state=viewport().put("signedIn",Community.hasSession()).put("user",Community.accountName())
      .put("offline",Community.offline()).put("message",Community.message()).put("busy",Community.working())
      .put("openAccount",requestedPage);
    // Identical state is never rewritten, which keeps frequent polling cheap.
    String value=state.toString(); if(value.equals(last))return;
    File target=new File(activity.getFilesDir(),"jime-community-ui.json"),temporary=new File(target+".tmp");
    FileOutputStream stream=new FileOutputStream(temporary);
    try{stream.write(value.getBytes("UTF-8"));}finally{stream.close();}
    // On a failed rename, or any exception, last keeps its old value, so the next refresh tries
    // the write again.
    if(!temporary.renameTo(target)){temporary.delete();return;}
    last=value;
  }catch(Exception ignored){}}
}
