/*
 * Keeps downloaded bytes keyed by URL inside one password-protected zip whose entries use AES-256,
 * so many small assets share a single file in app storage. The zip password is random, created on
 * first use, and kept in SharedPreferences encrypted with an AES-GCM key from the Android
 * Keystore; if that step fails the password is null and every public call returns early. The entry
 * index is loaded lazily into a set under a read-write lock: reads share the read lock, while
 * loading, writing and resetting take the write lock. Any load, read or write failure deletes the
 * whole pack and starts again empty.
 */
package com.talnebex.tournament.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Store de assets offline-first, em blocos (não 1 arquivo por imagem).
 *
 * Todos os assets ficam dentro de UM único zip criptografado por senha (AES-256, via zip4j).
 * A senha é gerada no aparelho e guardada nas SharedPreferences cifrada por uma chave da
 * Android Keystore.
 *
 * Chave = sha256(url.trim()). Valor = bytes brutos.
 * Se a senha não decifrar, o pack é descartado e recriado com senha nova; se a Keystore
 * falhar de vez, o store fica desabilitado e has()/read()/put() viram no-op.
 */
public final class AssetStore {

    /**
     * Lowercase hex digits indexed by nibble value 0 to 15, used by keyFor.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS    = "talnebex_asset_pack_key";
    private static final String PREFS    = "talnebex_asset_pack";
    /**
     * SharedPreferences keys for the Base64 password ciphertext and its GCM IV; both must be
     * present before decryption is tried.
     */
    private static final String K_PW     = "pw_ct";
    private static final String K_IV     = "pw_iv";

    /** refaz o pack do começo se passar disso. */
    private static final long MAX_PACK_BYTES  = 200L * 1024 * 1024;   // 200 MB
    /** maior entrada aceita individual: 8 MB. */
    public  static final long MAX_ENTRY_BYTES = 8L  * 1024 * 1024;

    /**
     * Created once by get and never replaced, so the password and pack file stay fixed for the
     * process.
     */
    private static AssetStore INSTANCE;

    /**
     * Always the application context, because get passes getApplicationContext, so the singleton
     * holds no activity.
     */
    private final Context app;
    private final File    packFile;
    /**
     * Null when the Keystore step failed; isEnabled reads this, and it never changes after
     * construction.
     */
    private final char[]  password;

    /**
     * Guards keys, zip and the pack file. A ReentrantReadWriteLock cannot upgrade a read lock to a
     * write lock, which is why read releases its read lock before resetting.
     */
    private final ReentrantReadWriteLock rw = new ReentrantReadWriteLock();
    /**
     * A single thread, so putAsync writes run one after another in the order they were submitted.
     */
    private final ExecutorService        writer = Executors.newSingleThreadExecutor(); // grava os puts em série

    /** nomes (sha256 hex) de tudo dentro do pack; null = ainda não carregado */
    private Set<String> keys;
    /**
     * Open handle on the pack. It is null before the first load, after a reset, or when no file
     * existed at load time; put opens it on demand.
     */
    private ZipFile     zip;

    private AssetStore(Context context) {
        app = context;
        File dir = new File(context.getFilesDir(), "assets_pack");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        packFile = new File(dir, "talnebex_assets.zip");
        // Runs last so that packFile is already set, because a failed decryption inside deletes
        // the stale pack.
        password = loadOrCreatePassword();
    }

    /** instância única amarrada ao process (vive o app todo). */
    public static synchronized AssetStore get(Context context) {
        // The first caller's context decides the instance; later calls get the same one whatever
        // context they pass.
        if (INSTANCE == null) INSTANCE = new AssetStore(context.getApplicationContext());
        return INSTANCE;
    }

    /** false = Keystore não funcionou: store vira no-op. */
    public boolean isEnabled() { return password != null; }

    /** sha256(url.trim()) em hex minúsculo = nome de entrada do zip. */
    public static String keyFor(String url) {
        try {
            byte[] dig = MessageDigest.getInstance("SHA-256")
                    .digest(url.trim().getBytes(StandardCharsets.UTF_8));
            char[] out = new char[dig.length * 2];
            for (int i = 0; i < dig.length; i++) {
                // The high nibble comes first. The & 0xF drops the sign bits that >> spreads from
                // negative bytes, so byte 0xA3 becomes "a" then "3".
                out[i * 2]     = HEX[(dig[i] >> 4) & 0xF];
                out[i * 2 + 1] = HEX[dig[i] & 0xF];
            }
            return new String(out);
        } catch (Exception e) {
            // SHA-256 indisponível: cai no hashCode do url
            return Integer.toHexString(url.hashCode());
        }
    }

