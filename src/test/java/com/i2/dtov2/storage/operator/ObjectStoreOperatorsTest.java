/*
 * Runs one operator contract over several object store and file share services, each served
 * locally, with the operator chosen by storage type through StorageOperatorPool. config() sets
 * shared credentials and a 5 MiB part size, then gives each type its own endpoint and options.
 * Tests borrow an operator, work under a prefix made unique by nanoTime and return it in finally.
 * setPageSize shrinks the listing page by reflection so that paging is tested with three objects
 * instead of a thousand. The paging test puts the page size back afterwards, because the pooled
 * operator is reused by later tests. The remaining tests cover one service each: lifecycle rules
 * and cold storage, storage class and restore, share roots, an ACL read failure during a copy, and
 * access-log parsing.
 */
package com.i2.dtov2.storage.operator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.oss.OSS;
import com.aliyun.oss.model.StorageClass;
import com.i2.AgentRpc;
import com.i2.TestInstall;
import com.i2.dto.security.AESTools;
import com.i2.dtov2.mode.BucketLifecycleRule;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.PageListFileRes;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.SyncPathMapper;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.dtov2.storage.iterator.I2DtoIterator;
import com.microsoft.azure.storage.file.CloudFileClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * OBS, OSS, COS, BOS and Azure Files against stubs/objstore.py (bash bin/hosts.sh objstore, ports
 * 9100-9104), Swift against Debian's swift behind stubs/keystone.py (bash bin/hosts.sh swift); multipart
 * writes also on S3 (s3rver).
 * COS and Azure Files address bkt1.localhost and devstoreaccount1.file.localhost, mapped by
 * surefire's -Djdk.net.hosts.file.
 */
class ObjectStoreOperatorsTest {
    private static final String BUCKET = "bkt1";

    @BeforeAll
    static void setUp() {
        TestInstall.init();
    }

    /**
     * Shared defaults first; each case then overrides the endpoint and, where the service needs
     * it, credentials, addressing style, region or the TLS check.
     */
    private static StorageConfig config(String type) {
        StorageConfig config = new StorageConfig();
        config.setStorageType(type);
        config.setAccesskey("tester");
        config.setSecretkey(AESTools.encryptAES256("testing"));
        config.setPartsize("5");
        switch (type) {
            case "obs":
                config.setEndpoint("http://127.0.0.1:9100");
                // Path-style addressing keeps the bucket in the URL path, so the host needs no
                // bucket subdomain.
                config.setStyle("Path");
                break;
            case "oss":
                config.setEndpoint("http://127.0.0.1:9101");
                break;
            case "cos":
                config.setEndpoint("http://localhost:9102");
                config.setRegion("local");
                break;
            case "bos":
                config.setEndpoint("http://127.0.0.1:9103");
                break;
            case "s3":
                config.setEndpoint("https://127.0.0.1:4568");
                config.setAccesskey("S3RVER");
                config.setSecretkey(AESTools.encryptAES256("S3RVER"));
                config.setSslVerify("false");
                break;
            case "azure_file":
                config.setEndpoint("http://localhost:9104");
                config.setAccesskey("devstoreaccount1");
                config.setSecretkey(AESTools.encryptAES256("c3TdptPgiT8ou2Z7"));
                break;
            // Any other type, here swift, gets the identity service's token URL as its endpoint.
            default:
                config.setEndpoint("http://127.0.0.1:5000/v3/auth/tokens");
                break;
        }
        return config;
    }

