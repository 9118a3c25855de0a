/*
 * Both stream factories rely on getKey(), which decrypts the rule's encryptPass once and caches
 * the key, and on createCipher(), which builds a CTR cipher for the mode. getCipherOutputStream()
 * uses the IV its caller supplies. getCipherInputStream() derives the IV from the key, so the same
 * key always gives the same IV and decryption can rebuild it.
 */
package com.i2.util;

import com.i2.dto.security.AESTools;
import com.i2.dtov2.common.DtoConstant;
import com.i2.dtov2.mode.WriteParams;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side content encryption of a rule: encrypt type 4 is AES (key of 16, 24 or 32 bytes), type 5
 * is SM4 (16 bytes), both in CTR mode without padding, so the ciphertext is exactly as long as the
 * content. The rule's encryptPass is kept AES-at-rest; the decrypted keys are cached per
 * encryptPass + encryptMode + encryptType until the rule run ends (removeCache).
 * <p>
 * Encrypt mode 1 encrypts, 2 decrypts. Objects in remote storage carry no IV, so their streams use an
 * IV derived from the key; local files are written with their IV in front (FileUtil.writeToLocal).
 */
public final class EncryptUtils {
    /**
     * Keyed by the plain concatenation of encryptPass, mode and type, so encryption and decryption
     * with one password are cached as separate entries.
     */
    private static final Map<String, SecretKeySpec> KEY_CACHE = new ConcurrentHashMap<>();

    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            // Registered once per JVM, because the JDK providers have no SM4 and type 5 needs
            // Bouncy Castle.
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private EncryptUtils() {
    }

    public static OutputStream getCipherOutputStream(OutputStream out, String encryptPass, byte[] iv, int encryptMode,
            int encryptType) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        SecretKeySpec key = getKey(encryptPass, encryptMode, encryptType);
        // The caller's IV is used as given; the stream encrypts or decrypts according to
        // encryptMode.
        return new CipherOutputStream(out, createCipher(key, iv, encryptMode, encryptType));
    }

    /** The remote-upload stream: the input itself when the write is not encrypted or decrypted. */
    public static InputStream getCipherInputStream(InputStream in, WriteParams writeParams)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        // Mode 0 means a plain copy, so the stream is returned unwrapped.
        if (writeParams == null || writeParams.getEncryptMode() == 0) {
            return in;
        }
        SecretKeySpec key = getKey(writeParams.getEncryptPass(), writeParams.getEncryptMode(), writeParams.getEncryptType());
        // The IV is the first 16 bytes of the SHA-256 of the raw key, matching the 16-byte block
        // size of both AES and SM4.
        byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getEncoded()), 16);
        return new CipherInputStream(in, createCipher(key, iv, writeParams.getEncryptMode(), writeParams.getEncryptType()));
    }

    public static void removeCache(String cacheKey) {
        KEY_CACHE.remove(cacheKey);
    }

    private static Cipher createCipher(SecretKeySpec key, byte[] iv, int encryptMode, int encryptType)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        // Checked here because the mode below picks only between ENCRYPT_MODE and DECRYPT_MODE.
        if (encryptMode != 1 && encryptMode != 2) {
            throw new InvalidAlgorithmParameterException("Unknown encrypt mode " + encryptMode);
        }
        // Key algorithm "AES" or "SM4" gives the transformation "AES/CTR/NoPadding" or
        // "SM4/CTR/NoPadding".
        Cipher cipher = Cipher.getInstance(key.getAlgorithm() + "/CTR/NoPadding");
        cipher.init(encryptMode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher;
    }

    private static SecretKeySpec getKey(String encryptPass, int encryptMode, int encryptType)
            throws NoSuchAlgorithmException, InvalidKeyException {
        String algorithm;
        if (encryptType == DtoConstant.ENCRYPT_AES) {
            algorithm = "AES";
        } else if (encryptType == DtoConstant.ENCRYPT_SM4) {
            algorithm = "SM4";
        } else {
            throw new NoSuchAlgorithmException("Unsupported encrypt type " + encryptType);
        }
        // Example: password text P with mode 1 and type 4 is cached under P followed by "14";
        // removeCache() must be given that same string.
        String cacheKey = encryptPass + encryptMode + encryptType;
        SecretKeySpec cached = KEY_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        // Decrypted only on a cache miss, and the result is checked for length before use.
        byte[] raw = AESTools.decryptAES256(encryptPass);
        try {
            // AES accepts 16, 24 or 32 bytes and SM4 only 16, so a 24-byte SM4 key is rejected.
            boolean valid = "SM4".equals(algorithm) ? raw.length == 16
                    : raw.length == 16 || raw.length == 24 || raw.length == 32;
            if (!valid) {
                throw new InvalidKeyException("encryptPass cannot be decrypted or has a wrong length");
            }
            SecretKeySpec key = new SecretKeySpec(raw, algorithm);
            KEY_CACHE.put(cacheKey, key);
            return key;
        } finally {
            // SecretKeySpec copies the bytes it is given, so wiping the decrypted array leaves the
            // cached key intact.
            Arrays.fill(raw, (byte) 0);
        }
    }
}
