/*
 * Records game-variant fingerprints in a JSON object file that maps 32 lowercase hex digits to
 * "demo" or "completa", capped at 1024 entries and 65535 bytes. record validates the entire
 * existing file before adding one entry. It then replaces the file through a temporary copy and a
 * .bak backup, restoring the backup when the final rename fails or when only the backup is found.
 */
package org.zaldeno.narration;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONObject;

final class SociedadeVariantRegistry {
  private SociedadeVariantRegistry(){}
  static final int MAX=1024, LIMIT=65535;
  static boolean valid(String fingerprint,String variant){
    return fingerprint!=null&&fingerprint.matches("[a-f0-9]{32}")&&("demo".equals(variant)||"completa".equals(variant));
  }
  /**
   * Returns false when the campaign is not 900, an argument is invalid, the fingerprint is
   * already present, or 1024 entries exist. It throws on a corrupt registry or any failed file
   * step.
   */
  static boolean record(File registry,String fingerprint,int campaignId,String variant)throws Exception{
    if(campaignId!=900||!valid(fingerprint,variant))return false;
    File backup=new File(registry.getParentFile(),registry.getName()+".bak");
    // A .bak with no registry means an earlier write stopped between the two renames, so the
    // backup is restored before anything is read.
    if(!registry.exists()&&backup.exists()&&!backup.renameTo(registry))
      throw new IOException("Variant recovery unavailable");
    JSONObject value=new JSONObject();
    if(registry.exists()){
      value=CloudSaveStore.object(CloudSaveStore.read(registry,LIMIT));
      Iterator<String> keys=value.keys();
      while(keys.hasNext()){String key=keys.next(),item=value.get(key) instanceof String?(String)value.get(key):"";
        if(!valid(key,item))throw new IOException("Invalid variant registry");}
    }
    if(value.has(fingerprint)||value.length()>=MAX)return false;
    value.put(fingerprint,variant);
    byte[] encoded=value.toString().getBytes("UTF-8");
    if(encoded.length>LIMIT)throw new IOException("Variant registry full");
    File temporary=new File(registry.getParentFile(),registry.getName()+".tmp");
    CloudSaveStore.write(temporary,encoded);
    // The old registry is moved to .bak before the temporary file takes its place, and it is moved
    // back if that rename fails.
    if(registry.exists()){
      if(backup.exists()&&!backup.delete())throw new IOException("Variant backup unavailable");
      if(!registry.renameTo(backup))throw new IOException("Variant backup unavailable");
    }
    if(!temporary.renameTo(registry)){
      if(backup.exists())backup.renameTo(registry);
      throw new IOException("Variant write unavailable");
    }
    if(backup.exists())backup.delete();
    return true;
  }
}
