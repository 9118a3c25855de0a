/*
 * Checks that EncryptUtils encrypts and decrypts the same bytes for encrypt type 4 (AES) and type
 * 5 (SM4). In the stream form, getCipherInputStream with WriteParams mode 1 gives ciphertext of
 * the same length, and mode 2 turns it back. In the output form, getCipherOutputStream takes an
 * explicit IV that both directions share. Keys and data come from seeded Random instances, so
 * every case is repeatable.
 */
package com.i2.util;

import com.i2.TestInstall;
import com.i2.dto.security.AESTools;
import com.i2.dtov2.mode.WriteParams;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.BeforeAll;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class EncryptUtilsTest {
    @BeforeAll
    static void init() {
        TestInstall.init();
    }

    /**
     * The try closes the given stream once all its bytes are read.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /** Encrypt type 4 (AES, 32-byte key) and 5 (SM4, 16-byte key), as a rule stores encryptPass. */
    @ParameterizedTest
    @CsvSource({"4, 32", "5, 16"})
    void streamsRoundTrip(int type, int keyLen) throws Exception {
        byte[] key = new byte[keyLen];
        // Seeding with the type gives a fixed key for each case, so a failure can be reproduced.
        new Random(type).nextBytes(key);
        // The raw key bytes, once AESTools encrypts them, form the pass string that EncryptUtils
        // takes.
        String pass = AESTools.encryptAES256(key);
        byte[] content = new byte[70_000];
        new Random(1).nextBytes(content);

        // Remote upload: length-preserving, no IV in the stream.
        byte[] cipher = read(EncryptUtils.getCipherInputStream(new ByteArrayInputStream(content),
                new WriteParams("cp", null, 1, type, pass, null)));
        // Equal lengths show that the stream form adds neither padding nor an IV.
        assertEquals(content.length, cipher.length);
        assertFalse(Arrays.equals(content, cipher));
        byte[] plain = read(EncryptUtils.getCipherInputStream(new ByteArrayInputStream(cipher),
                new WriteParams("cp", null, 2, type, pass, null)));
        assertArrayEquals(content, plain);

        // Local file: cipher stream under the IV the writer chose.
        byte[] iv = new byte[16];
        // The same IV must be used for encrypting and decrypting.
        new Random(2).nextBytes(iv);
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        try (OutputStream out = EncryptUtils.getCipherOutputStream(encrypted, pass, iv, 1, type)) {
            out.write(content);
        }
        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        try (OutputStream out = EncryptUtils.getCipherOutputStream(decrypted, pass, iv, 2, type)) {
            out.write(encrypted.toByteArray());
        }
        assertArrayEquals(content, decrypted.toByteArray());
        // Drops the cached entry keyed by pass followed by the digits of mode 1 and the type, for
        // example pass then "14" for AES.
        EncryptUtils.removeCache(pass + 1 + type);
    }
}
