/*
 * Two key sources meet here. The local work key is rebuilt from the key files by localKey on every
 * at-rest call (ensureKeyFiles first, then getKeyFromFile). Caller-supplied keys serve the CTR
 * call and explicit-key decryption. encryptAES256(byte[]) writes a fresh random IV ahead of the
 * GCM output, and decryptAES256(byte[], byte[]) reads it back from those first bytes. Every key
 * copy made here is zero-filled in a finally block once used, and the same local key also yields
 * the keystore password through getKeyFromFileChar.
 */
package com.i2.dto.security;

import com.i2.util.I2ExceptionUtils;
import com.i2.util.Utils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

/**
 * Secrets at rest, and AES under keys the control centre supplies per call.
 * <p>
 * The local work key is SHA-256 over the three key files security/in1, in2 and out (32 random bytes
 * each, created together on first use). A cluster shares these files through etcd, so every node
 * derives the same key. It is read from the files on every call, so a key change takes effect at once.
 * <p>
 * At-rest form: Base64(12-byte IV || AES-256-GCM ciphertext || 16-byte tag).
 */
public final class AESTools {
    private static final Logger logger = LogManager.getLogger(AESTools.class.getName());
    private static final String[] KEY_FILES = {"in1", "in2", "out"};
    /**
     * The length of each random key file that ensureKeyFiles creates; getKeyFromFile does not
     * check it and hashes whatever bytes the files hold.
     */
    private static final int KEY_FILE_LEN = 32;
    private static final int GCM_IV_LEN = 12;
    private static final int GCM_TAG_LEN = 16;

    private AESTools() {
    }

    /** Encrypts with the local work key; the result is the Base64 at-rest form. */
    public static String encryptAES256(String plain) {
        // The UTF-8 copy is wiped after use; the String itself stays in memory, since Strings
        // cannot be cleared.
        byte[] bytes = plain.getBytes(StandardCharsets.UTF_8);
        try {
            return encryptAES256(bytes);
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /** Encrypts with the local work key; the result is the Base64 at-rest form. */
    public static String encryptAES256(byte[] plain) {
        byte[] key = null;
        try {
            key = localKey();
            // A new random IV on every call means the same plaintext encrypts differently each
            // time; GCM must never see one IV twice under the same key.
            byte[] iv = new byte[GCM_IV_LEN];
            RandomTools.getSecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_LEN * 8, iv));
            // The buffer holds the IV followed by room for ciphertext and tag, and getOutputSize
            // adds the 16-byte tag, so n plaintext bytes give 12 + n + 16 bytes before Base64; for
            // example, 5 bytes give 33.
            byte[] out = Arrays.copyOf(iv, GCM_IV_LEN + cipher.getOutputSize(plain.length));
            cipher.doFinal(plain, 0, plain.length, out, GCM_IV_LEN);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException | IOException e) {
            // Failures surface as an unchecked exception, unlike the decrypt side, which returns
            // an empty array.
            throw new IllegalStateException("AES encryption failed", e);
        } finally {
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
        }
    }

    /**
     * Decrypts the at-rest form with the local work key. Never throws: null, text that is not Base64,
     * a wrong key or a bad tag all give an empty array.
     */
    public static byte[] decryptAES256(String b64) {
        // Surrounding whitespace is trimmed before decoding, and blank input returns empty without
        // touching the key files.
        if (b64 == null || b64.trim().isEmpty()) {
            return new byte[0];
        }
        byte[] key = null;
        try {
            byte[] bytes = Base64.getDecoder().decode(b64.trim());
            key = localKey();
            return decryptAES256(key, bytes);
        } catch (IllegalArgumentException | IOException e) {
            return new byte[0];
        } finally {
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
        }
    }

