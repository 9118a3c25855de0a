/*
 * Checks that a rule's retry and pending-transfer meta files survive a move to another node. The
 * test writes them through MetaUtils, copies each retry file into the meta table, deletes the
 * rule's meta folder, rebuilds it from the table with restoreFromDb, and then reads the same names
 * back. Cleanup must then leave no meta files, no table rows and a start flag of 1. Every run uses
 * a fresh rule id, so rows and folders from earlier runs never match.
 */
package com.i2.dtov2.data.meta;

import com.i2.TestInstall;
import com.i2.dtov2.data.dao.MetaDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.mode.I2DtoFileStatus;
import com.i2.dtov2.mode.RetryFile;
import com.i2.dtov2.mode.ScanResult;
import com.i2.util.FileUtil;
import com.i2.util.SyncConfig;
import com.i2.util.Utils;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A rule's meta files, their copies in the meta table, and their restore on another node. */
class MetaUtilsTest {

    @BeforeAll
    static void init() {
        // The install is prepared first, and only then are configuration and the database layer
        // reloaded, so both work from it.
        TestInstall.init();
        SyncConfig.getInstance().reinit();
        MybatisUtil.reset();
    }

    /**
     * Only the name is read back by names(); the path is /src/ plus the name.
     */
    private static I2DtoFileStatus file(String name) {
        I2DtoFileStatus status = new I2DtoFileStatus();
        status.setPath("/src/" + name);
        status.setName(name);
        return status;
    }

    /**
     * Wraps file(name) as a retry entry aimed at /dest/ plus the name. Its ScanResult carries the
     * same name, which is what names() reads for RetryFile items.
     */
    private static RetryFile retry(String name) {
        ScanResult scanResult = new ScanResult();
        scanResult.setFileName(name);
        return new RetryFile(file(name), "/dest/" + name, scanResult, 7L);
    }

    /**
     * Reduces retry entries or file statuses to their names, and any other element type fails the
     * cast. A set is returned so the assertions ignore order and duplicates.
     */
    private static Set<String> names(Collection<?> items) {
        return items.stream().map(i -> i instanceof RetryFile ? ((RetryFile) i).getScanResult().getFileName()
                : ((I2DtoFileStatus) i).getName()).collect(Collectors.toSet());
    }

    /** What the RPC handler does before a node takes over a rule: write back each stored meta value. */
    private static void restoreFromDb(String ruleId) throws IOException {
        // Each stored type other than 2 takes the next retry number; for example, types 3 and 2
        // give retry/retry_1.dat and tran.dat.
        int suffix = 1;
        for (Integer type : MetaDao.getInstance().checkValueExist(ruleId)) {
            String name = type == 2 ? "tran.dat" : "retry" + File.separator + "retry_" + suffix++ + ".dat";
            File file = new File(Utils.getMetaPath() + ruleId + File.separator + name);
            // Recreates the rule folder and its retry subfolder, which the test deleted before the
            // restore.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // Stored values are Base64 text, and the decoded bytes become the file's whole
                // content.
                out.write(Base64.getDecoder().decode(MetaDao.getInstance().selectValueByType(ruleId, type)));
            }
        }
    }

    @Test
    void retryAndPendingFilesAreKeptAndRestoredOnAnotherNode() throws IOException {
        String rule = "rule-" + UUID.randomUUID();
        // Two writes use index 1 and one uses index 2; the test expects two retry files, the first
        // holding a and b. A set and a list are both accepted as input.
        MetaUtils.writeRetryFile(rule, 1, new HashSet<>(Collections.singletonList(retry("a"))));
        MetaUtils.writeRetryFile(rule, 1, Collections.singletonList(retry("b")));
        MetaUtils.writeRetryFile(rule, 2, Collections.singletonList(retry("c")));
        assertEquals(2, FileUtil.getRetryFileCount(rule));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), names(MetaUtils.readRetryFile(rule, 1)));
        // As the transfer thread records its failures: every retry file goes to the meta table.
        for (int i = 1; i <= 2; i++) {
            // Every retry file is stored under type 3, which restoreFromDb maps back to a retry
            // file because it is not 2.
            MetaUtils.insertIntoDb(new File(MetaUtils.getRetryFilePath(rule), "retry_" + i + ".dat"), rule, 3);
        }
        // A stop: files met while stopping and those still queued go to tran.dat, and the next start continues.
        assertEquals(1, MetaUtils.getStartFlag(rule));
        MetaUtils.addTranFileToCache(rule, file("q1"));
        MetaUtils.writeNeedTranFile(rule, Collections.singletonList(file("q2")));
        // Writing pending files moves the start flag from 1 to 2.
        assertEquals(2, MetaUtils.getStartFlag(rule));

        // With the whole meta folder gone, the meta table holds the only copy.
        FileUtils.deleteDirectory(new File(Utils.getMetaPath() + rule));
        restoreFromDb(rule);
        // After the restore, one read with index 1 is expected to return all three names: a, b and
        // c.
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), names(MetaUtils.readRetryFile(rule, 1)));
        assertEquals(new HashSet<>(Arrays.asList("q1", "q2")), names(MetaUtils.readNeedTranFile(rule)));

        // The two cleanups together must reset the start flag, leave no retry files and remove the
        // rule's rows from the meta table.
        MetaUtils.cleanupTranMetaFile(rule);
        MetaUtils.cleanupAllRetryFile(rule);
        assertEquals(1, MetaUtils.getStartFlag(rule));
        assertEquals(0, FileUtil.getRetryFileCount(rule));
        assertTrue(MetaDao.getInstance().checkValueExist(rule).isEmpty());
    }
}
