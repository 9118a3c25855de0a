/*
 * Tests the agent's key handling against the temporary keys and certificate that init creates
 * under the security path. Secrets wrapped with the agent's RSA public key are unwrapped, then
 * re-encrypted with AES for storage. Bad input fails in defined ways, and the renewal challenge
 * can be used only once. The work RSA key and the certificate are renewed. All tests share that
 * path, and the key renewal test replaces the pair that wrap encrypts to, so every wrapped value
 * is made at the moment it is used.
 */
package com.i2.dto.security;

import com.i2.AgentRpc;
import com.i2.TestInstall;
import com.i2.util.Utils;
import org.bouncycastle.jcajce.provider.util.BadBlockException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SecurityToolsTest {
    private static String security;

    @BeforeAll
    static void init() throws Exception {
        TestInstall.init();
        security = Utils.getSecurityPath();
        // Has to run before any test, because wrapping, unwrapping and renewal all read the keys
        // this puts under the security path.
        CertTools.initTmpCert(security, false);
    }

    /** Wraps a secret the way the control centre does: RSA PKCS#1 with the agent's public key. */
    private static String wrap(String secret) throws Exception {
        return new AgentRpc(0, security).rsa(secret);
    }

    @Test
    void wrappedSecretIsUnwrappedAndKeptAtRest() throws Exception {
        byte[] secret = "storage-secret-key".getBytes(StandardCharsets.UTF_8);
        // The unwrapped bytes must equal the UTF-8 bytes of the original string exactly.
        byte[] unwrapped = RSATools.rsaDecrypt(wrap("storage-secret-key"));
        assertArrayEquals(secret, unwrapped);

        String atRest = AESTools.encryptAES256(unwrapped);
        // The at-rest string must not show the secret in the clear, yet must decrypt back to the
        // same bytes.
        assertFalse(atRest.contains("storage-secret-key"));
        assertArrayEquals(secret, AESTools.decryptAES256(atRest));
    }

    @Test
    void badPaddingRaisesBadBlockException() {
        // An all-zero block decrypts under RSA to zero, which cannot hold valid PKCS#1 padding, so
        // rsaDecrypt must throw BadBlockException instead of returning bytes.
        String notWrapped = Base64.getEncoder().encodeToString(new byte[256]);
        assertThrows(BadBlockException.class, () -> RSATools.rsaDecrypt(notWrapped));
    }

    @Test
    void undecryptableAtRestValuesGiveEmptyArray() {
        // decryptAES256 reports each failure as an empty array, not an exception: text that is not
        // Base64, Base64 of bytes it never produced, and null.
        assertEquals(0, AESTools.decryptAES256("plain text, not Base64!").length);
        assertEquals(0, AESTools.decryptAES256(Base64.getEncoder().encodeToString(new byte[64])).length);
        assertEquals(0, AESTools.decryptAES256((String) null).length);
        String tampered = AESTools.encryptAES256("secret");
        // Swapping the first character (A for B, anything else for A) always changes it, so the
        // first decoded bits differ, and the result must be empty rather than altered plaintext.
        tampered = (tampered.charAt(0) == 'A' ? 'B' : 'A') + tampered.substring(1);
        assertEquals(0, AESTools.decryptAES256(tampered).length);
    }

    @Test
    void keyRenewalChallengeIsSingleUse() {
        // A wrong answer leaves the stored challenge in place, the right answer succeeds once, and
        // a repeat of it then fails.
        RSATools.putRandom("12345678");
        assertFalse(RSATools.checkRandom("87654321"));
        assertTrue(RSATools.checkRandom("12345678"));
        assertFalse(RSATools.checkRandom("12345678"));
    }

    @Test
    void renewedPublicKeyComesBackUnderTheSuppliedKey() throws Exception {
        // 64 hex digits given as ASCII bytes; Hex.decode turns them into 32 bytes, an AES-256 key,
        // and the 16-byte IV matches the AES block size that CTR mode needs.
        byte[] hexKey = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff".getBytes(StandardCharsets.US_ASCII);
        byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        String oldPem = RSATools.getPublicKeyPem(security, "i2");

        // The new public key PEM comes back AES-CTR encrypted under the supplied key and IV, then
        // Base64-encoded; the next three lines undo exactly those steps.
        String wrapped = RSATools.renewWorkRSAKey(security, hexKey, iv);
        Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
        ctr.init(Cipher.DECRYPT_MODE, new SecretKeySpec(org.bouncycastle.util.encoders.Hex.decode(hexKey), "AES"), new IvParameterSpec(iv));
        String newPem = new String(ctr.doFinal(Base64.getDecoder().decode(wrapped)), StandardCharsets.US_ASCII);

        assertEquals(RSATools.getPublicKeyPem(security, "i2"), newPem);
        assertFalse(newPem.equals(oldPem));
        // A secret wrapped after renewal still unwraps, so the private key used by rsaDecrypt was
        // renewed together with the public one.
        assertArrayEquals("after".getBytes(StandardCharsets.UTF_8), RSATools.rsaDecrypt(wrap("after")));
    }

    @Test
    void certificateIsRenewedWithItsSubject() throws Exception {
        // Issued into a folder of its own, so an agent running on security/ keeps its certificate.
        String dir = Files.createDirectories(Paths.get(Utils.getInstallPath(), "cert-test")).toString();
        X500Principal subject = new X500Principal("CN=synchost-1, O=test");
        CertTools.renewCert(dir, subject);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(dir, "i2_cert.p12"))) {
            // The store is opened with the password from getKeyFromFileChar, so renewCert must
            // protect the PKCS12 file with that same password or load throws.
            keyStore.load(in, AESTools.getKeyFromFileChar());
        }
        X509Certificate cert = (X509Certificate) keyStore.getCertificate("i2dto_cert");
        assertEquals(subject, cert.getSubjectX500Principal());
        // Verifying with the certificate's own public key proves it is self-signed; verify throws
        // otherwise.
        cert.verify(cert.getPublicKey());
        // The alias holds the private key as well, not only the certificate.
        assertTrue(keyStore.isKeyEntry("i2dto_cert"));
    }
}