    // ---------------------------------------------------------------- load

    /** carrega o pack e o índice de entradas (uma vez). */
    private void ensureLoaded() {
        // Fast path under the shared lock: once keys is non-null the method returns without
        // blocking other readers.
        rw.readLock().lock();
        try {
            if (keys != null) return;
        } finally {
            rw.readLock().unlock();
        }
        rw.writeLock().lock();
        try {
            // Checked again under the write lock because another thread may have finished loading
            // between the two locks.
            if (keys != null) return;
            Set<String> k = new HashSet<>();
            if (packFile.exists()) {
                try {
                    ZipFile z = new ZipFile(packFile, password);
                    List<FileHeader> headers = z.getFileHeaders();
                    // Entry names are the hex keys written by put, so has can answer from this set
                    // without opening any entry.
                    if (headers != null) for (FileHeader h : headers) k.add(h.getFileName());
                    zip = z;
                } catch (Exception e) {
                    // The reset deletes the file and leaves zip null, and the cleared local set
                    // then becomes keys, so the store starts empty.
                    resetPackLocked(); // corrompido / senha trocou: recomeça vazio
                    k.clear();
                }
            }
            // Set last, so a non-null keys means loading has finished.
            keys = k;
        } finally {
            rw.writeLock().unlock();
        }
    }

    // ------------------------------------------------------------- public

    /** true = esse url está guardado no pack deste aparelho. */
    public boolean has(String url) {
        if (!isEnabled() || url == null) return false;
        ensureLoaded();
        String key = keyFor(url);
        rw.readLock().lock();
        try {
            // keys may be a fresh empty set after a concurrent reset, so a URL stored earlier can
            // report false.
            return keys != null && keys.contains(key);
        } finally {
            rw.readLock().unlock();
        }
    }

    /** bytes do url, ou null se não tem / corrompeu (pack é descartado). */
    public byte[] read(String url) {
        if (!isEnabled() || url == null) return null;
        ensureLoaded();
        String key = keyFor(url);
        boolean corrupt = false;
        rw.readLock().lock();
        try {
            // A reset or an unknown URL returns null here without touching the zip.
            if (zip == null || keys == null || !keys.contains(key)) return null;
            FileHeader h = zip.getFileHeader(key);
            if (h == null) return null;
            try (InputStream in = zip.getInputStream(h)) {
                // The initial capacity is the header size clamped between 1024 and 8 MB: a
                // 500-byte entry gets 1024, and a 20 MB size gets 8,388,608. This only sizes the
                // buffer; a longer stream still grows it.
                ByteArrayOutputStream out = new ByteArrayOutputStream(
                        (int) Math.min(Math.max(h.getUncompressedSize(), 1024),
                                MAX_ENTRY_BYTES));
                // Copies in 64 KB chunks until read returns 0 or -1.
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return out.toByteArray();
            }
        } catch (Exception e) {
            // A wrong password, a damaged entry and an I/O error all end here; the pack is dropped
            // once the read lock is released.
            corrupt = true; // falha ao ler/decifrar: descarta o pack
            return null;
        } finally {
            rw.readLock().unlock();
            if (corrupt) {
                // Taken only after the read lock is released, because a thread holding the read
                // lock would wait forever for the write lock.
                rw.writeLock().lock();
                try { resetPackLocked(); } finally { rw.writeLock().unlock(); }
            }
        }
    }

    /** grava em background, no thread do writer. */
    public void putAsync(String url, byte[] data) {
        if (!isEnabled() || url == null || data == null || data.length == 0) return;
        // put repeats these checks, so this only avoids queueing useless tasks; the size limit is
        // applied later on the writer thread.
        writer.execute(() -> put(url, data));
    }

