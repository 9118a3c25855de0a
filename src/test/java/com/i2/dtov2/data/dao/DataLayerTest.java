/*
 * Drives the SQLite store through the DAO singletons: a rule's runs and scan rows, orphan files,
 * the per-year archive and revert tables, and the storage and bucket records. The store is wiped
 * once in init. Each test then uses a fresh rule id, its own year or a new UUID, so the tests
 * share the database folder without touching each other's rows.
 */
package com.i2.dtov2.data.dao;

import com.i2.TestInstall;
import com.i2.dto.model.ArchiveRecord;
import com.i2.dto.model.RevertRecord;
import com.i2.dto.model.SourceDate;
import com.i2.dto.param.RecordParam;
import com.i2.dto.param.RevertRecordParam;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.data.sql.dao.OrphanFileSqlDao;
import com.i2.dtov2.data.sql.dao.RevertRecordSqlDao;
import com.i2.dtov2.data.sql.dao.ScanResultSqlDao;
import com.i2.dtov2.mode.ExecResult;
import com.i2.dtov2.mode.OrphanFile;
import com.i2.dtov2.mode.ScanResult;
import com.i2.dtov2.mode.rule.StorageConfig;
import com.i2.util.SyncConfig;
import com.i2.util.Utils;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The SQLite store (one database per rule) through the DAOs, called as the engine and the RPC handlers call them. */
class DataLayerTest {

    @BeforeAll
    static void init() throws IOException {
        TestInstall.init();
        SyncConfig.getInstance().reinit();
        MybatisUtil.reset();
        // Deleting the data folder after the reset starts the class from an empty store.
        FileUtils.deleteDirectory(new File(Utils.getDataDbPath()));
    }

    private static String newRule() {
        // A random id per call gives each test its own rule database.
        return "rule-" + UUID.randomUUID();
    }

    @Test
    void runsOfARuleAreInsertedUpdatedAndTrimmed() {
        assertEquals("sqlite", MybatisUtil.getDatabaseType());
        ExecResultDao dao = ExecResultDao.getInstance();
        String rule = newRule();
        // SyncTask reads the last scan time before it creates the rule's database.
        assertFalse(dao.checkTableExists(rule));
        // Both calls work before the rule database exists and answer false and null, not an error.
        assertNull(dao.getLastBucketLogScanTime(rule));
        MybatisUtil.initRuleDatabase(rule);
        // The rule database is a file named by the rule id in the rule folder of the data path.
        assertTrue(new File(Utils.getDataDbPath() + "rule" + File.separator + rule).isFile());

        ExecResult first = new ExecResult();
        first.setRuleId(rule);
        first.setStopReason(4);
        // insert fills in the generated id on the object it is given.
        dao.insert(first, rule);
        ExecResult second = new ExecResult();
        second.setRuleId(rule);
        second.setStopReason(4);
        dao.insert(second, rule);
        assertNotNull(first.getId());
        assertTrue(second.getId() > first.getId());

        ExecResult done = new ExecResult(1, 2, 3, 10);
        done.setId(second.getId());
        done.setRuleId(rule);
        done.setStopReason(0);
        done.setBucketLogScanTime(77L);
        done.setDirMap("{/a=/b}");
        // updateById rewrites the second run's row with these values, and the first run stays as
        // inserted.
        dao.updateById(done, rule);
        // After the update, the row holds scan count 10 and miss count 2, as set through this
        // constructor.
        ExecResult read = dao.getListById(String.valueOf(second.getId()), rule).get(0);
        assertEquals(10, read.getScanCount());
        assertEquals(2, read.getMissCount());
        assertEquals("{/a=/b}", read.getDirMap());
        assertEquals(77L, dao.getLastBucketLogScanTime(rule));
        // The total is 10, because only the updated run carries a scan count.
        assertEquals(10L, dao.getTotalCount(rule));

        // Runs with ids below second's id are deleted, and the run at the bound is kept.
        dao.deleteBeforeId(rule, second.getId());
        assertEquals(Collections.singletonList(second.getId()),
                dao.getListByRuleId(rule).stream().map(ExecResult::getId).collect(Collectors.toList()));
    }

