/*
 * Runs the Azure Blob operator against a local blob service on one shared container. setUp puts
 * the account key into the config in AES-encrypted form and creates the container through the SDK
 * directly, because the operator works only inside an existing container. Each test borrows an
 * operator from StorageOperatorPool, works under a prefix made unique by System.nanoTime and hands
 * the operator back in finally. blobs() uses the same SDK container handle to create and remove a
 * listing of more than a page in parallel, without going through the operator.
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

import com.i2.TestInstall;
import com.i2.dto.security.AESTools;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.ListFileVO;
import com.i2.dtov2.mode.PageListFileRes;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.mode.WriteParams;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Against azurite (bash bin/hosts.sh azurite): the operator addresses
 * devstoreaccount1.blob.localhost:10000, mapped by surefire's -Djdk.net.hosts.file.
 */
class AzureBlobStorageOperatorTest {
    private static final String ACCOUNT = "devstoreaccount1";
    /**
     * Used in plain form only for the direct SDK connection; the operator config receives it
     * encrypted.
     */
    private static final String KEY =
            "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
    private static final String BUCKET = "bkt1";
    private static StorageConfig config;
    /**
     * The SDK handle on the test container, shared by setUp and blobs() and never passed to the
     * operator.
     */
    private static CloudBlobContainer container;

    @BeforeAll
    static void setUp() throws Exception {
        // Called before any operator is built. Its return value is the directory the revert test
        // writes its local file into.
        TestInstall.init();
        config = new StorageConfig();
        config.setStorageType("azure_blob");
        config.setEndpoint("http://localhost:10000");
        config.setAccesskey(ACCOUNT);
        config.setSecretkey(AESTools.encryptAES256(KEY));
        // Part size in MiB, as a string.
        config.setPartsize("5");
        // The operator cannot make a container.
        container = CloudStorageAccount.parse("DefaultEndpointsProtocol=http;AccountName=" + ACCOUNT + ";AccountKey="
                + KEY + ";BlobEndpoint=http://127.0.0.1:10000/" + ACCOUNT + ";").createCloudBlobClient()
                .getContainerReference(BUCKET);
        // createIfNotExists lets reruns reuse a container left by an earlier run.
        container.createIfNotExists();
    }

    @Test
    void writeStatReadListAndDelete() throws Exception {
        // The pool picks the operator class from the storage type; the assertion below checks that
        // choice.
        StorageOperator op = StorageOperatorPool.getInstance().getStorageOperator(config);
        // A fresh prefix keeps this run's listings apart from other blobs in the shared container.
        String prefix = "t" + System.nanoTime() + "/";
        try {
            assertInstanceOf(AzureBlobStorageOperator.class, op);
            byte[] data = "azure content".getBytes(StandardCharsets.UTF_8);
            String key = prefix + "a.txt";
            // The smart entry is written as user metadata and read back both through open and
            // through getUserMetaData.
            op.write(new ByteArrayInputStream(data), BUCKET, key, data.length, Map.of("smart", "42"),
                    new RuleStatus(), new WriteParams());

            I2DtoFileStatus status = op.getFileStatus(BUCKET, key, false);
            assertEquals(key, status.getPath());
            assertEquals(data.length, status.getLength());
            assertTrue(status.getModifyTime() > 0);
            StorageOperator.OpenRes res = op.open(BUCKET, key);
            try (InputStream in = res.getInputStream()) {
                assertArrayEquals(data, in.readAllBytes());
            }
            assertEquals("42", res.getMetaData().get("smart"));
            assertEquals("42", op.getUserMetaData(BUCKET, key, "smart"));
            List<String> paths = new ArrayList<>();
            // A non-recursive listing of the prefix returns only the one blob written so far,
            // because the page blobs are created later.
            op.listFiles(BUCKET, prefix, false).forEachRemaining(s -> paths.add(s.getPath()));
            assertEquals(List.of(key), paths);

            // The operator lists 1000 blobs a page: 1001 give a second page behind a marker.
            List<String> page = blobs(prefix + "p/", 1001, true);
            PageListFileRes first = op.listObjectByPage(BUCKET, prefix + "p/", null);
            // fileCount skips folder entries, so only the 1000 blobs of the page are counted.
            assertEquals(1000, fileCount(first));
            assertNotNull(first.getMarker());
            PageListFileRes second = op.listObjectByPage(BUCKET, prefix + "p/", first.getMarker());
            assertEquals(1, fileCount(second));
            // A null marker on the second page means the listing is finished.
            assertNull(second.getMarker());
            // Names come from the same zero-padded format, so passing the count deletes exactly
            // the 1001 blobs made above.
            blobs(prefix + "p/", page.size(), false);

            assertTrue(op.getAllBucket().contains(BUCKET));

            op.deleteFile(BUCKET, key);
            assertFalse(op.doesObjectExist(BUCKET, key));
            // A deleted blob gives a null status rather than an exception.
            assertNull(op.getFileStatus(BUCKET, key, false));
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(op);
        }
    }

