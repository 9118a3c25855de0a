/*
 * Exercises the S3 storage operator end to end against a local S3-compatible server over HTTPS.
 * One test writes an object with user metadata, reads back its status, bytes and metadata, pages a
 * listing, lists buckets and deletes everything it wrote. The other test checks that a config with
 * sslVerify left unset rejects the server's self-signed certificate. Both tests borrow an operator
 * from the shared StorageOperatorPool and hand it back in finally. setUp builds one config after
 * TestInstall.init, and both tests read from it.
 */
package com.i2.dtov2.storage.operator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.SdkClientException;
import com.i2.TestInstall;
import com.i2.dto.security.AESTools;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.ListFileVO;
import com.i2.dtov2.mode.PageListFileRes;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.StorageConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Against s3rver (bash bin/hosts.sh s3): https://127.0.0.1:4568, bucket bkt1. */
class S3OStorageOperatorTest {
    private static final String BUCKET = "bkt1";
    /**
     * Built once in setUp; the certificate test copies its endpoint and keys but not its sslVerify
     * setting.
     */
    private static StorageConfig config;

    @BeforeAll
    static void setUp() {
        TestInstall.init();
        config = new StorageConfig();
        config.setStorageType("s3");
        config.setEndpoint("https://127.0.0.1:4568");
        config.setAccesskey("S3RVER");
        // The config holds the secret key in its AESTools-encrypted form, not as plain text.
        config.setSecretkey(AESTools.encryptAES256("S3RVER"));
        // Certificate checks are off for this config; the test server's certificate is
        // self-signed.
        config.setSslVerify("false");
        config.setPartsize("5");
    }

    @Test
    void writeStatReadListAndDelete() throws Exception {
        StorageOperator op = StorageOperatorPool.getInstance().getStorageOperator(config);
        // A nanoTime prefix gives each run its own keys, so objects left by an earlier run cannot
        // appear in the listings below.
        String prefix = "t" + System.nanoTime() + "/";
        try {
            // The later steps reach the private MAX_KEY field of this class by reflection, so the
            // pool must return this concrete type for storage type "s3".
            assertInstanceOf(S3OStorageOperator.class, op);
            byte[] data = "s3 content".getBytes(StandardCharsets.UTF_8);
            String key = prefix + "a.txt";
            op.write(new ByteArrayInputStream(data), BUCKET, key, data.length, Map.of("smart", "42"),
                    new RuleStatus(), new WriteParams());

            // The false flag is passed both here and after deletion, where the same call must
            // return null.
            I2DtoFileStatus status = op.getFileStatus(BUCKET, key, false);
            assertEquals("a.txt", status.getName());
            assertEquals(key, status.getPath());
            assertEquals(data.length, status.getLength());
            // The MD5 of the bytes is compared after quotes are stripped, because S3 returns the
            // ETag of a single-part upload wrapped in double quotes.
            assertEquals(DigestUtils.md5Hex(data), status.getChecksum().replace("\"", ""));
            StorageOperator.OpenRes res = op.open(BUCKET, key);
            try (InputStream in = res.getInputStream()) {
                assertArrayEquals(data, in.readAllBytes());
            }
            // User metadata written with the object comes back both through open and through
            // getUserMetaData.
            assertEquals("42", res.getMetaData().get("smart"));
            assertEquals("42", op.getUserMetaData(BUCKET, key, "smart"));

            // Three keys in pages of two: the marker of the first page leads to the last key.
            Field maxKey = S3OStorageOperator.class.getDeclaredField("MAX_KEY");
            maxKey.setAccessible(true);
            // MAX_KEY is an instance field, so this change affects only this operator.
            maxKey.set(op, 2);
            for (String name : List.of("p/1", "p/2", "p/3")) {
                op.write(new ByteArrayInputStream(data), BUCKET, prefix + name, data.length, null, new RuleStatus(), new WriteParams());
            }
            // A null marker starts at the first key under the prefix, and file names come back
            // relative to it: "1" and "2".
            PageListFileRes first = op.listObjectByPage(BUCKET, prefix + "p/", null);
            assertEquals(List.of("1", "2"), names(first));
            assertNotNull(first.getMarker());
            PageListFileRes second = op.listObjectByPage(BUCKET, prefix + "p/", first.getMarker());
            assertEquals(List.of("3"), names(second));
            // A null marker tells the caller there is no further page.
            assertNull(second.getMarker());
            List<String> paths = new ArrayList<>();
            // listFiles gets the prefix without its trailing slash and must still return all three
            // full paths in key order, across the two-key page limit.
            op.listFiles(BUCKET, prefix + "p", false).forEachRemaining(s -> paths.add(s.getPath()));
            assertEquals(List.of(prefix + "p/1", prefix + "p/2", prefix + "p/3"), paths);
            // MAX_KEY is set back to 1000 before the operator returns to the pool.
            maxKey.set(op, 1000);

            assertTrue(op.listBuckets().contains(BUCKET));
            assertTrue(op.getAllBucket().contains(BUCKET));

            for (String name : List.of("a.txt", "p/1", "p/2", "p/3")) {
                op.deleteFile(BUCKET, prefix + name);
            }
            // After the delete, getFileStatus returns null rather than throwing.
            assertFalse(op.doesObjectExist(BUCKET, key));
            assertNull(op.getFileStatus(BUCKET, key, false));
        } finally {
            // The operator goes back to the pool even when an assertion fails.
            StorageOperatorPool.getInstance().putStorageOperator(op);
        }
    }

    @Test
    void unsetSslVerifyChecksTheCertificate() {
        // This config leaves sslVerify unset, so the operator takes its default path with
        // certificate checks on.
        StorageConfig checked = new StorageConfig();
        checked.setStorageType("s3");
        checked.setEndpoint(config.getEndpoint());
        checked.setAccesskey(config.getAccesskey());
        checked.setSecretkey(config.getSecretkey());
        checked.setPartsize("6");
        // Another test may have turned the SDK's certificate checks off for the whole JVM.
        String disabled = System.clearProperty("com.amazonaws.sdk.disableCertChecking");
        StorageOperator op = StorageOperatorPool.getInstance().getStorageOperator(checked);
        try {
            // s3rver's certificate is self-signed.
            assertThrows(SdkClientException.class, op::listBuckets);
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(op);
            // The property is restored only if it was set before, so the JVM ends in its earlier
            // state.
            if (disabled != null) {
                System.setProperty("com.amazonaws.sdk.disableCertChecking", disabled);
            }
        }
    }

    /**
     * Collects the names of one page in the order the listing returned them.
     */
    private static List<String> names(PageListFileRes page) {
        List<String> names = new ArrayList<>();
        for (ListFileVO file : page.getFiles()) {
            names.add(file.getName());
        }
        return names;
    }
}