    @ParameterizedTest
    @ValueSource(strings = {"obs", "oss", "cos", "bos", "azure_file", "swift"})
    void writeStatReadListAndDelete(String type) throws Exception {
        StorageOperator op = StorageOperatorPool.getInstance().getStorageOperator(config(type));
        String prefix = "t" + System.nanoTime() + "/";
        // Collects every paging key so that all of them, plus the first key, are deleted at the
        // end.
        List<String> keys = new ArrayList<>();
        try {
            byte[] data = (type + " content").getBytes(StandardCharsets.UTF_8);
            String key = prefix + "a.txt";
            // The contentType entry in the metadata map sets the object's content type, which
            // getContentType checks later.
            op.write(new ByteArrayInputStream(data), BUCKET, key, data.length, Map.of("smart", "42", "contentType", "text/x-t"),
                    new RuleStatus(), new WriteParams());

            I2DtoFileStatus status = op.getFileStatus(BUCKET, key, false);
            assertEquals(data.length, status.getLength());
            assertTrue(status.getModifyTime() > 0);
            // The path is the key or its folder.
            assertTrue(key.startsWith(status.getPath()), status.getPath());
            StorageOperator.OpenRes res = op.open(BUCKET, key);
            try (InputStream in = res.getInputStream()) {
                assertArrayEquals(data, in.readAllBytes());
            }
            assertEquals("42", res.getMetaData().get("smart"));
            assertEquals("42", op.getUserMetaData(BUCKET, key, "smart"));
            // Azure Files skips the metadata merge, the content type check and the folder key
            // case.
            if (!type.equals("azure_file")) {
                // Setting one key keeps the other keys and the content type.
                op.setUserMetaData(BUCKET, key, "other", "1");
                assertEquals("42", op.getUserMetaData(BUCKET, key, "smart"));
                assertEquals("text/x-t", op.getContentType(BUCKET, key));
                // A folder key is a directory.
                op.write(new ByteArrayInputStream(new byte[0]), BUCKET, prefix + "d/", 0, null, new RuleStatus(), new WriteParams());
                assertTrue(op.getFileStatus(BUCKET, prefix + "d/", false).isDirectory());
                op.deleteFile(BUCKET, prefix + "d/");
            }
            // An empty object reads back as empty.
            op.write(new ByteArrayInputStream(new byte[0]), BUCKET, prefix + "empty", 0, null, new RuleStatus(), new WriteParams());
            try (InputStream in = op.open(BUCKET, prefix + "empty").getInputStream()) {
                assertEquals(0, in.readAllBytes().length);
            }
            op.deleteFile(BUCKET, prefix + "empty");

            // One more file than a page holds: the first page's marker leads to the last one.
            int pageSize = setPageSize(op, 2);
            for (int i = 0; i <= pageSize; i++) {
                keys.add(String.format("%sp/k%04d", prefix, i));
                op.write(new ByteArrayInputStream(data), BUCKET, keys.get(i), data.length, null, new RuleStatus(), new WriteParams());
            }
            PageListFileRes first = op.listObjectByPage(BUCKET, prefix + "p/", null);
            assertEquals(pageSize, fileCount(first));
            assertNotNull(first.getMarker());
            PageListFileRes second = op.listObjectByPage(BUCKET, prefix + "p/", first.getMarker());
            assertEquals(1, fileCount(second));
            assertNull(second.getMarker());
            // A listing holds every page; from a marker it starts after it.
            assertEquals(keys, paths(op.listFiles(BUCKET, prefix + "p/", false)));
            if (!type.equals("azure_file")) {
                // With a page of 2, the marker is keys[0] and the listing returns keys[1] and
                // keys[2], crossing the page boundary.
                assertEquals(keys.subList(pageSize - 1, pageSize + 1), paths(op.listFiles(BUCKET, prefix + "p/", false, keys.get(pageSize - 2))));
            }

            assertTrue(op.getAllBucket().contains(BUCKET));

            keys.add(key);
            for (String name : keys) {
                op.deleteFile(BUCKET, name);
            }
            assertFalse(op.doesObjectExist(BUCKET, key));
            assertNull(op.getFileStatus(BUCKET, key, false));
        } finally {
            // Restores the default of 1000, because the pooled operator outlives this test.
            setPageSize(op, 1000);
            StorageOperatorPool.getInstance().putStorageOperator(op);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"s3", "obs", "oss", "cos", "bos", "azure_file", "swift"})
    void multipartWriteReadsBack(String type) throws Exception {
        StorageOperator op = StorageOperatorPool.getInstance().getStorageOperator(config(type));
        String key = "t" + System.nanoTime() + "/big.bin";
        try {
            // 12 MiB in 5 MiB parts (segments; for Azure Files, ranges of at most 4 MiB); for S3 three parts, one
            // more than the one-thread part pool holds at once.
            byte[] data = new byte[12 << 20];
            // A fixed seed gives random but repeatable content, so a part written in the wrong
            // place changes the bytes read back.
            new Random(7).nextBytes(data);
            op.write(new ByteArrayInputStream(data), BUCKET, key, data.length, Map.of("smart", "1"),
                    new RuleStatus(), new WriteParams());
            assertEquals(data.length, op.getFileStatus(BUCKET, key, false).getLength());
            // The part upload thread ends with the write.
            String parts = "partUpload-" + Thread.currentThread().getName() + "-";
            AgentRpc.waitFor("the part upload thread ended", 5,
                    () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith(parts)));
            // Listed as the one object (no segment entries) with its whole length.
            I2DtoIterator listed = op.listFiles(BUCKET, key.substring(0, key.indexOf('/') + 1), false);
            assertEquals(data.length, listed.next().getLength());
            assertFalse(listed.hasNext());
            try (InputStream in = op.open(BUCKET, key).getInputStream()) {
                assertArrayEquals(data, in.readAllBytes());
            }
            assertEquals("1", op.getUserMetaData(BUCKET, key, "smart"));
            op.deleteFile(BUCKET, key);
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(op);
        }
    }

    /** A write stopped after three 5 MiB parts resumes from its checkpoint with 8 MiB parts. */
    @ParameterizedTest
    @ValueSource(strings = {"obs", "oss", "cos", "bos"})
    void resumedWriteSendsAgainPartsOfAnotherSize(String type) throws Exception {
        String key = "t" + System.nanoTime() + "/resumed.bin";
        byte[] data = new byte[20 << 20];
        new Random(3).nextBytes(data);
        // The same WriteParams object goes to both writes, so whatever the stopped write leaves in
        // it reaches the resumed one.
        WriteParams params = new WriteParams();
        // Status 1 lets the write go on and 0 stops it. The writing thread gets 1 on its first
        // three checks and 0 on the fourth, while part upload threads always get 1, so only the
        // calling thread counts checks.
        RuleStatus stopAtPartFour = new RuleStatus() {
            private int checks;

            @Override
            public int getStatus() {
                return Thread.currentThread().getName().startsWith("partUpload-") || ++checks <= 3 ? 1 : 0;
            }
        };
        StorageOperator op = StorageOperatorPool.getInstance().getStorageOperator(config(type));
        try {
            // The stopped write surfaces as a RuntimeException.
            assertThrows(RuntimeException.class, () -> op.write(new ByteArrayInputStream(data), BUCKET, key,
                    data.length, null, stopAtPartFour, params));
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(op);
        }
        // A separate config with 8 MiB parts, so the pool supplies a different operator.
        StorageConfig larger = config(type);
        larger.setPartsize("8");
        StorageOperator resumed = StorageOperatorPool.getInstance().getStorageOperator(larger);
        try {
            // Parts 1 and 2 of 5 MiB are sent again at 8 MiB, and the old part 3 is not the 4 MiB last part.
            resumed.write(new ByteArrayInputStream(data), BUCKET, key, data.length, null, new RuleStatus(), params);
            try (InputStream in = resumed.open(BUCKET, key).getInputStream()) {
                assertArrayEquals(data, in.readAllBytes());
            }
            resumed.deleteFile(BUCKET, key);
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(resumed);
        }
    }

    @Test
    void obsBucketCalls() throws Exception {
        StorageOperator op = StorageOperatorPool.getInstance().getStorageOperator(config("obs"));
        String key = "t" + System.nanoTime() + "/cold.txt";
        try {
            // Lifecycle: add two rules to a bucket with none, modify one, disable it, delete both.
            op.setBucketLifecycleRule(rule("r1", 30, "COLD"), BUCKET, false);
            op.setBucketLifecycleRule(rule("r2", 60, "WARM"), BUCKET, false);
            // true modifies the existing r1: expiration goes from 30 to 40 days, with the
            // transition at 40 / 2 = 20 days.
            op.setBucketLifecycleRule(rule("r1", 40, "COLD"), BUCKET, true);
            // false disables r1 and leaves r2 as it is.
            op.enableBucketLifecycleRule(BUCKET, List.of("r1"), false);
            List<BucketLifecycleRule> rules = op.getBucketLifecycleRules(BUCKET);
            // Both rules remain, in the order r1, r2.
            assertEquals(List.of("r1", "r2"), rules.stream().map(BucketLifecycleRule::getRuleName).toList());
            assertFalse(rules.get(0).getEnabled());
            assertEquals(40, rules.get(0).getExpiration().getDays());
            assertEquals("COLD", rules.get(0).getTransitions().get(0).getStorageClass());
            op.deleteLifecycleRule(BUCKET, List.of("r1"));
            assertEquals(1, op.getBucketLifecycleRules(BUCKET).size());
            op.deleteLifecycleRule(BUCKET, List.of("r2"));
            assertTrue(op.getBucketLifecycleRules(BUCKET).isEmpty());

            op.setBucketDirectColdAccess(BUCKET, true);
            assertTrue(op.getBucketDirectColdAccess(BUCKET));
            op.setBucketDirectColdAccess(BUCKET, false);
            assertFalse(op.getBucketDirectColdAccess(BUCKET));
            op.setStorageClass(BUCKET, "", "WARM");

            // A cold object in a bucket without direct cold access is frozen until restored.
            byte[] data = "cold".getBytes(StandardCharsets.UTF_8);
            op.write(new ByteArrayInputStream(data), BUCKET, key, data.length, Map.of("smart", "1"), new RuleStatus(), new WriteParams());
            op.setStorageClass(BUCKET, key, "COLD");
            assertFalse(singleStatus(op, key).isThaw());
            assertFalse(op.checkRestoreCompleted(BUCKET, key));
            // Against the stub the restore is done at once, so the next check already sees it
            // complete.
            assertEquals(1, op.restoreObject(BUCKET, key, 1, 2));
            assertTrue(op.checkRestoreCompleted(BUCKET, key));
            assertTrue(singleStatus(op, key).isThaw());
            // The user metadata survives the class change and the restore.
            assertEquals("1", op.getUserMetaData(BUCKET, key, "smart"));
            op.deleteFile(BUCKET, key);
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(op);
        }
    }

    @Test
    void ossStorageClassAndRestore() throws Exception {
        StorageOperator op = StorageOperatorPool.getInstance().getStorageOperator(config("oss"));
        String key = "t" + System.nanoTime() + "/archive.txt";
        try {
            byte[] data = "archive".getBytes(StandardCharsets.UTF_8);
            op.write(new ByteArrayInputStream(data), BUCKET, key, data.length, Map.of("smart", "1"), new RuleStatus(), new WriteParams());
            op.setStorageClass(BUCKET, key, "Archive");
            // The storage class is read with the raw OSS client rather than through the operator.
            OSS client = ((OssStorageOperator) op).getOssClient();
            assertEquals(StorageClass.Archive, client.getObjectMetadata(BUCKET, key).getObjectStorageClass());
            assertEquals(1, op.restoreObject(BUCKET, key, 1, 1));
            assertTrue(op.checkRestoreCompleted(BUCKET, key));
            try (InputStream in = op.open(BUCKET, key).getInputStream()) {
                assertArrayEquals(data, in.readAllBytes());
            }
            op.deleteFile(BUCKET, key);
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(op);
        }
    }

    @Test
    void azureFileRootRecursionMetadataRevertAndErrors() throws Exception {
        StorageOperator op = StorageOperatorPool.getInstance().getStorageOperator(config("azure_file"));
        String root = "t" + System.nanoTime();
        try {
            byte[] data = "root".getBytes(StandardCharsets.UTF_8);
            for (String key : List.of(root + ".txt", root + "/a.txt", root + "/sub/b.txt")) {
                op.write(new ByteArrayInputStream(data), BUCKET, key, data.length, Map.of("smart", "1"), new RuleStatus(), new WriteParams());
            }
            // A file at the share root has a whole status.
            assertEquals(root + ".txt", op.getFileStatus(BUCKET, root + ".txt", false).getName());
            List<String> paths = new ArrayList<>();
            op.listFiles(BUCKET, root + "/", true).forEachRemaining(s -> paths.add(s.getPath()));
            // Unlike the blob listing, recursion here also returns the subfolder root/sub/ as an
            // entry of its own, between the files.
            assertEquals(List.of(root + "/a.txt", root + "/sub/", root + "/sub/b.txt"), paths);

            // Setting one key keeps the others.
            op.setUserMetaData(BUCKET, root + "/a.txt", "k", "v");
            assertEquals("1", op.getUserMetaData(BUCKET, root + "/a.txt", "smart"));
            assertEquals("v", op.getUserMetaData(BUCKET, root + "/a.txt", "k"));
            // A revert into another Azure file operator writes the whole file.
            assertEquals(0, op.revertFile(BUCKET, root + "/copy.txt", BUCKET, root + "/a.txt", op));
            try (InputStream in = op.open(BUCKET, root + "/copy.txt").getInputStream()) {
                assertArrayEquals(data, in.readAllBytes());
            }

            // A share that does not exist makes page listing throw IllegalStateException.
            assertThrows(IllegalStateException.class, () -> op.listObjectByPage("no" + root, "", null));
            // An endpoint without a scheme is reached over https.
            StorageConfig plain = config("azure_file");
            plain.setEndpoint("localhost:9104");
            // The scheme is read from the private fileClient field by reflection, on an operator
            // built outside the pool.
            Field client = AzureFileStorageOperator.class.getDeclaredField("fileClient");
            client.setAccessible(true);
            assertEquals("https", ((CloudFileClient) client.get(new AzureFileStorageOperator(plain))).getEndpoint().getScheme());
            for (String key : List.of(root + ".txt", root + "/a.txt", root + "/copy.txt", root + "/sub/b.txt")) {
                op.deleteFile(BUCKET, key);
            }
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(op);
        }
    }

    @Test
    void bosAclCopyFailureGivesBackTheSourceOperator() throws Exception {
        StorageConfig srcConfig = config("bos");
        // Part size 6 makes srcConfig different from config("bos"), so its operator is pooled
        // separately.
        srcConfig.setPartsize("6");
        StorageOperator src = StorageOperatorPool.getInstance().getStorageOperator(srcConfig);
        // Borrowed and returned straight away, so the pool holds src idle for the write below to
        // borrow when it reads the ACL.
        StorageOperatorPool.getInstance().putStorageOperator(src);
        StorageOperator op = StorageOperatorPool.getInstance().getStorageOperator(config("bos"));
        String key = "t" + System.nanoTime() + "/acl.txt";
        try {
            // The source object is gone, so reading its ACL fails.
            I2DtoFileStatus gone = new I2DtoFileStatus();
            // A key that is never written, so reading its ACL fails.
            gone.setPath(key + ".gone");
            gone.setPathMapper(new SyncPathMapper());
            gone.getPathMapper().setSrcStorage(srcConfig);
            gone.getPathMapper().setSrcBucket(BUCKET);
            op.setSrcFileStatus(gone);
            // Any exception type is accepted.
            assertThrows(Exception.class, () -> op.write(new ByteArrayInputStream(new byte[1]), BUCKET, key, 1, null,
                    new RuleStatus(), new WriteParams()));
            // The failed write has given src back to the pool, so borrowing srcConfig returns the
            // same instance.
            assertSame(src, StorageOperatorPool.getInstance().getStorageOperator(srcConfig));
            op.deleteFile(BUCKET, key);
        } finally {
            // Returns op together with src, which the assertion above borrowed again.
            StorageOperatorPool.getInstance().putStorageOperator(op, src);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"bos", "oss"})
    void logLineOfADeletedObjectGivesNoStatus(String type) throws Exception {
        StorageOperator op = StorageOperatorPool.getInstance().getStorageOperator(config(type));
        try {
            // BOS log lines carry the bucket and key as the third and fourth space-separated
            // fields. OSS quotes every field: seven placeholders come first, then the operation,
            // bucket and key.
            String line = type.equals("bos") ? "- - bkt1 \"gone-" + System.nanoTime() + "\" - - - - PutObject"
                    : "\"-\" ".repeat(7) + "\"PutObject\" \"bkt1\" \"gone-" + System.nanoTime() + "\"";
            // The key names an object that was never written, so the parsed line gives a null
            // status.
            assertNull(op.getFileStatusFromLog(line, new SyncPathMapper()));
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(op);
        }
    }

    private static BucketLifecycleRule rule(String id, int days, String storageClass) {
        BucketLifecycleRule rule = new BucketLifecycleRule();
        rule.setRuleName(id);
        rule.setPrefix(id + "/");
        rule.setEnabled(true);
        // Expiration after days, and a transition to storageClass at half of that, for example 30
        // days and 15 days.
        rule.setExpiration(new BucketLifecycleRule.TimeEvent(days, null));
        rule.setTransitions(List.of(new BucketLifecycleRule.TimeEvent(days / 2, storageClass)));
        return rule;
    }

    private static I2DtoFileStatus singleStatus(StorageOperator op, String key) throws Exception {
        // The first entry of a listing that uses the key as its prefix.
        return op.listFiles(BUCKET, key, false).next();
    }

    /** Sets the operator's listing page size where it has a field for it; returns the page size in force. */
    private static int setPageSize(StorageOperator op, int size) throws Exception {
        // Only fields declared on the operator's own class are searched, not inherited ones. If
        // none is found, 1000 is returned and the paging test writes 1001 objects.
        for (Field field : op.getClass().getDeclaredFields()) {
            if (field.getName().startsWith("MAX_KEY")) {
                field.setAccessible(true);
                field.set(op, size);
                return size;
            }
        }
        return 1000;
    }

    private static List<String> paths(I2DtoIterator listed) {
        List<String> paths = new ArrayList<>();
        listed.forEachRemaining(status -> paths.add(status.getPath()));
        return paths;
    }

    private static long fileCount(PageListFileRes page) {
        // Counts only non-folder entries, so folder entries in a page don't change the count.
        return page.getFiles().stream().filter(file -> !file.isDir()).count();
    }
}
