/*
 * Stand-in for the device's Android Keystore (the "AndroidKeyStore" security provider), which the
 * JVM under Robolectric lacks. It offers, in memory for the process:
 *   - a KeyStore of type "AndroidKeyStore": load(null), containsAlias, getEntry(alias, null) giving
 *     a KeyStore.SecretKeyEntry, getKey, aliases, size, deleteEntry, setEntry of a SecretKeyEntry;
 *   - an AES KeyGenerator that takes an android.security.keystore.KeyGenParameterSpec and stores
 *     the key it makes under the spec's alias.
 * Keys are ordinary javax.crypto.spec.SecretKeySpec AES keys, usable with any provider's Cipher
 * (AssetStore uses "AES/GCM/NoPadding" from the default one). They are lost when the process ends.
 *
 * Use: AndroidKeyStoreProvider.install() before the first KeyStore.getInstance("AndroidKeyStore").
 */
package stub.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** The keys of the process, by alias, with their creation dates. */
    private static final Map<String, SecretKey> KEYS = new LinkedHashMap<>();
    private static final Map<String, Date> CREATED = new LinkedHashMap<>();

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android Keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new AesGenerator();
            }
        });
    }

    /**
     * Registers the provider once (later calls do nothing). A provider of that name registered by
     * another class loader (an earlier Robolectric sandbox) is replaced.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == AndroidKeyStoreProvider.class) return;
        if (present != null) Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static void store(String alias, SecretKey key) {
        synchronized (KEYS) {
            KEYS.put(alias, key);
            CREATED.put(alias, new Date());
        }
    }

    /** The "AndroidKeyStore" KeyStore: a view of KEYS; it holds secret keys only, no certificates. */
    private static final class Store extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            synchronized (KEYS) {
                return KEYS.get(alias);
            }
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            SecretKey key = (SecretKey) engineGetKey(alias, null);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        /**
         * Only secret key entries are taken, and the protection parameter is ignored. The device
         * keystore also stores private key entries with their certificate chains.
         */
        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection)
                throws KeyStoreException {
            if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                throw new KeyStoreException("Only secret key entries are stored");
            }
            store(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey());
        }

        @Override
        public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> entryClass) {
            return entryClass == KeyStore.SecretKeyEntry.class && engineContainsAlias(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            synchronized (KEYS) {
                Date date = CREATED.get(alias);
                return date == null ? null : new Date(date.getTime());
            }
        }

        /**
         * Only secret keys are accepted here, and the password and chain are ignored. The device
         * keystore also takes a private key with its certificate chain.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof SecretKey)) throw new KeyStoreException("Only secret keys are stored");
            store(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded key entries are not supported");
        }

        /**
         * The device keystore stores trusted certificate entries, while this stub refuses every
         * one.
         */
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificate entries are not supported");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            synchronized (KEYS) {
                KEYS.remove(alias);
                CREATED.remove(alias);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (KEYS) {
                return Collections.enumeration(new ArrayList<>(KEYS.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            synchronized (KEYS) {
                return KEYS.containsKey(alias);
            }
        }

        @Override
        public int engineSize() {
            synchronized (KEYS) {
                return KEYS.size();
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The AndroidKeyStore cannot be exported");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("The AndroidKeyStore loads from no stream");
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter param) {
            // Nothing to load: the keys live in KEYS.
        }
    }

    /** The "AES" KeyGenerator of this provider: needs a KeyGenParameterSpec naming the alias. */
    private static final class AesGenerator extends KeyGeneratorSpi {

        private String alias;
        private int keyBits = 256;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            throw new InvalidParameterException("Initialise with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec, got " + params);
            }
            // Only the spec's alias and key size are read. Purposes, block modes, paddings and
            // user-authentication settings have no effect here, though the device keystore
            // enforces them on each use of the key.
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            int bits = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
            if (bits != 128 && bits != 192 && bits != 256) {
                throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + bits);
            }
            alias = spec.getKeystoreAlias();
            keyBits = bits;
            if (random != null) this.random = random;
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new InvalidParameterException("Initialise with a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("Not initialised with a KeyGenParameterSpec");
            byte[] raw = new byte[keyBits / 8];
            random.nextBytes(raw);
            // A plain SecretKeySpec hands out its raw bytes through getEncoded, whereas a key held
            // by the device keystore gives none.
            SecretKey key = new SecretKeySpec(raw, "AES");
            store(alias, key);
            return key;
        }
    }
}