    private static ScanResult row(long execId, Integer type, String name) {
        ScanResult row = new ScanResult();
        row.setExecId(execId);
        row.setType(type);
        row.setSrcDir("/src/");
        row.setFileName(name);
        return row;
    }

    private static List<String> names(List<ScanResult> rows) {
        return rows.stream().map(ScanResult::getFileName).collect(Collectors.toList());
    }

    @Test
    void fileRowsAreCountedAndPagedByTypeAndFailures() {
        ScanResultDao dao = ScanResultDao.getInstance();
        String rule = newRule();
        // Run 1 has a (type 1) and b (type 2); run 2 has c and d (type 1) and e (type 2).
        dao.insert(rule, Arrays.asList(row(1, 1, "a"), row(1, 2, "b"), row(2, 1, "c"), row(2, 1, "d"), row(2, 2, "e")));

        // No resultId means the last run.
        assertEquals(2, dao.countByType("diff", rule, null));
        assertEquals(1, dao.countByType("diff", rule, 1));
        // Asked for run 2's diff rows from position 1 with size 1, the call returns the second of
        // them, d.
        assertEquals(Collections.singletonList("d"), names(ScanResultSqlDao.getInstance().pageSelectByType("diff", 1, 1, rule, 2)));
        // An unknown type name throws instead of counting.
        assertThrows(IllegalArgumentException.class, () -> dao.countByType("nonsense", rule, 2));

        // A failed file marks its row, or adds one.
        dao.insertFailFile(rule, row(2, 2, "e"));
        // f has no type and no row yet, so a new row is added for it.
        dao.insertFailFile(rule, row(2, null, "f"));
        // After e is marked failed, run 2 counts no miss rows.
        assertEquals(0, dao.countByType("miss", rule, 2));
        // null again means the last run, which now has two failed files, e and f.
        assertEquals(2, dao.countFailFile(rule, null));
        assertEquals(Arrays.asList("e", "f"), names(dao.pageSelectFailListing(0, 10, rule, 2)));

        // Run 1's rows are removed, and run 2's two diff rows stay.
        dao.deleteBeforeExecId(rule, 2);
        assertEquals(0, dao.countByType("miss", rule, 1));
        assertEquals(2, dao.countByType("diff", rule, 2));
    }

    @Test
    void orphansOfTheLastRunArePagedAndDeleted() {
        OrphanFileDao dao = OrphanFileSqlDao.getInstance();
        String rule = newRule();
        // old belongs to run 1; o1 and o2 belong to run 2, the last run.
        dao.insert(rule, Arrays.asList(new OrphanFile(rule, 1L, "b:/x/", "old"),
                new OrphanFile(rule, 2L, "b:/x/", "o1"), new OrphanFile(rule, 2L, "b:/y/", "o2")));
        assertEquals(2, dao.countByLastExecId(rule));
        // Starting at position 1 with room for 5, only the second of the two last-run rows is
        // left: o2 in b:/y/.
        List<OrphanFile> page = dao.pageSelectByLastExecId(rule, 1, 5);
        assertEquals(1, page.size());
        assertEquals("b:/y/", page.get(0).getDir());
        assertEquals("o2", page.get(0).getFileName());
        dao.deleteByRuleId(rule);
        assertEquals(0, dao.countByLastExecId(rule));
    }

    private static ArchiveRecord archive(String srcPath, String name) {
        ArchiveRecord record = new ArchiveRecord();
        record.setSrcPath(srcPath);
        record.setFileName(name);
        record.setDestPath("bk:/arc/");
        record.setAfterName(name + ".20310101000000");
        record.setFileModifyTime(1000L);
        return record;
    }

