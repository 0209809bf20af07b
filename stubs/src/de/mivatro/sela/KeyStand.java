/*
 * Stand-in for the phone's keystore hardware, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" whose KeyGenerator really generates an AES key of the size and under the alias
 * of a KeyGenParameterSpec, and whose KeyStore keeps such keys in memory. Installed by the tests
 * and the start, never by the app.
 */
package de.mivatro.sela;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeyStand extends Provider {
    /**
     * Unlike the phone's keystore, keys live only in this static map for the life of the JVM, are
     * emptied by install and do not survive a restart.
     */
    static final Map<String, Key> keys = new ConcurrentHashMap<>();

    KeyStand() {
        super("AndroidKeyStore", "1", "keystore stand-in");
        put("KeyStore.AndroidKeyStore", Keys.class.getName());
        put("KeyGenerator.AES", Aes.class.getName());
    }

    // Replaces an earlier copy, which may come from another Robolectric class loader.
    static void install() {
        keys.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeyStand());
    }

    public static final class Aes extends KeyGeneratorSpi {
        KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) { }
        @Override protected void engineInit(int size, SecureRandom random) { }
        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom random) {
            spec = (KeyGenParameterSpec) p;
        }

        @Override protected SecretKey engineGenerateKey() {
            // Unlike keys in the phone's keystore, this key is plain bytes in memory, so its
            // getEncoded gives the key material, and the spec's purposes and block modes are not
            // enforced.
            byte[] b = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(b);
            SecretKey k = new SecretKeySpec(b, "AES");
            keys.put(spec.getKeystoreAlias(), k);
            return k;
        }
    }

    public static final class Keys extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password,
                                                Certificate[] chain) { keys.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream out, char[] password) { }
        @Override public void engineLoad(InputStream in, char[] password) { }
    }
}