    @Test
    void rootBlobFoldersMetadataRevertAndErrors() throws Exception {
        StorageOperator op = StorageOperatorPool.getInstance().getStorageOperator(config);
        // No trailing slash, so root serves both as a folder name and as the stem of a blob at the
        // container root.
        String root = "t" + System.nanoTime();
        try {
            byte[] data = "root".getBytes(StandardCharsets.UTF_8);
            // One blob at the container root, one in folder root and one in root/sub, all carrying
            // the smart metadata.
            for (String key : List.of(root + ".txt", root + "/a.txt", root + "/sub/b.txt")) {
                op.write(new ByteArrayInputStream(data), BUCKET, key, data.length, Map.of("smart", "1"),
                        new RuleStatus(), new WriteParams());
            }
            // A blob at the container root, with no slash in its name, has a status and lists.
            assertEquals(root + ".txt", op.getFileStatus(BUCKET, root + ".txt", false).getName());
            // A prefix without a slash returns the root blob and the folder root as two entries,
            // the blob first.
            assertEquals(List.of(root + ".txt", root), names(op.listObjectByPage(BUCKET, root, null)));
            // A folder lists its own files and its subfolders, not the files in them.
            assertEquals(List.of("a.txt", "sub"), names(op.listObjectByPage(BUCKET, root + "/", null)));
            List<String> paths = new ArrayList<>();
            op.listFiles(BUCKET, root + "/", true).forEachRemaining(s -> paths.add(s.getPath()));
            // A recursive listing walks into sub and returns blobs only, with no folder entries.
            assertEquals(List.of(root + "/a.txt", root + "/sub/b.txt"), paths);

            // Setting one key keeps the others.
            op.setUserMetaData(BUCKET, root + "/a.txt", "k", "v");
            assertEquals("1", op.getUserMetaData(BUCKET, root + "/a.txt", "smart"));
            assertEquals("v", op.getUserMetaData(BUCKET, root + "/a.txt", "k"));
            // With null as the target operator, revertFile writes the blob to the given local
            // path; 0 is the result expected here.
            File local = new File(TestInstall.init(), root + "-revert.txt");
            assertEquals(0, op.revertFile(BUCKET, local.getPath(), BUCKET, root + "/a.txt", null));
            assertArrayEquals(data, Files.readAllBytes(local.toPath()));
            local.delete();

            // Listing a container that does not exist throws IllegalStateException.
            assertThrows(IllegalStateException.class, () -> op.listObjectByPage("no" + root, "", null));
            // An endpoint without a scheme is reached over https.
            StorageConfig plain = new StorageConfig();
            plain.setEndpoint("localhost:10000");
            plain.setAccesskey(ACCOUNT);
            // Reuses the already encrypted key from the shared config.
            plain.setSecretkey(config.getSecretkey());
            plain.setPartsize("5");
            // The scheme is read from the private blobClient field by reflection, on an operator
            // built directly rather than taken from the pool.
            Field client = AzureBlobStorageOperator.class.getDeclaredField("blobClient");
            client.setAccessible(true);
            assertEquals("https", ((CloudBlobClient) client.get(new AzureBlobStorageOperator(plain))).getEndpoint().getScheme());
            // Deletes the three blobs written above; the revert copy was local and has already
            // been removed.
            for (String key : List.of(root + ".txt", root + "/a.txt", root + "/sub/b.txt")) {
                op.deleteFile(BUCKET, key);
            }
        } finally {
            StorageOperatorPool.getInstance().putStorageOperator(op);
        }
    }

    private static List<String> names(PageListFileRes page) {
        // Entry names in listing order, folders included.
        return page.getFiles().stream().map(ListFileVO::getName).toList();
    }

    /** Makes (or deletes) count empty blobs under prefix, several at a time. */
    private static List<String> blobs(String prefix, int count, boolean create) throws Exception {
        // Sixteen threads share the 1001 uploads or deletes. Every future is awaited before the
        // method returns.
        ExecutorService pool = Executors.newFixedThreadPool(16);
        try {
            List<Future<?>> futures = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                // Four-digit padding keeps listing order the same as numeric order, from k0000 up
                // to k1000.
                String name = String.format("%sk%04d", prefix, i);
                names.add(name);
                futures.add(pool.submit(() -> {
                    if (create) {
                        container.getBlockBlobReference(name).uploadFromByteArray(new byte[0], 0, 0);
                    } else {
                        container.getBlockBlobReference(name).deleteIfExists();
                    }
                    return null;
                }));
            }
            for (Future<?> future : futures) {
                // get() waits for every task and rethrows any failure, so the listing starts only
                // once all blobs exist.
                future.get();
            }
            return names;
        } finally {
            // shutdown stops the pool's threads; every task has already finished by this point.
            pool.shutdown();
        }
    }

    private static long fileCount(PageListFileRes page) {
        // Counts only non-folder entries, so folder entries in a page don't change the count.
        return page.getFiles().stream().filter(file -> !file.isDir()).count();
    }
}