    @Test
    void archiveAndRevertTablesOfAYearAreCreatedOnDemandAndSearched() {
        String year = "2031";
        ArchiveRecordDao archives = ArchiveRecordDao.getInstance();
        assertFalse(archives.checkTableExists(year));
        // initArchiveDB creates the year's table, and only then does checkTableExists answer true.
        MybatisUtil.initArchiveDB(year);
        assertTrue(archives.checkTableExists(year));
        ArchiveRecord x = archive("/data/a/", "x.txt");
        // insert sets the generated id on x, which listByIds uses below.
        archives.insert(year, x);
        archives.insert(year, archive("/data/a/sub/", "y.txt"));
        archives.insert(year, archive("/other/", "x.txt"));

        RecordParam byDir = new RecordParam();
        byDir.setSrcPath("/data/a/");
        byDir.setPage(2);
        byDir.setRows(1);
        // setPageRows derives the offset from page 2 and rows 1.
        byDir.setPageRows();
        // The source path matches by prefix: /data/a/ and /data/a/sub/ count, while /other/ does
        // not.
        assertEquals(2, archives.selectCountByParam(year, byDir, 1));
        // The second page of one row holds y.txt, the second of the two matches.
        List<ArchiveRecord> page = archives.listByParam(year, byDir, 0);
        assertEquals(1, page.size());
        assertEquals("y.txt", page.get(0).getFileName());
        RecordParam byName = new RecordParam();
        // The file name matches in part, so x.t finds both x.txt rows.
        byName.setFileName("x.t");
        byName.setPageRows();
        assertEquals(2, archives.selectCountByParam(year, byName, 1));
        assertEquals("/data/a/", archives.listByIds(year, Collections.singletonList(x.getId())).get(0).getSrcPath());

        RevertRecordDao reverts = RevertRecordSqlDao.getInstance();
        assertFalse(reverts.checkTableExists(year));
        MybatisUtil.initRevertDB(year);
        RevertRecord revert = new RevertRecord();
        revert.setSrcPath("bk:/arc/");
        revert.setFileName("x.txt.20310101000000");
        revert.setDestPath("/data/a/");
        revert.setAfterName("x.txt");
        revert.setRevertTime(5000L);
        reverts.insert(year, x.getId(), revert);
        RevertRecordParam param = new RevertRecordParam();
        param.setDataSource(year);
        // bk:/ matches the stored bk:/arc/ by prefix.
        param.setSrcPath("bk:/");
        param.setPageRows();
        assertEquals(1, reverts.getCountByParam(param));
        assertEquals(5000L, reverts.getList(param).get(0).getRevertTime());

        // Once the year's table exists, the year is listed among the data sources.
        assertTrue(SourceDateDao.getInstance().getSourceDate().stream().map(SourceDate::getDataSource).anyMatch(year::equals));
        // The year names a table, so nothing but four digits gets through.
        assertThrows(IllegalArgumentException.class, () -> archives.checkTableExists("2031 OR 1=1"));
    }

    @Test
    void storagesAndTheirBucketsAreKeptByUuid() {
        StorageMessageDao storages = StorageMessageDao.getInstance();
        BucketMessageDao buckets = BucketMessageDao.getInstance();
        String uuid = UUID.randomUUID().toString();
        StorageConfig config = new StorageConfig();
        config.setStoUuid(uuid);
        config.setStorageType("s3");
        config.setEndpoint("http://127.0.0.1:4568");
        assertNull(storages.getStorageByUuid(uuid));
        // insertStorage returns the new storage id.
        int id = storages.insertStorage(config);
        config.setEndpoint("http://127.0.0.1:4569");
        // The update returns the storage id, which syncStorage stores with new buckets.
        assertEquals(id, storages.updateStorage(config));
        assertEquals("http://127.0.0.1:4569", storages.getStorageByUuid(uuid).getEndpoint());
        // No bucket is recorded for this storage before insertMessage.
        assertNull(buckets.getPidByBucketAndUuid("bk", uuid));
        // The bucket row is linked by the storage id, which getPidByBucketAndUuid returns.
        buckets.insertMessage("bk", storages.getStorageId(config), uuid);
        assertEquals(id, buckets.getPidByBucketAndUuid("bk", uuid));
    }
}
