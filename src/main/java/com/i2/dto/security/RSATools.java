/*
 * Keeps the agent's RSA key pair on disk and a short-lived set of key-renewal challenges in
 * memory. renewWorkRSAKey calls generateKeyPair to write both PEM files, then returns the new
 * public PEM under AES. rsaDecrypt reads the private file anew on every call, so it always uses
 * whichever pair was written last. putRandom must come before checkRandom for a challenge to pass,
 * and each challenge passes at most once.
 */
package com.i2.dto.security;

import com.i2.util.Utils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import javax.crypto.Cipher;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent's RSA pair (name "i2"): security/i2_private_key.pem (PKCS#8) and i2_public_key.pem
 * (X.509 SubjectPublicKeyInfo). The control centre wraps secrets with the public key,
 * RSA/ECB/PKCS1Padding, Base64. Decryption runs in BouncyCastle, so bad padding raises its
 * BadBlockException.
 */
public final class RSATools {
    private static final Logger logger = LogManager.getLogger(RSATools.class.getName());
    private static final int KEY_SIZE = 2048;
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /** How long a key-renewal challenge stays valid. */
    private static final long RANDOM_TTL_MS = 5 * 60 * 1000L;
    /**
     * Maps each challenge string to the time it was stored, in milliseconds; it is one static map
     * shared by every caller, and a concurrent map so put, purge and remove need no lock.
     */
    private static final Map<String, Long> RANDOMS = new ConcurrentHashMap<>();

    static {
        // rsaDecrypt asks for its cipher by provider name, which throws NoSuchProviderException
        // unless BouncyCastle is registered; the null check keeps it from being added twice.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private RSATools() {
    }

    /** Unwraps a Base64 secret that was encrypted with the agent's public key. */
    public static byte[] rsaDecrypt(String b64Cipher) throws GeneralSecurityException, IOException {
        PrivateKey privateKey = loadPrivateKey(Utils.getSecurityPath(), "i2");
        Cipher cipher = Cipher.getInstance(TRANSFORMATION, BouncyCastleProvider.PROVIDER_NAME);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // The MIME decoder skips line breaks in the Base64 text; doFinal fails when the PKCS#1
        // padding does not check out under the loaded key.
        return cipher.doFinal(Base64.getMimeDecoder().decode(b64Cipher));
    }

    public static boolean checkKeyNotExists(String dir, String name) {
        // True when either file is missing, so a pair with only one of its two files on disk also
        // counts as absent.
        return !privateFile(dir, name).isFile() || !publicFile(dir, name).isFile();
    }

    public static String getPublicKeyPem(String dir, String name) throws IOException {
        return new String(Files.readAllBytes(publicFile(dir, name).toPath()), StandardCharsets.US_ASCII);
    }

    /** Remembers a key-renewal challenge; it can be checked once, within RANDOM_TTL_MS. */
    public static void putRandom(String random) {
        long now = System.currentTimeMillis();
        // Expired entries are purged on each put, which keeps the map from growing; an entry older
        // than 300000 ms (5 × 60 × 1000) is dropped here.
        RANDOMS.values().removeIf(time -> now - time > RANDOM_TTL_MS);
        RANDOMS.put(random, now);
    }

    /** True when the challenge was handed out and has not expired; it is used up either way. */
    public static boolean checkRandom(String random) {
        // Removing before the time check makes a challenge single-use: a second check of the same
        // string finds nothing and returns false. A null challenge gives false without touching
        // the map.
        Long time = random == null ? null : RANDOMS.remove(random);
        return time != null && System.currentTimeMillis() - time <= RANDOM_TTL_MS;
    }

    /**
     * Replaces the pair with a new one and returns the new public key PEM, encrypted under the
     * control centre's key (64 hex characters) and IV the way requestKeyRenewal returns the random:
     * Base64 of the AES-CTR ciphertext.
     */
    public static String renewWorkRSAKey(String dir, byte[] hexAesKey, byte[] iv) throws GeneralSecurityException, IOException {
        String pem = generateKeyPair(dir, "i2");
        // 64 hex characters decode to 32 bytes, the AES-256 key length; the decoded key is zeroed
        // in the finally block whether encryption succeeds or throws.
        byte[] aesKey = Hex.decode(hexAesKey);
        byte[] pemBytes = pem.getBytes(StandardCharsets.US_ASCII);
        try {
            byte[] encrypted = AESTools.encryptAES256(aesKey, iv, pemBytes);
            // Only the first encrypted.length - iv.length bytes are encoded: with a 16-byte iv and
            // a 100-byte result, 84 bytes go into the Base64.
            return Base64.getEncoder().encodeToString(Arrays.copyOf(encrypted, encrypted.length - iv.length));
        } finally {
            Arrays.fill(aesKey, (byte) 0);
        }
    }

    /** Writes a new pair (private key file 0600) and returns the public key PEM. */
    static synchronized String generateKeyPair(String dir, String name) throws GeneralSecurityException, IOException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(KEY_SIZE, RandomTools.getSecureRandom());
        KeyPair pair = generator.generateKeyPair();
        new File(dir).mkdirs();
        File privateFile = privateFile(dir, name);
        byte[] privatePem = toPem("PRIVATE KEY", pair.getPrivate().getEncoded()).getBytes(StandardCharsets.US_ASCII);
        Files.write(privateFile.toPath(), privatePem);
        // Clears the private PEM bytes once they are on disk; the permission change has to follow
        // the write because the file must exist first.
        Arrays.fill(privatePem, (byte) 0);
        Utils.setKeyFilePermission(privateFile);
        String publicPem = toPem("PUBLIC KEY", pair.getPublic().getEncoded());
        Files.write(publicFile(dir, name).toPath(), publicPem.getBytes(StandardCharsets.US_ASCII));
        logger.info("RSA key pair {} written in {}", name, dir);
        return publicPem;
    }

    private static PrivateKey loadPrivateKey(String dir, String name) throws GeneralSecurityException, IOException {
        String pem = new String(Files.readAllBytes(privateFile(dir, name).toPath()), StandardCharsets.US_ASCII);
        // Removes the BEGIN and END armour lines; the MIME decoder below then ignores the line
        // breaks left in the body.
        String body = pem.replaceAll("-----[A-Z ]+-----", "");
        byte[] der = Base64.getMimeDecoder().decode(body);
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } finally {
            // The DER bytes are zeroed after the key is built, and also when KeyFactory rejects
            // the key spec.
            Arrays.fill(der, (byte) 0);
        }
    }

    private static String toPem(String type, byte[] der) {
        // Wraps the Base64 at 64 characters per line with \n separators, the usual PEM layout,
        // which loadPrivateKey reads back.
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
        return "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n";
    }

    private static File privateFile(String dir, String name) {
        return new File(dir, name + "_private_key.pem");
    }

    private static File publicFile(String dir, String name) {
        return new File(dir, name + "_public_key.pem");
    }
}