    /** grava (síncrono) se ainda não existe. */
    public void put(String url, byte[] data) {
        if (!isEnabled() || url == null || data == null || data.length == 0) return;
        // Oversized data is dropped silently; for example, 9 MB is more than the 8,388,608-byte
        // limit.
        if (data.length > MAX_ENTRY_BYTES) return; // grande demais, não guarda
        ensureLoaded();
        String key = keyFor(url);
        rw.writeLock().lock();
        try {
            // The pack size limit is enforced only here, before an add: a pack over 209,715,200
            // bytes is deleted, and this entry starts a new one.
            if (packFile.exists() && packFile.length() > MAX_PACK_BYTES) resetPackLocked();
            if (keys == null) keys = new HashSet<>();
            // The first write wins, so the same URL is never rewritten, even with different bytes.
            if (keys.contains(key)) return; // já tem esse exato url
            if (zip == null) zip = new ZipFile(packFile, password);
            ZipParameters p = new ZipParameters();
            p.setFileNameInZip(key);
            // Entries are stored without compression and are only encrypted.
            p.setCompressionMethod(CompressionMethod.STORE); // sem compressão
            p.setEncryptFiles(true);
            p.setEncryptionMethod(EncryptionMethod.AES);
            p.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
            zip.addStream(new ByteArrayInputStream(data), p);
            // The key is recorded only after addStream returns, so a failed add never leaves a key
            // without bytes.
            keys.add(key);
        } catch (Exception e) {
            // Any failure, including opening the zip, discards every stored entry, not just this
            // one.
            resetPackLocked(); // recomeça do zero
        } finally {
            rw.writeLock().unlock();
        }
    }

    /** limpa TUDO e recria na próxima gravação. */
    public void clear() {
        rw.writeLock().lock();
        try { resetPackLocked(); } finally { rw.writeLock().unlock(); }
    }

    /** zera o estado (chama com write lock). */
    private void resetPackLocked() {
        // Callers must hold the write lock. keys becomes an empty set rather than null, so
        // ensureLoaded does not load again from the deleted file.
        zip  = null;
        keys = new HashSet<>();
        //noinspection ResultOfMethodCallIgnored
        packFile.delete();
    }

    // ------------------------------------------------- senha (Android Keystore)

    /**
     * A senha do zip é material aleatório gerado aqui, guardado CIFRADO pela chave da
     * Keystore (AES-GCM) nas SharedPreferences. Retorna null se a Keystore falhar.
     */
    private char[] loadOrCreatePassword() {
        try {
            SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String ct64 = sp.getString(K_PW, null);
            String iv64 = sp.getString(K_IV, null);
            // If only one of the two values exists, a new password is made and the pack is not
            // deleted here; the next load then fails to open it and resets it.
            if (ct64 != null && iv64 != null) {
                try {
                    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                    // Uses a 128-bit GCM tag; a different key or altered ciphertext makes doFinal
                    // throw, which goes to the catch below.
                    c.init(Cipher.DECRYPT_MODE, keystoreKey(),
                            new GCMParameterSpec(128, Base64.decode(iv64, Base64.NO_WRAP)));
                    return new String(c.doFinal(Base64.decode(ct64, Base64.NO_WRAP)),
                            StandardCharsets.UTF_8).toCharArray();
                } catch (Exception decryptFail) {
                    // senha não decifra: o zip antigo é indecifrável;
                    // descarta e recomeça com senha nova
                    //noinspection ResultOfMethodCallIgnored
                    packFile.delete();
                }
            }
            // primeira vez (ou resetou): gera senha aleatória de 44 chars (32 bytes em base64)
            byte[] raw = new byte[32];
            // 32 random bytes in Base64 without line wrapping give 44 characters (4 × ceil(32/3)),
            // and that text is used directly as the zip password.
            new SecureRandom().nextBytes(raw);
            String pw = Base64.encodeToString(raw, Base64.NO_WRAP);

            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher picks one, which is read back with getIV and stored
            // next to the ciphertext.
            c.init(Cipher.ENCRYPT_MODE, keystoreKey());
            byte[] ct = c.doFinal(pw.getBytes(StandardCharsets.UTF_8));
            // apply writes in the background; the password returned below is used at once.
            sp.edit()
              .putString(K_PW, Base64.encodeToString(ct, Base64.NO_WRAP))
              .putString(K_IV, Base64.encodeToString(c.getIV(), Base64.NO_WRAP))
              .apply();
            return pw.toCharArray();
        } catch (Exception e) {
            // Any Keystore or cipher error leaves password null, so every public method returns
            // early.
            return null; // desabilita o store
        }
    }

    /** chave AES/GCM no Android Keystore (cria uma vez). */
    private static SecretKey keystoreKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        // The Android Keystore provider is opened with load(null) because it takes no input
        // stream.
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            // A key made on an earlier run stays in the Keystore under ALIAS across restarts.
            return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        // Limited to GCM with no padding, which matches the AES/GCM/NoPadding transformation used
        // above.
        kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return kg.generateKey();
    }
}
