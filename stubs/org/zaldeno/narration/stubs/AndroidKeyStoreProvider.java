/*
 * Stand-in for a device's Android keystore, which Robolectric doesn't have: a java.security
 * Provider named "AndroidKeyStore" with the KeyStore and RSA KeyPairGenerator services that
 * CommunitySession calls. The generator takes the KeyPairGeneratorSpec it is given and keeps the
 * pair under that spec's alias, in memory, for the life of the process. install() registers it;
 * the Robolectric start (GameHost) and the tests call it, as the host's part.
 */
package org.zaldeno.narration.stubs;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
  private static final Map<String, KeyPair> PAIRS = new ConcurrentHashMap<>();

  private AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "Android keystore stand-in");
    putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
      @Override public Object newInstance(Object parameter) { return new Store(); }
    });
    putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
      @Override public Object newInstance(Object parameter) { return new Generator(); }
    });
  }

  public static synchronized void install() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
  }

  static final class Generator extends KeyPairGeneratorSpi {
    private String alias;

    @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
      alias = ((KeyPairGeneratorSpec) spec).getKeystoreAlias();
    }

    @Override public void initialize(int size, SecureRandom random) {
      throw new UnsupportedOperationException("A KeyPairGeneratorSpec with an alias is needed");
    }

    @Override public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        // Always 2048 bits here, and the spec's key size, subject, serial and dates are ignored,
        // whereas Android's keystore generator applies them.
        rsa.initialize(2048);
        KeyPair pair = rsa.generateKeyPair();
        PAIRS.put(alias, pair);
        return pair;
      } catch (Exception problem) {
        throw new IllegalStateException(problem);
      }
    }
  }

  /** A certificate that only carries the public key, as CommunitySession reads nothing else. */
  static final class KeyCertificate extends Certificate {
    private final PublicKey key;

    KeyCertificate(PublicKey key) {
      super("X.509");
      this.key = key;
    }

    @Override public PublicKey getPublicKey() { return key; }
    @Override public byte[] getEncoded() { return key.getEncoded(); }
    @Override public void verify(PublicKey publicKey) { throw new UnsupportedOperationException(); }
    @Override public void verify(PublicKey publicKey, String provider) { throw new UnsupportedOperationException(); }
    @Override public String toString() { return "KeyCertificate " + key.getAlgorithm(); }
  }

  static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) { }
    @Override public boolean engineContainsAlias(String alias) { return PAIRS.containsKey(alias); }
    @Override public boolean engineIsKeyEntry(String alias) { return PAIRS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public int engineSize() { return PAIRS.size(); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(PAIRS.keySet()); }

    @Override public Key engineGetKey(String alias, char[] password) {
      KeyPair pair = PAIRS.get(alias);
      // This is a plain software RSA key whose encoding can be read, unlike an Android keystore
      // private key, which gives no encoded form.
      return pair == null ? null : pair.getPrivate();
    }

    @Override public Certificate engineGetCertificate(String alias) {
      KeyPair pair = PAIRS.get(alias);
      // Android returns a self-signed X509Certificate here; this one is not an X509Certificate and
      // cannot be verified.
      return pair == null ? null : new KeyCertificate(pair.getPublic());
    }

    @Override public Certificate[] engineGetCertificateChain(String alias) {
      Certificate certificate = engineGetCertificate(alias);
      return certificate == null ? null : new Certificate[] {certificate};
    }

    /**
     * Always null here; Android gives the entry's creation date.
     */
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
    @Override public void engineDeleteEntry(String alias) { PAIRS.remove(alias); }

    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override public void engineSetCertificateEntry(String alias, Certificate certificate) {
      throw new UnsupportedOperationException();
    }

    @Override public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }
}
