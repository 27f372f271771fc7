/*
 * Decides whether a narration clip may play and records, per save slot, which clip names have
 * already been heard. Settings live in SharedPreferences, and heard names are kept one per line in
 * <slot>.txt under the narration directory. In memory there is the current slot, its heard set,
 * and aliases that map a numbered slot to the 32-hex id it later gained. generation rises on start
 * and on a reset that discards state, so started calls tagged with an older value are ignored.
 * Every non-private method locks the class.
 */
package org.zaldeno.narration;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class NarrationPolicy {
  private static final String HISTORY="PREF_JIME_NARRAR_HISTORIA";
  private static final String GAME="PREF_JIME_NARRAR_JOGO";
  private static final String FREQUENCY="PREF_JIME_NARRAR_VEZES";
  /**
   * Caps on history size: at most 20000 names kept in memory or loaded, and files over 8 MiB are
   * neither read nor appended to.
   */
  private static final int MAX_NAMES=20_000;
  private static final int MAX_BYTES=8*1024*1024;
  private static SharedPreferences prefs;
  private static File directory;
  private static String current="";
  private static long generation;
  private static Set<String> heard=new LinkedHashSet<String>();
  private static final Map<String,String> aliases=new HashMap<String,String>();
  private NarrationPolicy(){}

  static synchronized void start(SharedPreferences value,File narrationDirectory){
    prefs=value;directory=narrationDirectory;current="";heard=new LinkedHashSet<String>();aliases.clear();generation++;
  }
  static synchronized String voice(){
    // Anything other than the two named voices, including a missing preferences object, reads as
    // "auto".
    String value=prefs==null?"auto":prefs.getString("PREF_JIME_NARRATOR","auto");
    return "flavia".equals(value)||"persy".equals(value)?value:"auto";
  }
  static synchronized void setVoice(String value){
    if(prefs==null||!("auto".equals(value)||"flavia".equals(value)||"persy".equals(value)))return;
    prefs.edit().putString("PREF_JIME_NARRATOR",value).commit();
  }
  /**
   * Without preferences, history and game texts default to on and once to off.
   */
  static boolean history(){synchronized(NarrationPolicy.class){return prefs==null||prefs.getBoolean(HISTORY,true);}}
  static boolean gameTexts(){synchronized(NarrationPolicy.class){return prefs==null||prefs.getBoolean(GAME,true);}}
  static boolean once(){synchronized(NarrationPolicy.class){return prefs!=null&&"uma".equals(prefs.getString(FREQUENCY,"sempre"));}}
  static synchronized void setHistory(boolean value){if(prefs!=null)prefs.edit().putBoolean(HISTORY,value).commit();}
  static synchronized void setGame(boolean value){if(prefs!=null)prefs.edit().putBoolean(GAME,value).commit();}
  static synchronized void setFrequency(String value){
    if(prefs==null||!("uma".equals(value)||"sempre".equals(value)))return;
    prefs.edit().putString(FREQUENCY,value).commit();
  }
  static synchronized boolean permitsType(String name){
    // The voice prefix is stripped first, so "Persy__SdA_Gen_x" is judged as "SdA_Gen_x" and needs
    // both history() and gameTexts().
    if(name.startsWith("Persy__"))name=name.substring(7);else if(name.startsWith("Flavia__"))name=name.substring(8);
    return history()&&(!name.startsWith("SdA_Gen_")||gameTexts());
  }
  static synchronized long generation(){return generation;}

  private static String validSlot(String value){
    if(value==null)return "";
    value=value.toLowerCase(Locale.ROOT);
    // After lowercasing, only 32 hex digits or "slot" plus 1 to 3 digits survive. Everything else
    // becomes "", which the rest of the class treats as no slot. This also limits slot file names
    // to these forms.
    return value.matches("[0-9a-f]{32}|slot[0-9]{1,3}")?value:"";
  }
  /**
   * Names are stored one per line inside the directory, so line breaks and path separators are
   * excluded.
   */
  private static boolean validName(String value){
    return value!=null&&value.length()>0&&value.length()<=240&&value.indexOf('/')<0
      &&value.indexOf('\\')<0&&value.indexOf('\n')<0&&value.indexOf('\r')<0;
  }
  private static String resolve(String slot){
    slot=validSlot(slot);
    // Follows at most one alias hop.
    return aliases.containsKey(slot)?aliases.get(slot):slot;
  }
  /**
   * Missing or oversized files give an empty set. Invalid lines are skipped, duplicates collapse,
   * and reading stops at 20000 names. An IOException is logged and the names read so far are
   * returned.
   */
  private static Set<String> load(String slot){
    Set<String> result=new LinkedHashSet<String>();
    if(directory==null||slot.length()==0)return result;
    File file=new File(directory,slot+".txt");
    if(!file.isFile()||file.length()>MAX_BYTES)return result;
    try{
      BufferedReader reader=new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
      try{
        for(String line=reader.readLine();line!=null&&result.size()<MAX_NAMES;line=reader.readLine())
          if(validName(line))result.add(line);
      }finally{reader.close();}
    }catch(IOException e){
      Log.w("JiMENarracao","Narration history unavailable: "+e.getClass().getSimpleName());
    }
    return result;
  }
  /**
   * Writes the whole set to <slot>.tmp and renames it over <slot>.txt. Returns false when there is
   * no directory, no slot, or a write or fallback step fails.
   */
  private static boolean save(String slot,Set<String> names){
    if(directory==null||slot.length()==0)return false;
    try{
      if(!directory.isDirectory()&&!directory.mkdirs())return false;
      File target=new File(directory,slot+".txt"),temporary=new File(directory,slot+".tmp");
      Writer writer=new OutputStreamWriter(new FileOutputStream(temporary),"UTF-8");
      try{for(String name:names){writer.write(name);writer.write('\n');}}finally{writer.close();}
      if(!temporary.renameTo(target)){
        // Rename failed: append the missing names to the existing file instead.
        temporary.delete();
        if(!target.isFile())return false;
        Set<String> committed=load(slot);
        // Only names missing from the file on disk are appended, so the fallback does not
        // duplicate entries.
        for(String name:names)if(!committed.contains(name)&&!append(slot,name))return false;
      }
      return true;
    }catch(IOException e){
      Log.w("JiMENarracao","Could not save narration history: "+e.getClass().getSimpleName());
      return false;
    }
  }
  private static boolean append(String slot,String name){
    if(directory==null||slot.length()==0)return false;
    try{
      if(!directory.isDirectory()&&!directory.mkdirs())return false;
      File target=new File(directory,slot+".txt");
      // Appending stops once the file exceeds 8 MiB and false is returned.
      if(target.length()>MAX_BYTES)return false;
      FileOutputStream stream=new FileOutputStream(target,true);
      try{stream.write((name+"\n").getBytes("UTF-8"));}finally{stream.close();}
      return true;
    }catch(IOException e){
      Log.w("JiMENarracao","Could not append narration history: "+e.getClass().getSimpleName());
      return false;
    }
  }
  static synchronized void observeSlot(String value){
    String slot=resolve(value);
    if(slot.length()==0||slot.equals(current))return;
    Set<String> loaded=load(slot);
    // A numbered slot that gains a save id carries its history over to the id.
    if(current.startsWith("slot")&&slot.matches("[0-9a-f]{32}")){
      String oldSlot=current;
      // The numbered slot's in-memory names join the id's stored history. The alias lets later
      // calls with the numbered slot resolve to the id. The old file is deleted only after the
      // merged set was saved.
      loaded.addAll(heard);
      aliases.put(oldSlot,slot);
      if(save(slot,loaded)&&directory!=null)new File(directory,oldSlot+".txt").delete();
    }
    current=slot;heard=loaded;
  }
  static synchronized void observe(String slot,boolean loadedGame){
    // A game that was not loaded resets right after the slot is observed, which clears the state
    // and deletes a numbered slot's file.
    observeSlot(slot);if(!loadedGame)resetSession();
  }
  static synchronized void resetSession(){
    // Only a numbered slot's file is deleted here. Histories under a 32-hex id stay on disk.
    if(current.startsWith("slot")&&directory!=null)new File(directory,current+".txt").delete();
    // generation moves only when there was state to discard, so repeated resets do not invalidate
    // anything further.
    if(current.length()>0||!aliases.isEmpty())generation++;
    current="";heard=new LinkedHashSet<String>();aliases.clear();
  }
  /**
   * Also switches the current slot as a side effect. Play is allowed when frequency is not "uma",
   * when the slot is not valid, or when this name has not been heard.
   */
  static synchronized boolean allowed(String name,String slot){
    if(!permitsType(name))return false;
    observeSlot(slot);
    String resolved=resolve(slot);
    return !once()||resolved.length()==0||!heard.contains(name);
  }
  static synchronized void started(String name,String slot,long ownerGeneration){
    // A generation taken before a later start or reset no longer matches, so a clip begun in an
    // earlier session is not recorded in the new one.
    if(ownerGeneration!=generation||!validName(name)||validSlot(slot).length()==0)return;
    observeSlot(slot);
    if(current.length()==0||heard.contains(name)||heard.size()>=MAX_NAMES)return;
    // The name is added in memory and appended to the current slot's file one line at a time,
    // instead of rewriting the whole file.
    heard.add(name);append(current,name);
  }
}
