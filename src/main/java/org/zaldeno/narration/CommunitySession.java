/*
 * Keeps a small byte blob encrypted on disk, tied to an RSA key pair held in the Android keystore
 * under one alias. save seals the bytes with the keystore public key and writes them through a
 * synced temporary file and a rename, and load reads them back and opens them with the private
 * key. Both go through keys, which creates the pair on first use. seal and open are exact
 * inverses: a fresh 64-byte secret is RSA-wrapped, its first half keys AES-CBC and its second half
 * keys HMAC-SHA256, and open checks the MAC before it decrypts anything.
 */
package org.zaldeno.narration;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

final class CommunitySession {
  private static final String ALIAS="jime.community.session.v1";
  private CommunitySession() {}

  /**
   * Loads the keystore and, only when the alias is absent, builds a KeyPairGeneratorSpec through
   * reflection and generates an RSA pair inside the keystore, so later calls just reload the
   * existing pair.
   */
  private static KeyStore keys(Context context) throws Exception {
    KeyStore store=KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if(!store.containsAlias(ALIAS)) {
      Class<?> spec=Class.forName("android.security.KeyPairGeneratorSpec$Builder");
      Object builder=spec.getConstructor(Context.class).newInstance(context);
      spec.getMethod("setAlias",String.class).invoke(builder,ALIAS);
      spec.getMethod("setSubject",X500Principal.class).invoke(builder,new X500Principal("CN=JiME Comunidade"));
      spec.getMethod("setSerialNumber",BigInteger.class).invoke(builder,BigInteger.ONE);
      Calendar end=Calendar.getInstance();
      end.add(Calendar.YEAR,20);
      // The validity period starts one day (86400000 ms) before now and ends 20 years after, so
      // the certificate already covers the moment of creation.
      spec.getMethod("setStartDate",Date.class).invoke(builder,new Date(System.currentTimeMillis()-86400000L));
      spec.getMethod("setEndDate",Date.class).invoke(builder,end.getTime());
      AlgorithmParameterSpec generated=(AlgorithmParameterSpec)spec.getMethod("build").invoke(builder);
      KeyPairGenerator generator=KeyPairGenerator.getInstance("RSA","AndroidKeyStore");
      generator.initialize(generated);
      generator.generateKeyPair();
    }
    return store;
  }
  // Layout: magic, wrapped key material, IV, ciphertext, then an HMAC over all preceding bytes.
  static byte[] seal(byte[] clear,PublicKey key) throws Exception {
    // Capping input at 4096 bytes bounds the ciphertext at 4112 bytes (PKCS5 adds a full 16-byte
    // block to a 4096-byte input), which is the largest length open accepts.
    if(clear.length>4096) throw new IOException("Sessão inválida.");
    // Bytes 0 to 31 of material become the AES-256 key and bytes 32 to 63 the HMAC key. Each call
    // draws a new secret and IV.
    byte[] material=new byte[64], iv=new byte[16];
    SecureRandom random=new SecureRandom(); random.nextBytes(material); random.nextBytes(iv);
    Cipher rsa=Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.ENCRYPT_MODE,key);
    // The wrapped length equals the RSA modulus size in bytes, for example 256 for a 2048-bit key,
    // and open accepts 128 to 1024.
    byte[] wrapped=rsa.doFinal(material);
    Cipher aes=Cipher.getInstance("AES/CBC/PKCS5Padding");
    aes.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(Arrays.copyOfRange(material,0,32),"AES"),new IvParameterSpec(iv));
    byte[] encrypted=aes.doFinal(clear);
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    DataOutputStream data=new DataOutputStream(out);
    data.writeInt(0x4a434d31); data.writeInt(wrapped.length); data.write(wrapped); data.write(iv);
    data.writeInt(encrypted.length); data.write(encrypted); data.flush();
    Mac mac=Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(Arrays.copyOfRange(material,32,64),"HmacSHA256"));
    // The MAC covers every byte written so far, from the magic through the ciphertext, and becomes
    // the final 32 bytes of the output.
    out.write(mac.doFinal(out.toByteArray()));
    Arrays.fill(material,(byte)0);
    return out.toByteArray();
  }
  static byte[] open(byte[] value,PrivateKey key) throws Exception {
    // A well-formed blob is at least 4+4+128+16+4+16+32 = 204 bytes, so anything under 100 cannot
    // be one. The upper bound keeps later allocations small.
    if(value.length>8192||value.length<100) throw new IOException("Sessão inválida.");
    DataInputStream data=new DataInputStream(new ByteArrayInputStream(value));
    if(data.readInt()!=0x4a434d31) throw new IOException("Sessão inválida.");
    int wrappedLength=data.readInt();
    // Requiring room for the rest of the header and the MAC stops an oversized length field from
    // driving the allocation below.
    if(wrappedLength<128||wrappedLength>1024||wrappedLength>value.length-64) throw new IOException("Sessão inválida.");
    byte[] wrapped=new byte[wrappedLength]; data.readFully(wrapped);
    byte[] iv=new byte[16]; data.readFully(iv);
    int encryptedLength=data.readInt();
    // available() must be exactly ciphertext plus MAC, so no bytes trail the MAC and the last 32
    // bytes of value are the tag that is compared below.
    if(encryptedLength<16||encryptedLength>4112||data.available()!=encryptedLength+32) throw new IOException("Sessão inválida.");
    byte[] encrypted=new byte[encryptedLength]; data.readFully(encrypted);
    byte[] mac=new byte[32]; data.readFully(mac);
    Cipher rsa=Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.DECRYPT_MODE,key);
    byte[] material=rsa.doFinal(wrapped);
    // seal always wraps exactly 64 bytes, so any other unwrapped length is rejected.
    if(material.length!=64) throw new IOException("Sessão inválida.");
    Mac signer=Mac.getInstance("HmacSHA256");
    signer.init(new SecretKeySpec(Arrays.copyOfRange(material,32,64),"HmacSHA256"));
    // The MAC is checked over all bytes except the final 32 before AES runs, so altered ciphertext
    // or header fields are rejected without being decrypted.
    if(!MessageDigest.isEqual(mac,signer.doFinal(Arrays.copyOf(value,value.length-32))))
      throw new IOException("Sessão inválida.");
    Cipher aes=Cipher.getInstance("AES/CBC/PKCS5Padding");
    aes.init(Cipher.DECRYPT_MODE,new SecretKeySpec(Arrays.copyOfRange(material,0,32),"AES"),new IvParameterSpec(iv));
    byte[] clear=aes.doFinal(encrypted);
    Arrays.fill(material,(byte)0);
    return clear;
  }
  static void save(Context context,File file,byte[] clear) throws Exception {
    // keys runs first, so the first save on a device also creates the key pair.
    byte[] encoded=seal(clear,keys(context).getCertificate(ALIAS).getPublicKey());
    File temporary=new File(file+".tmp");
    FileOutputStream stream=new FileOutputStream(temporary);
    try { stream.write(encoded); stream.getFD().sync(); } finally { stream.close(); }
    // When the rename fails, the temporary file is removed and the target file is not replaced.
    if(!temporary.renameTo(file)){temporary.delete();throw new IOException("Não foi possível guardar a sessão.");}
  }
  /**
   * Returns null only when no regular file exists. Read, format, MAC and decryption failures
   * surface as exceptions. 8192 matches the size bound in open.
   */
  static byte[] load(Context context,File file) throws Exception {
    if(!file.isFile()) return null;
    FileInputStream stream=new FileInputStream(file);
    byte[] encoded;
    try{encoded=CommunityPacks.read(stream,8192);}finally{stream.close();}
    return open(encoded,(PrivateKey)keys(context).getKey(ALIAS,null));
  }
}