    /** Decrypts Base64-decoded at-rest bytes with the given work key; an empty array on any failure. */
    public static byte[] decryptAES256(byte[] key, byte[] cipherBytes) {
        // Anything shorter than 28 bytes (IV plus tag) cannot hold a valid message, so it is
        // refused before the cipher is built.
        if (key == null || cipherBytes == null || cipherBytes.length < GCM_IV_LEN + GCM_TAG_LEN) {
            return new byte[0];
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(GCM_TAG_LEN * 8, cipherBytes, 0, GCM_IV_LEN));
            // doFinal checks the tag over the remaining bytes; a changed byte or a wrong key
            // throws AEADBadTagException, which is caught below as a GeneralSecurityException.
            return cipher.doFinal(cipherBytes, GCM_IV_LEN, cipherBytes.length - GCM_IV_LEN);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return new byte[0];
        }
    }

    /**
     * AES-CTR under a key and IV the control centre supplied. Returns the ciphertext (as long as the
     * data) followed by the IV; callers cut the IV off before sending, since the peer knows it.
     */
    public static byte[] encryptAES256(byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // CTR adds no padding or tag, so the ciphertext is exactly data.length; copyOf widens it
        // and the IV fills the tail. Example: 100 data bytes with a 16-byte IV give a 116-byte
        // result.
        byte[] out = Arrays.copyOf(cipher.doFinal(data), data.length + iv.length);
        System.arraycopy(iv, 0, out, data.length, iv.length);
        return out;
    }

    /** The work key derived from the key files in1, in2 and out of a security folder. */
    public static byte[] getKeyFromFile(String securityDir) throws IOException {
        MessageDigest digest;
        try {
            // SHA-256 is required on every Java platform, so this branch only wraps the checked
            // exception.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // The fixed order in1, in2, out is part of the derivation, so any node holding the same
        // three files gets the same 32-byte key.
        for (String name : KEY_FILES) {
            byte[] part = readFile(new File(securityDir, name).getPath());
            if (part == null) {
                throw new IOException("key file missing: " + name);
            }
            digest.update(part);
            // Each file's bytes are wiped once hashed; wiping the returned digest is the caller's
            // job.
            Arrays.fill(part, (byte) 0);
        }
        return digest.digest();
    }

    /** The password of security/i2_cert.p12, derived from the local work key. */
    public static char[] getKeyFromFileChar() throws IOException {
        byte[] key = localKey();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The fixed prefix makes this hash differ from the raw work key, so the password is
            // never the key itself.
            digest.update("i2dto_cert".getBytes(StandardCharsets.UTF_8));
            byte[] hash = digest.digest(key);
            char[] chars = new char[hash.length * 2];
            final char[] hex = "0123456789abcdef".toCharArray();
            for (int i = 0; i < hash.length; i++) {
                // Lower-case hex of the 32-byte hash gives a 64-char password, high nibble first;
                // the masks make negative bytes map to the right digits.
                chars[2 * i] = hex[(hash[i] >> 4) & 0xf];
                chars[2 * i + 1] = hex[hash[i] & 0xf];
            }
            Arrays.fill(hash, (byte) 0);
            return chars;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /** The bytes of a file, or null when it is missing or unreadable. */
    public static byte[] readFile(String path) {
        File file = new File(path);
        // A directory or a missing path returns null rather than throwing; getKeyFromFile turns
        // that null into an IOException.
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, AESTools.class.getName()));
            return null;
        }
    }

    /** Creates the local key files when none of them exists yet. */
    static synchronized void ensureKeyFiles() throws IOException {
        String dir = Utils.getSecurityPath();
        for (String name : KEY_FILES) {
            // Any one existing file stops creation, so files are never overwritten; if only some
            // exist, none are added and getKeyFromFile later reports the missing one.
            if (new File(dir, name).exists()) {
                return;
            }
        }
        Utils.createSecurityDir();
        for (String name : KEY_FILES) {
            byte[] part = new byte[KEY_FILE_LEN];
            RandomTools.getSecureRandom().nextBytes(part);
            File file = new File(dir, name);
            // Each file is written from fresh random bytes and gets its permissions before the
            // next file; the bytes are wiped after writing.
            Files.write(file.toPath(), part);
            Arrays.fill(part, (byte) 0);
            Utils.setKeyFilePermission(file);
        }
        logger.info("local key files created in {}", dir);
    }

    private static byte[] localKey() throws IOException {
        // Called on every at-rest operation, so a missing key set is created on first use and the
        // key is never cached.
        ensureKeyFiles();
        return getKeyFromFile(Utils.getSecurityPath());
    }
}
