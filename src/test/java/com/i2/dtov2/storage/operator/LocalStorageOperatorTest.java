/*
 * Tests the local file system operator and the lending rules of StorageOperatorPool. setUp makes a
 * fresh directory under the install directory for each run. The file tests borrow an operator for
 * type localfs, pass a fixed bucket name with absolute local paths as keys, and return the
 * operator in finally. The pool test shows that an operator on loan is not lent again until it
 * comes back, and that operators are kept apart by config.
 */
package com.i2.dtov2.storage.operator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.i2.TestInstall;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.storage.iterator.I2DtoIterator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LocalStorageOperatorTest {
    /**
     * The singleton pool, which every other test in the same JVM also uses.
     */
    private static final StorageOperatorPool POOL = StorageOperatorPool.getInstance();
    private static File dir;

    @BeforeAll
    static void setUp() throws Exception {
        // nanoTime gives each run its own directory, so listings see only this run's files.
        dir = new File(TestInstall.init(), "data/local-operator-" + System.nanoTime());
        Files.createDirectories(dir.toPath());
    }

    /**
     * Only type and endpoint vary. The pool test shows that endpoints pool and pool2 get separate
     * operators.
     */
    private static StorageConfig config(String type, String endpoint) {
        StorageConfig config = new StorageConfig();
        config.setStorageType(type);
        config.setEndpoint(endpoint);
        config.setPartsize("5");
        return config;
    }

    @Test
    void writeStatReadListAndDelete() throws Exception {
        StorageOperator op = POOL.getStorageOperator(config("localfs", ""));
        try {
            assertInstanceOf(LocalStorageOperator.class, op);
            byte[] data = "local content".getBytes(StandardCharsets.UTF_8);
            String path = new File(dir, "b.txt").getPath();
            // Keys are absolute local paths; the bucket argument is a fixed name.
            op.write(new ByteArrayInputStream(data), "LOCAL_BUCKET", path, data.length, Map.of("smart", "1"),
                    new RuleStatus(), new WriteParams());
            // a.txt is written outside the operator and c is an empty folder, so the listing mixes
            // files written both ways with a directory.
            Files.write(new File(dir, "a.txt").toPath(), data);
            Files.createDirectories(new File(dir, "c").toPath());

            // With true the status carries a checksum; for a small file it is the plain MD5 in
            // hex.
            I2DtoFileStatus status = op.getFileStatus("LOCAL_BUCKET", path, true);
            assertEquals("b.txt", status.getName());
            assertEquals(data.length, status.getLength());
            assertEquals(DigestUtils.md5Hex(data), status.getChecksum());

            try (InputStream in = op.open("LOCAL_BUCKET", path).getInputStream()) {
                assertArrayEquals(data, in.readAllBytes());
            }

            // One level, sorted; a marker resumes after the entry it names.
            assertEquals(List.of("a.txt", "b.txt", "c"), names(op.listFiles("LOCAL_BUCKET", dir.getPath(), false)));
            // The marker is a full path, and listing resumes after it: b.txt comes first, then the
            // folder c.
            I2DtoIterator rest = op.listFiles("LOCAL_BUCKET", dir.getPath(), false, new File(dir, "a.txt").getPath());
            I2DtoFileStatus next = rest.next();
            assertEquals(path, next.getPath());
            assertTrue(rest.next().isDirectory());
            assertFalse(rest.hasNext());
            // A local operator has no buckets to list.
            assertTrue(op.listBuckets().isEmpty());

            op.deleteFile("LOCAL_BUCKET", path);
            assertFalse(op.doesObjectExist("LOCAL_BUCKET", path));
            // A missing file gives a null status rather than an exception.
            assertNull(op.getFileStatus("LOCAL_BUCKET", path, false));
        } finally {
            POOL.putStorageOperator(op);
        }
    }

    @Test
    void checksumOfAFileOfSeveralPartsIsTheMultipartEtag() throws Exception {
        StorageOperator op = POOL.getStorageOperator(config("localfs", ""));
        try {
            // 6 MiB with 5 MiB parts, as an object store tags what it got in two parts.
            byte[] data = new byte[6 << 20];
            // A single nonzero byte makes the first part's digest differ from the second, all-zero
            // part's.
            data[0] = 1;
            // The file sits beside dir rather than inside it, so it stays out of the other test's
            // directory listing.
            File file = new File(dir.getParentFile(), dir.getName() + "-big.bin");
            Files.write(file.toPath(), data);
            // Expected value: the hex MD5 of the two binary part MD5s joined together, for bytes 0
            // to 5 MiB and 5 MiB to 6 MiB, followed by -2 for the part count.
            byte[] partDigests = ArrayUtils.addAll(DigestUtils.md5(Arrays.copyOfRange(data, 0, 5 << 20)),
                    DigestUtils.md5(Arrays.copyOfRange(data, 5 << 20, data.length)));
            assertEquals(DigestUtils.md5Hex(partDigests) + "-2", op.getFileStatus("LOCAL_BUCKET", file.getPath(), true).getChecksum());
        } finally {
            POOL.putStorageOperator(op);
        }
    }

    @Test
    void poolLendsEachOperatorToOneBorrowerAndTakesItBack() {
        // Endpoint pool gives this test operators of its own, apart from those of the file tests.
        StorageConfig config = config("localfs", "pool");
        StorageOperator first = POOL.getStorageOperator(config);
        // A second borrow while the first operator is still out gets a new one.
        StorageOperator nested = POOL.getStorageOperator(config);
        assertNotSame(first, nested);
        // Several operators can be returned in one call, and a null among them is accepted.
        POOL.putStorageOperator(first, nested, null);
        StorageOperator again = POOL.getStorageOperator(config);
        // With both back, either may be lent again.
        assertTrue(again == first || again == nested);
        // Another connection never gets this one.
        StorageOperator other = POOL.getStorageOperator(config("localfs", "pool2"));
        assertNotSame(again, other);
        POOL.putStorageOperator(again, other);
        // Two operators for config are idle now, and the borrow must return again, the one
        // returned last; other belongs to pool2 and is never lent here.
        assertSame(again, POOL.getStorageOperator(config));
        POOL.putStorageOperator(again);

        // A storage type the pool has no operator for is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> POOL.getStorageOperator(config("webdav", "")));
    }

    private static List<String> names(I2DtoIterator iterator) {
        List<String> names = new ArrayList<>();
        iterator.forEachRemaining(status -> names.add(status.getName()));
        return names;
    }
}
